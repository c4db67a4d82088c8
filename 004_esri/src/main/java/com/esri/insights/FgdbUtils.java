/*
 * Checks whether an uploaded ZIP holds file geodatabase tables by running a per-entry check over
 * the archive; any format other than ZIP is rejected at once.
 */
package com.esri.insights;

import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.utils.ZipUtils;

import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;

public final class FgdbUtils {

  private FgdbUtils() {

  }

  public static boolean isValidFgdb(String filePath, ImportFileFormat fileFormat) {
    if (fileFormat == ImportFileFormat.ZIP) {
      return ZipUtils.withUploadedZipFile(filePath,
          ZipUtils.getCheckEveryEntryTransformer(FgdbUtils::isValidEntry));
    } else {
      return false;
    }
  }

  public static boolean isValidEntry(ZipEntry entry) {
    // A name containing ".." aborts the whole check with an exception instead of just failing this
    // entry.
    if (entry.getName().contains("..")) {
      throw new SecurityException("Zip entry trying to leave");
    }

    if (!entry.isDirectory()) {
      return isValidGeoDb(entry.getName());
    }

    return false;
  }

  private static boolean isValidGeoDb(String filePath) {
    // Entries under __MACOSX are rejected even when their extension matches.
    return !filePath.startsWith("__MACOSX") && FilenameUtils.isExtension(filePath, ImportFileFormat.GDBTABLE.toString());
  }
}
