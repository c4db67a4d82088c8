/*
 * Abstracts file access by name: existence and length checks, creating writable streams and
 * opening seekable readable ones.
 */
package com.esri.insights.shapefile;

import java.io.IOException;

public interface AbstractFileSystem {

  boolean exists(String filename) throws IOException;

  AbstractDataOutputStream create(String filename) throws IOException;

  AbstractDataInputStream open(String filename) throws IOException;

  long getFileLength(String filename) throws IOException;
}
