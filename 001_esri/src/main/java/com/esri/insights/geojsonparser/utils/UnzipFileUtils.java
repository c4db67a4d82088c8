/*
 * Extracts each file entry of a zip archive into one new temp directory and returns it wrapped in
 * an AutoCloseable that deletes the directory on close, for use in try-with-resources.
 */
package com.esri.insights.geojsonparser.utils;

import com.esri.insights.api.InsightsException;
import com.google.common.base.Throwables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class UnzipFileUtils {

  private UnzipFileUtils() {
  }

  public static UnzipFile unzip(File zipFile) {
    // The directory is removed again on any I/O or runtime failure, so a caller gets one only
    // after every entry was copied.
    File unzipDir = Files.createTempDir();
    try (FileInputStream is = new FileInputStream(zipFile);
         ZipInputStream zis = new ZipInputStream(is)) {
      ZipEntry zipEntry;
      while ((zipEntry = zis.getNextEntry()) != null) {
        // entries are flattened into the temp dir, directory entries are skipped
        if (!zipEntry.isDirectory()) {
          iterateOnZipFileEntry(unzipDir, zis, zipEntry);
        }
      }
    } catch (IOException e) {
      FileUtils.deleteQuietly(unzipDir);
      throw InsightsException
          .invalidParameters("Error: Unzipping file " + zipFile.getPath(), e);
    } catch (RuntimeException e) {
      FileUtils.deleteQuietly(unzipDir);
      throw e;
    }
    return new UnzipFile(unzipDir);
  }

  private static void iterateOnZipFileEntry(File unzipDir, ZipInputStream zis,
                                            ZipEntry zipEntry) {
    int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];
    // getName drops the folders from the entry path, so "a/data.json" and "b/data.json" both write
    // to one file and the later entry's bytes replace the earlier one.
    String entryName = FilenameUtils.getName(zipEntry.getName());
    String destFilePath = unzipDir + File.separator + entryName;
    try (FileOutputStream fos = new FileOutputStream(destFilePath)) {
      int length;
      // read on a ZipInputStream returns -1 at the end of the current entry, so each entry is
      // copied in 1024-byte chunks into its own file.
      while ((length = zis.read(buffer)) > 0) {
        fos.write(buffer, 0, length);
      }
    } catch (IOException exception) {
      throw Throwables.propagate(exception);
    }
  }

  public static class UnzipFile implements AutoCloseable {
    private File tempFile;

    UnzipFile(File file) {
      tempFile = file;
    }

    public File getTempFile() {
      return tempFile;
    }

    @Override
    public void close() {
      // deleteQuietly removes the directory with its contents and swallows any error.
      FileUtils.deleteQuietly(tempFile);
    }
  }
}
