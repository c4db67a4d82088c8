/*
 * Registers, in the constructor, the SAP HANA SQL templates for ADS spatial relations, geometry
 * accessors, statistics and calculation operators, and maps column type names to Esri field types.
 * Spatial relations and accessors are written as methods called on the first operand. Date
 * differences pass their operands in reverse order, so each result is the first operand minus the
 * second.
 */
package com.esri.ads2.dialect.impl.hana;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;

import java.util.Locale;

/**
 * Functions of SAP HANA 2.0 and later, whose spatial functions are methods of ST_GEOMETRY.
 */
public class SAPHANAFunctionDialect extends FunctionDialect {

    public SAPHANAFunctionDialect() {
        // Each HANA spatial method returns 1 when the relation holds and 0 otherwise, so every
        // predicate compares with 1 to become a boolean condition.
        register(SpatialOperators.esriSpatialRelIntersects, "$0.ST_Intersects($1) = 1");
        register(SpatialOperators.esriSpatialRelWithin, "$0.ST_Within($1) = 1");
        register(SpatialOperators.esriSpatialRelContains, "$0.ST_Contains($1) = 1");
        register(SpatialOperators.esriSpatialRelTouches, "$0.ST_Touches($1) = 1");
        register(SpatialOperators.esriSpatialRelOverlaps, "$0.ST_Overlaps($1) = 1");
        register(SpatialOperators.esriSpatialRelCrosses, "$0.ST_Crosses($1) = 1");
        // Envelope and index intersects share one template: both operands are reduced to their
        // bounding rectangles first, so shapes whose boxes meet but whose outlines do not still
        // match.
        register(SpatialOperators.esriSpatialRelEnvelopeIntersects, "$0.ST_Envelope().ST_Intersects($1.ST_Envelope()) = 1");
        register(SpatialOperators.esriSpatialRelIndexIntersects, "$0.ST_Envelope().ST_Intersects($1.ST_Envelope()) = 1");

        register(ST_GEOMFROMWKB, "ST_GeomFromWKB($0, $1)");
        register(ST_ASBINARY, "$0.ST_AsBinary()");
        register(ST_XMIN, "$0.ST_XMin()");
        register(ST_YMIN, "$0.ST_YMin()");
        register(ST_XMAX, "$0.ST_XMax()");
        register(ST_YMAX, "$0.ST_YMax()");
        // The centroid is taken as the centre of the bounding box, not computed from the shape: a
        // geometry spanning x from 2 to 6 gives 4.
        register(ST_CENTROID_X, "(($0.ST_XMin() + $0.ST_XMax()) / 2)");
        register(ST_CENTROID_Y, "(($0.ST_YMin() + $0.ST_YMax()) / 2)");
        // The point is built as WKT text by concatenation, with $2 as the SRID: operands 1.5 and 2
        // give 'POINT(1.5 2)'.
        register(ST_POINT, "ST_GeomFromText('POINT(' || $0 || ' ' || $1 || ')', $2)");

        register(esriStatisticType.var, "VAR($0)");
        register(CalculationOperators.CHAR_LENGTH, "LENGTH($0)");
        register(CalculationOperators.CEILING, "CEIL($0)");
        register(CalculationOperators.TRUNCATE, byArity("ROUND($0, 0, ROUND_DOWN)", "ROUND($0, $1, ROUND_DOWN)"));
        // LOCATE searches its first argument, so $1 is the string searched and $0 the text sought.
        register(CalculationOperators.POSITION, "LOCATE($1, $0)");
        register(CalculationOperators.SUBSTRING, byArity("SUBSTRING($0, 1)", "SUBSTRING($0, $1)", "SUBSTRING($0, $1, $2)"));
        register(CalculationOperators.ADD_DAYS, "ADD_DAYS($0, $1)");
        register(CalculationOperators.SUBTRACT_DAYS, "ADD_DAYS($0, -($1))");
        // HANA's SECONDS_BETWEEN returns its second argument minus its first, so swapping the
        // operands yields $0 minus $1; the minute and hour forms divide that count, so 7200
        // seconds gives 120 minutes.
        register(CalculationOperators.SECONDS_BETWEEN, "SECONDS_BETWEEN($1, $0)");
        register(CalculationOperators.MINUTES_BETWEEN, "(SECONDS_BETWEEN($1, $0) / 60)");
        register(CalculationOperators.HOURS_BETWEEN, "(SECONDS_BETWEEN($1, $0) / 3600)");
        register(CalculationOperators.DAYS_BETWEEN, "DAYS_BETWEEN($1, $0)");
        register(CalculationOperators.MONTHS_BETWEEN, "MONTHS_BETWEEN($1, $0)");
        register(CalculationOperators.YEARS_BETWEEN, "YEARS_BETWEEN($1, $0)");
        // WEEKDAY numbers Monday 0 through Sunday 6; adding one and wrapping by 7 turns Sunday
        // into 0, so the result runs Sunday 1, Monday 2, through Saturday 7.
        register(CalculationOperators.DAYOFWEEK, "(MOD(WEEKDAY($0) + 1, 7) + 1)");
    }

    /**
     * ST_GEOMETRY and ST_POINT columns are geometries; other columns map by their JDBC type.
     */
    @Override
    public esriFieldType toEsriType(int sqlType, String sqlTypeName) {
        // Upper-casing with the root locale keeps the comparison independent of the default
        // locale. A null name becomes empty, matches neither geometry name and reaches the JDBC
        // mapping still null.
        String typeName = sqlTypeName == null ? "" : sqlTypeName.toUpperCase(Locale.ROOT);
        if ("ST_GEOMETRY".equals(typeName) || "ST_POINT".equals(typeName)) {
            return esriFieldType.esriFieldTypeGeometry;
        }
        return super.toEsriType(sqlType, sqlTypeName);
    }
}
