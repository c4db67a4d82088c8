/*
 * Opens an uploaded zip archive, hands it to a caller-supplied transformer and turns failures into
 * the application's upload errors. The archive is closed whether the transformer returns or
 * throws. A ready-made transformer scans entries until a predicate accepts one.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.resources.ResourceTransformer;

import java.io.FileNotFoundException;
import java.nio.charset.CharacterCodingException;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class ZipUtils {

  private ZipUtils() {
    super();
  }

  public static ResourceTransformer<ZipFile, Boolean> getCheckEveryEntryTransformer(Predicate<ZipEntry> isValidEntryFunction) {
    // Rejects path-traversal entries; returns true at the first entry accepted by the predicate.
    return zipFile -> {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (entry.getName().contains("..")) {
          throw new SecurityException("Zip entry trying to leave");
        }
        if (isValidEntryFunction.test(entry)) {
          return true;
        }
      }
      return false;
    };
  }


  public static <T> T withUploadedZipFile(String path, ResourceTransformer<ZipFile, T> transformer) {
    // Try-with-resources closes the zip before the catch block runs, even when the transformer
    // throws.
    try (ZipFile zip = new ZipFile(path)) {
      return transformer.apply(zip);
    } catch (Exception e) {
      throw handleUploadedZipFileException(e);
    }
  }

  /**
   * Every branch throws instead of returning, so the declared return type only lets callers write
   * throw handleUploadedZipFileException(e). An IllegalArgumentException with a cause is unwrapped
   * by recursion, so a wrapped ZipException or coding error still maps to the invalid-zip error.
   */
  private static RuntimeException handleUploadedZipFileException(Throwable t) {
    if (t instanceof ZipException) {
      throw Errors.UPLOADED_ZIP_FILE_INVALID.exception("reason", t.getMessage());
    } else if (t instanceof CharacterCodingException) {
      throw Errors.UPLOADED_ZIP_FILE_INVALID.exception("reason", t.getMessage() + " (probably bad entry encoding)");
    } else if (t instanceof FileNotFoundException) {
      throw Errors.UPLOAD_FILE_MISSING.exception();
    } else if (t instanceof IllegalArgumentException) {
      if (t.getCause() != null) {
        throw handleUploadedZipFileException(t.getCause());
      } else {
        throw InsightsException.propagate(t);
      }
    }
    throw InsightsException.propagate(t);
  }

}
