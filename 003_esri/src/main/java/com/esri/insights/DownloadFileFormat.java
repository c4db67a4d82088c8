package com.esri.insights;

import java.util.Locale;

/**
 * File formats supported for data download
 */
public enum DownloadFileFormat {
  ZIP, INSIGHTSWBK, INSIGHTSPAGE;

  /**
   * Lowercases with a fixed locale so that, for example, INSIGHTSWBK always becomes "insightswbk"
   * whatever the default locale.
   */
  @Override
  public String toString() {
    return name().toLowerCase(Locale.ENGLISH);
  }
}
