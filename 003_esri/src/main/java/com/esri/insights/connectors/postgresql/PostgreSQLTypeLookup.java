/*
 * Maps PostgreSQL column metadata to the connector's FieldType and SpatialType values.
 * lookupFieldType first tries a table keyed only by JDBC type code. It falls back to tables keyed
 * by type name for the OTHER and DISTINCT codes, where the code alone does not identify geometry.
 * lookupSpatialExtensionType classifies a geometry type name as PostGIS or SDE. All tables are
 * filled once, when the class loads.
 */
package com.esri.insights.connectors.postgresql;

import static java.util.Map.entry;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.google.common.collect.ImmutableSet;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class PostgreSQLTypeLookup {

  //forJDBCUnique
  private static final Map<Integer, FieldType> uniqueTypes =
      Map.ofEntries(
          entry(Types.BIGINT, FieldType.DOUBLE),
          entry(Types.VARCHAR, FieldType.STRING),
          entry(Types.DATE, FieldType.DATE),
          entry(Types.DECIMAL, FieldType.DOUBLE),
          entry(Types.DOUBLE, FieldType.DOUBLE),
          entry(Types.FLOAT, FieldType.DOUBLE),
          entry(Types.INTEGER, FieldType.INT),
          entry(Types.LONGVARCHAR, FieldType.STRING),
          entry(Types.LONGNVARCHAR, FieldType.STRING),
          entry(Types.NVARCHAR, FieldType.STRING),
          entry(Types.NUMERIC, FieldType.DOUBLE),
          entry(Types.NCHAR, FieldType.STRING),
          entry(Types.REAL, FieldType.SINGLE),
          entry(Types.SMALLINT, FieldType.SMALLINT),
          entry(Types.TIMESTAMP, FieldType.TIMESTAMP),
          entry(Types.TIME, FieldType.TIME),
          entry(Types.TINYINT, FieldType.SMALLINT),
          entry(Types.CHAR, FieldType.STRING));

  //forJDBCDuplicates
  private static final Map<Integer, Map<String, FieldType>> duplicateTypes = new HashMap<>();

  /**
   * PostGIS type names and the spatial type each one implies.
   */
  private static final Map<String, SpatialType> postgisTypes =
      Map.of("geometry", SpatialType.POSTGIS, "geography", SpatialType.POSTGIS_GEOGRAPHY);

  /**
   * SDE geometry type names; they also build the DISTINCT table.
   */
  private static final Set<String> sdeTypes =
      ImmutableSet.of(
          "st_geometry",
          "st_polygon",
          "st_point",
          "st_linestring",
          "st_multipoint",
          "st_multilinestring",
          "st_multipolygon");

  static {
    // The OTHER code covers many types, so the name decides; only these three names map to
    // GEOMETRY.
    Map<String, FieldType> forJDBCOther =
        Map.of(
            "geometry", FieldType.GEOMETRY,
            "geography", FieldType.GEOMETRY,
            "st_geometry", FieldType.GEOMETRY);
    // Every SDE type name reported under the DISTINCT code maps to GEOMETRY.
    Map<String, FieldType> forJDBCDisinct =
        sdeTypes.stream().collect(Collectors.toMap(type -> type, type -> FieldType.GEOMETRY));
    duplicateTypes.put(Types.OTHER, forJDBCOther);
    duplicateTypes.put(Types.DISTINCT, forJDBCDisinct);
  }

  private PostgreSQLTypeLookup() {
    // Throwing also blocks instantiation through reflection.
    throw new IllegalAccessError("Utility class");
  }

  /**
   * Example traces: (INTEGER, "int4") gives INT, and (OTHER, "geography") gives GEOMETRY.
   * (TIMESTAMP, "timestamptz") skips the unique table, finds no TIMESTAMP entry in duplicateTypes
   * and gives empty, as does any unknown code or name.
   */
  public static Optional<FieldType> lookupFieldType(Integer jdbcType, String typeName) {
    FieldType type = uniqueTypes.get(jdbcType);
    if ((type == null)
        || ("timetz".equals(typeName))
        || ("timestamptz".equals(
            typeName))) { // if type not unique, may have timezone which isn't unique in our model
      Map<String, FieldType> specificTypeInfo = duplicateTypes.get(jdbcType);
      if (specificTypeInfo != null && specificTypeInfo.containsKey(typeName)) {
        return Optional.of(specificTypeInfo.get(typeName));
      }
      return Optional.empty();
    } else {
      return Optional.of(type);
    }
  }

  public static SpatialType lookupSpatialExtensionType(String typeName) {
    // PostGIS names are checked before SDE names; an unlisted name throws rather than returning
    // null.
    if (postgisTypes.containsKey(typeName)) {
      return postgisTypes.get(typeName);
    } else if (sdeTypes.contains(typeName)) {
      return SpatialType.SDE;
    }
    throw InsightsException.unknown("unsupported postgres spatial extension");
  }
}
