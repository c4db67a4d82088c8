/*
 * Base for seekable binary sources combining InputStream and DataInput; subclasses implement seek
 * and close.
 */
package com.esri.insights.shapefile;

import java.io.Closeable;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractDataInputStream extends InputStream implements DataInput, Closeable {

  public abstract void seek(long position) throws IOException;

  @Override
  public abstract void close() throws IOException;
}
