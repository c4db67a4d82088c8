/*
 * Holds an Oracle release and maintenance number and answers which features that database has:
 * whether it meets the 11.2 minimum, whether a given spatial type can be used, and whether it
 * belongs to the 11 release line.
 */
package com.esri.insights.oracle;

public class Version {

  private static final int MIN_RELEASE = 11;
  private static final int MIN_MAINTENANCE = 2;

  private final int release;
  private final int maintenance;

  Version(int release, int maintenance) {
    this.release = release;
    this.maintenance = maintenance;
  }

  /**
   * For example, 12.1 passes on the release test alone, 11.1 fails, and 11.2 passes.
   */
  static boolean isSupported(Version version) {
    return version.getRelease() > MIN_RELEASE
        || (version.getRelease() == MIN_RELEASE && version.getMaintenance() >= MIN_MAINTENANCE);
  }

  public int getRelease() {
    return release;
  }

  public int getMaintenance() {
    return maintenance;
  }

  public static boolean hasSupportedSpatial(Version version, SpatialType spatialType) {
    // ST_GEOMETRY is always supported; SDO_GEOMETRY is not supported on release 11 or 12.1
    return spatialType == SpatialType.ST_GEOMETRY
        || (version.getRelease() != 11 && (version.getRelease() != 12 || version.getMaintenance() != 1));
  }

  /**
   * Every 11.x version counts as legacy, whatever its maintenance number.
   */
  public static boolean isLegacyDB(Version version) {
    return version.getRelease() == 11;
  }
}
