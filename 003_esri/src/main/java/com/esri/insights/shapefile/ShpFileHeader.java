/*
 * Holds the fixed 100-byte main header shared by .shp and .shx files and converts it to and from
 * bytes. read parses a stream into a new instance, and getBytes serializes the current fields. A
 * writer can therefore emit a default header first, update the length, type and extent, then write
 * the header again over the first 100 bytes. Bytes 4 to 23 are left zero by getBytes and ignored
 * by read.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Envelope2D;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShpFileHeader {

	public static final int HEADER_SIZE = 100;

	/**
	 * These defaults are what getBytes writes for a fresh instance; fileLength stays 0 and type
	 * stays NULL until a caller sets them.
	 */
	int fileCode = 9994;
	int fileLength;
	int version = 1000;
	ShpGeometryType type = ShpGeometryType.NULL;

	// extent
	Envelope2D extent = new Envelope2D();
	double zmin;
	double zmax;
	double mmin;
	double mmax;

	/**
	 * The file code and the file length are big-endian; everything from offset 28 on is
	 * little-endian. Reads until 100 bytes arrive or the stream ends; fewer than 100 bytes throws.
	 */
	public static ShpFileHeader read(InputStream stream) throws IOException {
		ShpFileHeader header = new ShpFileHeader();
		// Absolute gets leave the buffer position alone, so changing the byte order below only
		// affects the reads made after the change.
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
		int read = stream.readNBytes(bb.array(), 0, HEADER_SIZE);
		if (read < HEADER_SIZE) {
			throw new IllegalStateException("Unexpected SHP header length");
		}

		header.fileCode = bb.getInt(0);
		header.fileLength = bb.getInt(24);

		bb.order(ByteOrder.LITTLE_ENDIAN);
		header.version = bb.getInt(28);
		// fromValue returns null for a code it does not list, so type can be null after read.
		header.type = ShpGeometryType.fromValue(bb.getInt(32));

		header.extent = new Envelope2D();
		header.extent.xmin = bb.getDouble(36);
		header.extent.ymin = bb.getDouble(44);
		header.extent.xmax = bb.getDouble(52);
		header.extent.ymax = bb.getDouble(60);

		header.zmin = bb.getDouble(68);
		header.zmax = bb.getDouble(76);

		header.mmin = bb.getDouble(84);
		header.mmax = bb.getDouble(92);
		return header;
	}

	public byte[] getBytes() {
		// The buffer starts zero-filled and is written with absolute puts; type must be non-null
		// here because its value is read.
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
		bb.putInt(0, fileCode);
		bb.putInt(24, fileLength);

		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(28, version);
		bb.putInt(32, type.getValue());

		bb.putDouble(36, extent.xmin);
		bb.putDouble(44, extent.ymin);
		bb.putDouble(52, extent.xmax);
		bb.putDouble(60, extent.ymax);

		bb.putDouble(68, zmin);
		bb.putDouble(76, zmax);

		bb.putDouble(84, mmin);
		bb.putDouble(92, mmax);
		return bb.array();
	}
}
