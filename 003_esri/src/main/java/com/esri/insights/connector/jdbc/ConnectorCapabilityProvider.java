/*
 * Builds the list of connector capabilities a SQL dialect supports. Each capability is added only
 * when the dialect reports the functions it needs. The result is assembled in a fixed order:
 * spatial capabilities, then those allowed only with write permission, then non-spatial ones. The
 * checks are independent, so one function such as ST_X can unlock capabilities in more than one
 * group.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.connector.jdbc.dataset.ConnectorCapability;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;

import java.util.ArrayList;
import java.util.List;

public final class ConnectorCapabilityProvider {
  private ConnectorCapabilityProvider() {
  }

  /**
   * For example, a spatial dialect with ST_INTERSECTS, ST_X and ST_Y and no write permission gives
   * SPATIAL_FILTER_INTERSECTS, SPATIAL_AGGREGATE_POINT_POLYGON, SPATIAL_JOIN, SPATIAL_BINNING,
   * followed by any non-spatial capabilities.
   */
  public static List<ConnectorCapability> getSupportedCapabilities(SQLDialect dialect, boolean hasWritePermission) {
    List<ConnectorCapability> result = new ArrayList<>();

    result.addAll(getSpatialCapabilities(dialect));
    result.addAll(getCapabilitiesRequiringWritePermission(dialect, hasWritePermission));
    result.addAll(getNonSpatialCapabilities(dialect));

    return result;
  }

  private static List<ConnectorCapability> getSpatialCapabilities(SQLDialect dialect) {
    // If the dialect does not support spatial features, no spatial capability is added, even when
    // the functions exist.
    if (!dialect.supportSpatial()) {
      return List.of();
    }
    List<ConnectorCapability> result = new ArrayList<>();

    // This one function unlocks three capabilities at once.
    if (dialect.hasFunction(SQLFunctionName.ST_INTERSECTS)) {
      result.add(ConnectorCapability.SPATIAL_FILTER_INTERSECTS);
      result.add(ConnectorCapability.SPATIAL_AGGREGATE_POINT_POLYGON);
      result.add(ConnectorCapability.SPATIAL_JOIN);
    }

    if (dialect.hasFunction(SQLFunctionName.ST_WITHIN)) {
      result.add(ConnectorCapability.SPATIAL_FILTER_CONTAINS);
    }

    boolean hasSTDistanceSphere = dialect.hasFunction(SQLFunctionName.ST_DISTANCE_SPHERE);
    boolean hasCentroid = dialect.hasFunction(SQLFunctionName.ST_CENTROID);
    boolean hasLineString = dialect.hasFunction(SQLFunctionName.LINESTRING);
    // Nearest-feature search needs all three functions. Missing any one of them drops the
    // capability.
    if (hasSTDistanceSphere && hasCentroid && hasLineString) {
      result.add(ConnectorCapability.FIND_NEAREST);
    }

    if (dialect.hasFunction(SQLFunctionName.GEODESIC_AREA) && dialect.hasFunction(SQLFunctionName.GEODESIC_LENGTH)) {
      result.add(ConnectorCapability.GEOMETRIC_PROPERTIES);
    }

    if (dialect.hasFunction(SQLFunctionName.ST_BUFFER)) {
      result.add(ConnectorCapability.BUFFER_FIXED_DISTANCE);
    }

    // Added only when the dialect supports geography but not geometry.
    if (dialect.supportsGeography() && !dialect.supportsGeometry()) {
      result.add(ConnectorCapability.GEOGRAPHY_ONLY);
    }

    if (dialect.hasFunction(SQLFunctionName.ST_X) && dialect.hasFunction(SQLFunctionName.ST_Y)) {
      result.add(ConnectorCapability.SPATIAL_BINNING);
    }

    return result;
  }

  private static List<ConnectorCapability> getCapabilitiesRequiringWritePermission(SQLDialect dialect,
                                                                                   boolean hasWritePermission) {
    // Without write permission, none of these are offered, whatever functions the dialect has.
    if (!hasWritePermission) {
      return List.of();
    }

    List<ConnectorCapability> result = new ArrayList<>();

    if (dialect.hasFunction(SQLFunctionName.MAKE_POINT)) {
      result.add(ConnectorCapability.ENABLE_LOCATION_COORDINATES);
    }

    if (dialect.hasFunction(SQLFunctionName.ST_X) && dialect.hasFunction(SQLFunctionName.ST_Y)) {
      result.add(ConnectorCapability.ENABLE_LOCATION_ADDRESS);
    }

    // Added whenever write permission is present, with no function check.
    result.add(ConnectorCapability.WEB_ASSEMBLY);

    return result;
  }

  private static List<ConnectorCapability> getNonSpatialCapabilities(SQLDialect dialect) {
    // Evaluated for every dialect, spatial or not. Each capability needs all of the functions
    // listed in its condition.
    List<ConnectorCapability> result = new ArrayList<>();

    if (dialect.hasFunction(SQLFunctionName.REGEX_REPLACE)
            && dialect.hasFunction(SQLFunctionName.REGEX_LIKE)
            && dialect.hasFunction(SQLFunctionName.TIMESTAMP_FROM_TEXT)) {
      result.add(ConnectorCapability.CONVERT_STRING_TO_DATETIME);
    }

    if (dialect.hasFunction(SQLFunctionName.NULLIF)
            && dialect.hasFunction(SQLFunctionName.LOG10)
            && dialect.hasFunction(SQLFunctionName.SUM)) {
      result.add(ConnectorCapability.GENERATE_RENDER);
    }

    if (dialect.hasFunction(SQLFunctionName.MEDIAN)) {
      result.add(ConnectorCapability.MEDIAN);
    }

    if (dialect.hasFunction(SQLFunctionName.PERCENTILE)) {
      result.add(ConnectorCapability.PERCENTILE);
    }

    if (dialect.hasFunction(SQLFunctionName.MODE)) {
      result.add(ConnectorCapability.MODE);
    }

    return result;
  }
}
