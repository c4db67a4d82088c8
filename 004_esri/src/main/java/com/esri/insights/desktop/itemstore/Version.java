/*
 * Tracks the layout version of the desktop item store as a numbered enum, stored in a marker file
 * in the data folder. read prefers the numeric insightsVersion file and treats a lone legacy
 * itemStoreVersion file as the oldest version. It returns null when neither file exists. write
 * records CURRENT and removes the legacy file.
 */
package com.esri.insights.desktop.itemstore;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Version of the desktop item store
 */
public enum Version {

  /**
   * Numbers must stay unique, because parse returns the first constant whose value matches.
   */
  CURRENT(6),

  V2021_2(5),

  V2021_1(4),

  V2020_3(3),

  V2020_1_2020_2(2),

  PREVIEW_3_4(1);

  private static final String LEGACY_ITEM_STORE_VERSION_FILE_NAME = "itemStoreVersion";
  private static final String INSIGHTS_DATA_VERSION_FILE_NAME = "insightsVersion";

  private final int value;

  Version(int value) {
    this.value = value;
  }

  public static Version read(final Path dataFolder) throws IOException {
    if (Files.exists(dataFolder.resolve(INSIGHTS_DATA_VERSION_FILE_NAME))) {
      // Whitespace such as a trailing newline is trimmed first. A non-numeric file makes parseInt
      // throw NumberFormatException.
      return parse(Files.readString(dataFolder.resolve(INSIGHTS_DATA_VERSION_FILE_NAME)).trim());
    } else if (Files.exists(dataFolder.resolve(LEGACY_ITEM_STORE_VERSION_FILE_NAME))) {
      return PREVIEW_3_4;
    }

    // Null means no version file was found, so callers must check for it.
    return null;
  }

  public static void write(final Path dataFolder) {
    // A failure to write the new version is logged and rethrown. A failure to delete the legacy
    // file below only logs a warning.
    try {
      final Path versionPath = dataFolder.resolve(INSIGHTS_DATA_VERSION_FILE_NAME);
      Files.writeString(versionPath, CURRENT.serialize(), StandardOpenOption.CREATE);
    } catch (IOException e) {
      LoggerFactory.getLogger(Version.class).error("Failed to write current insights version.", e);
      throw InsightsException.propagate(e);
    }

    try {
      final Path legacyVersionPath = dataFolder.resolve(LEGACY_ITEM_STORE_VERSION_FILE_NAME);
      Files.deleteIfExists(legacyVersionPath);
    } catch (IOException e) {
      LoggerFactory.getLogger(Version.class).warn("Failed to delete legacy item store version file.", e);
    }
  }

  public String serialize() {
    return Integer.toString(value);
  }

  public static Version parse(final String version) {
    final int value = Integer.parseInt(version);
    for (final Version supportedVersion : Version.values()) {
      if (supportedVersion.value == value) {
        return supportedVersion;
      }
    }

    throw new IllegalArgumentException("Unknown version: " + version);
  }
}
