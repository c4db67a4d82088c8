/*
 * Writes and reads the main shape file and its index file for the shapefile format, using the
 * geometry library to convert each geometry to and from shape bytes. Writer.open puts a
 * placeholder header at the start of both streams, then each write call appends a record to the
 * main stream and an index entry to the index stream, and close stores the real header with the
 * merged extent and the final lengths. Reader.open reads the header, then each next call loads one
 * record into a reused buffer that getGeometry, getGeometryBytes and getRecordNumber read from.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToESRIShape;
import com.esri.core.geometry.OperatorImportFromESRIShape;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class ShpFile {

  public static class Writer implements Closeable {
    private final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
    private final OperatorExportToESRIShape exportShape = OperatorExportToESRIShape.local();

    /**
     * Its type stays NULL until the first non-null geometry sets it, so later geometries of a
     * different kind do not change the file type.
     */
    private ShpFileHeader header = new ShpFileHeader();
    private Envelope2D totalExtent = new Envelope2D();
    private Envelope2D geomExtent = new Envelope2D();
    /**
     * Reused for every record: first as the main file's record header (number, length), then as
     * the index entry (offset, same length).
     */
    private ByteBuffer recordHeader = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);

    private AbstractDataOutputStream shpStream;
    private AbstractDataOutputStream shxStream;

    private int recordNumber = 1;
    /**
     * Byte offset of the next record, starting after the 100-byte header that open writes, so open
     * must run before any write.
     */
    private int recordOffset = ShpFileHeader.HEADER_SIZE;

    public Writer(AbstractDataOutputStream shpStream, AbstractDataOutputStream shxStream) {
      this.shpStream = shpStream;
      this.shxStream = shxStream;
    }

    /**
     * Both headers are placeholders at this point, since extent and length are only known when
     * close runs.
     */
    public void open() {
      try {
        shpStream.write(header.getBytes());
        shxStream.write(header.getBytes());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    public void checkOpen() {
      if (shpStream == null) {
        throw new UnsupportedOperationException("Writer is not open");
      }
    }

    @SuppressWarnings("deprecation")
    public void write(Geometry geometry) throws IOException {
      checkOpen();
      // A null geometry produces a record with zero-length content, which Reader.getGeometry later
      // returns as null.
      ByteBuffer bytes = EMPTY_BUFFER;
      if (geometry != null) {
        geometry.queryLooseEnvelope2D(geomExtent);
        totalExtent.merge(geomExtent);
        if (header.type == ShpGeometryType.NULL) {
          header.type = ShpGeometryType.fromType(geometry.getType(),
            geometry.hasZ(), geometry.hasM());
        }
        bytes = exportShape.execute(0, geometry);
      }

      recordHeader.putInt(0, recordNumber);
      // Lengths and offsets are counted in 16-bit words, so a 20-byte shape is stored as 10.
      recordHeader.putInt(4, bytes.array().length / 2);

      shpStream.write(recordHeader.array());
      shpStream.write(bytes.array());

      // Only the first int is replaced, so the index entry reuses the content length put at byte 4
      // just above.
      recordHeader.putInt(0, recordOffset / 2);
      shxStream.write(recordHeader.array());

      // Each record takes its 8-byte header plus its content; for example, a 20-byte first record
      // at offset 100 moves the next offset to 128, written to the index as 64.
      recordOffset += 8 + bytes.array().length;
      recordNumber++;
    }

    @Override
    public void close() throws IOException {
      header.extent = totalExtent;
      // The two lengths are computed separately from each stream's byte count and halved to words,
      // because the index file is shorter than the main file.
      header.fileLength = shpStream.bytesWritten() / 2;
      shpStream.writeHeader(header.getBytes());
      header.fileLength = shxStream.bytesWritten() / 2;
      shxStream.writeHeader(header.getBytes());

      shpStream.close();
      shxStream.close();
    }
  }

  public static class Reader implements Closeable {
    private final OperatorImportFromESRIShape importShape = OperatorImportFromESRIShape.local();
    private ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
    /**
     * Grows as needed in next and is never shrunk, so only its first record.length bytes belong to
     * the current record.
     */
    private byte[] shape = new byte[20];

    private class Record {
      int number, length;
    }

    private final Record record = new Record();

    private final AbstractDataInputStream stream;

    private boolean open = false;

    private ShpFileHeader fileHeader;

    public Reader(AbstractDataInputStream stream) {
      this.stream = stream;
    }

    public void open() throws IOException {
      fileHeader = ShpFileHeader.read(stream);
      open = true;
    }

    public void seek(long byteOffset) throws IOException {
      stream.seek(byteOffset);
    }

    public void checkOpen() {
      if (!open)
        throw new UnsupportedOperationException("Reader is not open");
    }

    public Envelope2D getExtent() {
      checkOpen();
      return fileHeader.extent;
    }

    public Geometry.Type getGeometryType() {
      checkOpen();
      return fileHeader.type.getNativeType();
    }

    public Geometry getGeometry() {
      // The wrap limits the view to the record's bytes; slice then also limits the capacity, so
      // the importer cannot read stale bytes left over from a longer record.
      ByteBuffer bbShape = ByteBuffer.wrap(shape, 0, record.length);
      if (record.length < shape.length) {
        bbShape = bbShape.slice();
      }

      bbShape.order(ByteOrder.LITTLE_ENDIAN);
      if (bbShape.limit() > 0)
        return importShape.execute(0, Geometry.Type.Unknown, bbShape);
      else
        return null;
    }

    public byte[] getGeometryBytes() {
      return Arrays.copyOf(shape, record.length);
    }

    public int getRecordNumber() {
      return record.number;
    }

    public boolean next() throws IOException {
      checkOpen();

      try {
        stream.readFully(header.array());
        record.number = header.getInt(0);
        // The stored length is in 16-bit words, so it is doubled into bytes as a long so that it
        // cannot overflow.
        long contentLength = header.getInt(4) * 2L;
        // No record can be longer than the whole file minus its header, so a corrupt length is
        // rejected before the buffer is grown to that size.
        long maxContentLength = fileHeader.fileLength * 2L - ShpFileHeader.HEADER_SIZE;
        if (contentLength < 0 || contentLength > maxContentLength)
          throw new IOException("Invalid record length: " + contentLength);
        record.length = (int) contentLength;
        if (record.length > shape.length)
          shape = new byte[record.length];
        stream.readFully(shape, 0, record.length);
      } catch (EOFException eof) {
        return false;
      }

      return true;
    }

    @Override
    public void close() {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

}
