/*
 * Registers PostGIS and PostgreSQL templates for ADS spatial relations, geometry accessors and
 * date calculations, and maps column type names to Esri field types. The first operand of every
 * spatial function is cast with ::geometry, so a geography column is handled in planar terms and a
 * geometry column passes through unchanged; the second operand is used as given. Date differences
 * come from the epoch seconds of an interval, or from year and month parts.
 */
package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.dialect.impl.postgresql.functions.DateValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Functions of PostgreSQL with PostGIS. Geometry and geography columns are cast to geometry for
 * the spatial functions.
 */
public class PostgreSQLFunctions extends FunctionDialect {

    /**
     * The subtypes of the geodatabase type st_geometry.
     */
    public static final Set<String> SUB_GEOMETRY_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "st_point", "st_multipoint", "st_linestring", "st_multilinestring", "st_polygon", "st_multipolygon")));

    /**
     * The base type names that mark a column as a geometry, written in lower case to match the
     * lower-casing in toEsriType.
     */
    private static final Set<String> GEOMETRY_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "geometry", "geography", "st_geometry")));

    public PostgreSQLFunctions() {
        register(SpatialOperators.esriSpatialRelIntersects, "ST_Intersects($0::geometry, $1)");
        register(SpatialOperators.esriSpatialRelWithin, "ST_Within($0::geometry, $1)");
        register(SpatialOperators.esriSpatialRelContains, "ST_Contains($0::geometry, $1)");
        register(SpatialOperators.esriSpatialRelTouches, "ST_Touches($0::geometry, $1)");
        register(SpatialOperators.esriSpatialRelOverlaps, "ST_Overlaps($0::geometry, $1)");
        register(SpatialOperators.esriSpatialRelCrosses, "ST_Crosses($0::geometry, $1)");
        // && compares bounding boxes only, so envelope and index intersects share it; it can be
        // answered from a GiST index.
        register(SpatialOperators.esriSpatialRelEnvelopeIntersects, "($0::geometry && $1)");
        register(SpatialOperators.esriSpatialRelIndexIntersects, "($0::geometry && $1)");

        register(ST_GEOMFROMWKB, "ST_GeomFromWKB($0, $1)");
        register(ST_ASBINARY, "ST_AsBinary($0::geometry)");
        register(ST_XMIN, "ST_XMin($0::geometry)");
        register(ST_YMIN, "ST_YMin($0::geometry)");
        register(ST_XMAX, "ST_XMax($0::geometry)");
        register(ST_YMAX, "ST_YMax($0::geometry)");
        // ST_Centroid computes the centre of mass of the shape, which can lie outside it, for
        // example for a C-shaped polygon.
        register(ST_CENTROID_X, "ST_X(ST_Centroid($0::geometry))");
        register(ST_CENTROID_Y, "ST_Y(ST_Centroid($0::geometry))");
        // ST_MakePoint builds the point from x $0 and y $1. ST_SetSRID only labels it with $2 and
        // does not transform the coordinates.
        register(ST_POINT, "ST_SetSRID(ST_MakePoint($0, $1), $2)");

        // PostgreSQL's one-argument LOG is base 10, so LOG10 maps onto it.
        register(CalculationOperators.LOG10, "LOG($0)");
        register(CalculationOperators.DATEVALUE, new DateValue());
        // Multiplying the one-day interval by the count allows fractional days: a count of 1.5
        // adds 1 day 12 hours.
        register(CalculationOperators.ADD_DAYS, "($0 + $1 * INTERVAL '1 day')");
        register(CalculationOperators.SUBTRACT_DAYS, "($0 - $1 * INTERVAL '1 day')");
        // EPOCH of an interval gives its length in seconds, and the other units divide it: a
        // difference of 2 days yields 172800 seconds, 2880 minutes, 48 hours or 2 days.
        register(CalculationOperators.SECONDS_BETWEEN, "(EXTRACT(EPOCH FROM ($0 - $1)))");
        register(CalculationOperators.MINUTES_BETWEEN, "(EXTRACT(EPOCH FROM ($0 - $1)) / 60)");
        register(CalculationOperators.HOURS_BETWEEN, "(EXTRACT(EPOCH FROM ($0 - $1)) / 3600)");
        register(CalculationOperators.DAYS_BETWEEN, "(EXTRACT(EPOCH FROM ($0 - $1)) / 86400)");
        // Months and years are counted from the year and month parts only, with days ignored: the
        // last day of one month to the first day of the next counts as 1 month, and the last day
        // of a year to the first of the next counts as 1 year.
        register(CalculationOperators.MONTHS_BETWEEN,
                "((DATE_PART('year', $0) - DATE_PART('year', $1)) * 12 + DATE_PART('month', $0) - DATE_PART('month', $1))");
        register(CalculationOperators.YEARS_BETWEEN, "(DATE_PART('year', $0) - DATE_PART('year', $1))");
        // DOW numbers Sunday 0 through Saturday 6, so adding one gives Sunday 1 through Saturday
        // 7.
        register(CalculationOperators.DAYOFWEEK, "(EXTRACT(DOW FROM $0) + 1)");
    }

    /**
     * Geometry, geography and geodatabase geometry columns are geometries; other columns map by
     * their JDBC type.
     */
    @Override
    public esriFieldType toEsriType(int sqlType, String sqlTypeName) {
        // Lower-casing with the root locale makes both set lookups case-insensitive without
        // depending on the default locale. A null name becomes empty, matches neither set and
        // reaches the JDBC mapping still null.
        String typeName = sqlTypeName == null ? "" : sqlTypeName.toLowerCase(Locale.ROOT);
        if (GEOMETRY_TYPES.contains(typeName) || SUB_GEOMETRY_TYPES.contains(typeName)) {
            return esriFieldType.esriFieldTypeGeometry;
        }
        return super.toEsriType(sqlType, sqlTypeName);
    }
}
