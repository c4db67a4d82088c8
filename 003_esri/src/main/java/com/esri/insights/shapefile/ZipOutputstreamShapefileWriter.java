/*
 * Writes a shapefile's parts into a zip stream as records arrive. The DBF header goes straight to
 * the zip at construction, and each write appends that record's attribute bytes to it. SHP and SHX
 * records go to temp files instead, because the SHP header needs the final length, type and
 * extent. close patches both headers, copies the temp files into SHP and SHX entries, adds a PRJ
 * entry when a spatial reference is set, and deletes the temp files. The constructor opens no zip
 * entry for the DBF data, and close leaves the zip stream open.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToESRIShape;
import com.esri.core.geometry.SpatialReference;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZipOutputstreamShapefileWriter implements ShapefileWriter {
	private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
	private final ZipOutputStream outputStream;
	private final ShpFileHeader shpHeader = new ShpFileHeader();
	private final String name;
	private final List<Field> fields;
	private final int recordCount;
	private final SpatialReference spatialReference;
	private final DBaseFileHeader dbfHeader;
	private File tempShpFile;
	private File tempShxFile;
	private DataOutputStream shpStream;
	private DataOutputStream shxStream;
	/**
	 * Record numbers are 1-based; the first record starts right after the 100-byte header.
	 */
	private int recordNumber = 1;
	private int recordOffset = ShpFileHeader.HEADER_SIZE;

	public ZipOutputstreamShapefileWriter(ZipOutputStream outputStream, String name, List<Field> fields, int recordCount, SpatialReference spatialReference) throws IOException {
		this.outputStream = outputStream;
		this.name = name;
		// List.copyOf keeps later changes to the caller's list out of the DBF header and throws on
		// a null element.
		this.fields = List.copyOf(fields);
		this.recordCount = recordCount;
		this.spatialReference = spatialReference;
		// Must follow the field and recordCount assignments, because createDbfHeader reads both.
		this.dbfHeader = createDbfHeader();

		// writing dbf without using a temp file!
		dbfHeader.write(outputStream);

		// create temporary shp and shx files since we don't know the geometry extent until we write all the geometries
		try {
			// On failure, closeQuietly and deleteQuietly accept null, so a failure in the first
			// createTempFile still cleans up. The DBF header is already in the zip by then.
			tempShpFile = File.createTempFile("insights_", ShapefileExtensions.SHP.toExtension());
			tempShxFile = File.createTempFile("insights_", ShapefileExtensions.SHX.toExtension());
			shpStream = new DataOutputStream(new FileOutputStream(tempShpFile));
			shxStream = new DataOutputStream(new FileOutputStream(tempShxFile));
			// write empty headers that will be updated in the #close()
			shpStream.write(new ShpFileHeader().getBytes());
			shxStream.write(new ShpFileHeader().getBytes());
		} catch (Exception ex) {
			IOUtils.closeQuietly(shpStream);
			IOUtils.closeQuietly(shxStream);
			FileUtils.deleteQuietly(tempShxFile);
			FileUtils.deleteQuietly(tempShpFile);
			throw ex;
		}
	}

	private DBaseFileHeader createDbfHeader() {
		List<DBaseFileHeader.FieldDescriptor> fieldDescriptors = new ArrayList<>();
		for (ShapefileWriter.Field field : fields) {
			DBaseFileHeader.FieldDescriptor fieldDescriptor = DBaseDataType.getFieldDescriptor(field.getName(), field.getType(),
					field.getLength() == null ? -1 : field.getLength());
			fieldDescriptors.add(fieldDescriptor);
		}

		// The record count in the DBF header is fixed here from recordCount, not from the number
		// of write calls.
		return new DBaseFileHeader(fieldDescriptors, recordCount, null);
	}

	@Override
	final public void close() throws IOException {
		// DataOutputStream.size() is a byte counter that stays readable after close, so the
		// streams are closed first to flush every record.
		IOUtils.closeQuietly(shpStream);
		IOUtils.closeQuietly(shxStream);

		try {
			// update shp header in the temp file
			shpHeader.fileLength = shpStream.size() / 2;
			writeHeader(shpHeader.getBytes(), tempShpFile);

			// update shx header in the temp file
			shpHeader.fileLength = shxStream.size() / 2;
			writeHeader(shpHeader.getBytes(), tempShxFile);

			writeTempFileToOutputStream(name + ShapefileExtensions.SHP.toExtension(), tempShpFile);
			writeTempFileToOutputStream(name + ShapefileExtensions.SHX.toExtension(), tempShxFile);

			writePrj();
		} finally {
			// Runs even if copying into the zip fails, so the temp files never outlive close.
			FileUtils.deleteQuietly(tempShpFile);
			FileUtils.deleteQuietly(tempShxFile);
		}
	}

	private void writePrj() throws IOException {
		if (spatialReference != null) {
			outputStream.putNextEntry(new ZipEntry(name + ShapefileExtensions.PRJ.toExtension()));
			outputStream.write(spatialReference.getText().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void writeHeader(byte[] bytes, File tempFile) throws IOException {
		// A new RandomAccessFile starts at offset 0, so this overwrites the first 100 bytes in
		// place and leaves the records after them untouched.
		try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
			raf.write(bytes, 0, bytes.length);
		}
	}

	private void writeTempFileToOutputStream(String name, File tempFile) throws IOException {
		try (InputStream is = new FileInputStream(tempFile)) {
			// putNextEntry closes any current zip entry first, so the bytes copied after it land
			// only in this entry.
			outputStream.putNextEntry(new ZipEntry(name));
			IOUtils.copy(is, outputStream);
		}
	}

	@Override
	public void write(Object[] attributes, Geometry geometry) throws IOException {
		// The geometry is written first, so a mismatched attribute count throws after the SHP and
		// SHX record is already stored.
		write(geometry);
		write(attributes);
	}

	private void write(Geometry geometry) throws IOException {
		ByteBuffer bytes;
		if (geometry != null) {
			Envelope2D geomExtent = new Envelope2D();
			// The extent grows with each record, and only the first non-null geometry sets the
			// type; later geometries of another type leave it unchanged.
			geometry.queryLooseEnvelope2D(geomExtent);

			// update shape header props
			shpHeader.extent.merge(geomExtent);
			if (shpHeader.type == ShpGeometryType.NULL) {
				shpHeader.type = ShpGeometryType.fromType(geometry.getType(), geometry.hasZ(), geometry.hasM());
			}

			bytes = OperatorExportToESRIShape.local().execute(0, geometry);
		} else {
			// A null geometry gives a record with content length 0.
			bytes = EMPTY_BUFFER;
		}

		// The SHP record header holds the record number at 0 and the content length in 16-bit
		// words at 4, both big-endian; a 20-byte point gives 10.
		ByteBuffer recordHeader = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);

		recordHeader.putInt(0, recordNumber);
		recordHeader.putInt(4, bytes.array().length / 2);
		shpStream.write(recordHeader.array());
		shpStream.write(bytes.array());

		// SHX reuses the same buffer: offset 0 is overwritten with this record's offset in words,
		// and the content length at 4 is kept. The first offset is 100, giving 50; after a 20-byte
		// record the next offset is 128, giving 64.
		recordHeader.putInt(0, recordOffset / 2);
		shxStream.write(recordHeader.array());
		recordOffset += 8 + bytes.array().length;

		recordNumber++;
	}

	private void write(Object[] values) throws IOException {
		if (values.length != dbfHeader.getFieldCount()) {
			throw new UnsupportedOperationException("Number of items in value array does not match the number of fields in the DBF file header");
		} else {
			// write the attribute values to a ByteBuffer in the order of the fields in the DBF file header
			ByteBuffer recordBuffer = ByteBuffer.allocate(dbfHeader.getRecordLength());
			byte[] recordBytes = recordBuffer.array();
			// Byte 32 is an ASCII space, so unused bytes are blank padding and the flag byte at 0
			// stays a space.
			Arrays.fill(recordBytes, (byte) 32);

			// the first byte of a record is the deletion flag, so values start at offset 1
			int offset = 1;
			for (int i = 0; i < values.length; i++) {
				DBaseFileHeader.FieldDescriptor desc = dbfHeader.getFieldDescriptor(i);
				DBaseDataType.write(recordBuffer, desc.getType(), offset, desc.getLength(),
						desc.getDecimalCount(), values[i], StandardCharsets.UTF_8);
				// Fields are packed back to back: lengths 10 and 5 put values at offsets 1 and 11.
				offset += desc.getLength();
			}

			// The bytes go to whatever zip entry is current, which during writes is the one that
			// was current at construction.
			outputStream.write(recordBuffer.array());
		}
	}

}
