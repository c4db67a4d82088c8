/*
 * Holds the 100-byte shapefile header and converts it to and from bytes at fixed offsets, with the
 * file code and file length in big-endian order and every later field in little-endian order.
 * ShpFile uses read for the reader and getBytes for the writer's placeholder and final headers.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Envelope2D;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShpFileHeader
{
  /**
   * Also the byte offset where the first record starts.
   */
  public static final int HEADER_SIZE = 100;
  int fileCode = 9994;
  /**
   * Counted in 16-bit words, not bytes, including the header.
   */
  int fileLength;
  int version = 1000;
  ShpGeometryType type = ShpGeometryType.NULL;
  Envelope2D extent = new Envelope2D();
  double zmin, zmax;
  double mmin, mmax;

  public static ShpFileHeader read(InputStream stream) throws IOException
  {
    ShpFileHeader header = new ShpFileHeader();
    ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
    int offset = 0;
    // Keeps reading because a single read may return fewer bytes; at end of stream it stops, and
    // the bytes that were not read stay zero.
    while (offset < HEADER_SIZE)
    {
      int count = stream.read(buffer.array(), offset, HEADER_SIZE - offset);
      if (count < 0)
      {
        break;
      }
      offset += count;
    }

    header.fileCode = buffer.getInt(0);
    header.fileLength = buffer.getInt(24);

    buffer.order(ByteOrder.LITTLE_ENDIAN);
    header.version = buffer.getInt(28);
    // Gives null for a type code that is not in ShpGeometryType.
    header.type = ShpGeometryType.fromValue(buffer.getInt(32));
    header.extent = new Envelope2D();
    header.extent.xmin = buffer.getDouble(36);
    header.extent.ymin = buffer.getDouble(44);
    header.extent.xmax = buffer.getDouble(52);
    header.extent.ymax = buffer.getDouble(60);
    header.zmin = buffer.getDouble(68);
    header.zmax = buffer.getDouble(76);
    header.mmin = buffer.getDouble(84);
    header.mmax = buffer.getDouble(92);

    return header;
  }

  public byte[] getBytes()
  {
    ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);

    buffer.putInt(0, fileCode);
    // Bytes 4 through 23 are never written and stay zero.
    buffer.putInt(24, fileLength);

    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(28, version);
    buffer.putInt(32, type.getValue());
    buffer.putDouble(36, extent.xmin);
    buffer.putDouble(44, extent.ymin);
    buffer.putDouble(52, extent.xmax);
    buffer.putDouble(60, extent.ymax);
    buffer.putDouble(68, zmin);
    buffer.putDouble(76, zmax);
    buffer.putDouble(84, mmin);
    buffer.putDouble(92, mmax);

    return buffer.array();
  }

  public void write(OutputStream stream) throws IOException
  {
    stream.write(getBytes());
  }
}
