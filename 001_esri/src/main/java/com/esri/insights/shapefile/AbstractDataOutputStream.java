/*
 * Base for binary sinks combining OutputStream and DataOutput; subclasses must implement close and
 * may override bytesWritten and writeHeader, which otherwise throw UnsupportedOperationException.
 */
package com.esri.insights.shapefile;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractDataOutputStream extends OutputStream implements DataOutput, Closeable {

  @Override
  public abstract void close() throws IOException;

  public int bytesWritten() {
    throw new UnsupportedOperationException("bytesWritten");
  }

  public void writeHeader(byte[] header) throws IOException {
    throw new UnsupportedOperationException("writeHeader");
  }
}
