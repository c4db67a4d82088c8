/*
 * Wraps a ZipFile so that iterating its entries checks each entry name. Resolved against the
 * working directory, the name's canonical path must stay inside that directory, or iteration
 * throws IllegalStateException. Entries whose names start with __MACOSX are then skipped. Reading
 * entry streams and closing go straight to the ZipFile.
 */
package com.esri.insights;

import com.esri.insights.api.InsightsException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SafeZipFile implements Closeable, Iterable<ZipEntry> {
  /**
   * Relative entry names resolve against the working directory. Example: "../x" canonicalizes
   * outside it and is refused, while "a/b.txt" passes.
   */
  private static final File DOT = new File(".");

  private final ZipFile zipFile;

  public SafeZipFile(File zipFile) throws IOException {
    this.zipFile = new ZipFile(zipFile);
  }

  @Override
  public Iterator<ZipEntry> iterator() {
    // The check runs lazily as the iterator advances, so entries before an offending one are
    // returned first. Because peek runs before filter, __MACOSX entries are checked too.
    return zipFile.stream()
        .peek(zipEntry -> {
          final File f = new File(zipEntry.getName());
          try {
            Path canonicalPath = f.getCanonicalFile().toPath();
            if (!canonicalPath.startsWith(DOT.getCanonicalFile().toPath())) {
              throw new IllegalStateException("File is outside extraction target directory.");
            }
          } catch (IOException e) {
            throw InsightsException.propagate(e);
          }
        })
        // Skip macOS metadata entries
        .filter(zipEntry -> !zipEntry.getName().startsWith("__MACOSX"))
        .map(ZipEntry.class::cast)
        .iterator();
  }

  public InputStream getInputStream(ZipEntry entry) throws IOException {
    return zipFile.getInputStream(entry);
  }

  @Override
  public void close() throws IOException {
    zipFile.close();
  }
}
