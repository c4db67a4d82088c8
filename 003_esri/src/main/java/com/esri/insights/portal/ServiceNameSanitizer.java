package com.esri.insights.portal;

import com.esri.insights.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for ArcGIS Server service name sanitization.
 */
public final class ServiceNameSanitizer {
  // maximum length of a sanitized service name, suffix included
  private static final int SERVICENAME_MAX_LENGTH = 90;
  // invalid characters and ArcGIS Server service type names, replaced by '_'
  private static final String SERVICENAME_INVALID = "(?i)[+%;'\\-@\"/.|,= ?&<>#:*\\\\]|((Feature|Map|Scene|VectorTile|Image|Workspace)Server)";
  // character length of the random suffix
  private static final int SUFFIX_LENGTH = 6;

  private ServiceNameSanitizer() {
  }

  /**
   * The random suffix makes repeated calls with the same name return different results.
   */
  public static String sanitize(String serviceName) {
    // random suffix appended after truncation
    String suffix = '_' + Utils.randomAlphanumeric(SUFFIX_LENGTH);
    // Replacement runs before truncation, so the result is at most 90 characters, e.g. 83 kept
    // plus a 7-character suffix. A whole match such as "MapServer" becomes one '_'. Null input
    // throws.
    return StringUtils.left(serviceName.replaceAll(SERVICENAME_INVALID, "_"), SERVICENAME_MAX_LENGTH - suffix.length()) + suffix;
  }
}
