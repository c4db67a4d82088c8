/*
 * Registers Oracle Spatial and Oracle SQL templates for ADS spatial relations, geometry accessors,
 * date calculations and generated row ids, and maps column type names to Esri field types. Spatial
 * relations go through SDO_RELATE with a mask, or through SDO_FILTER for tests on boxes only, and
 * each result is compared with the string 'TRUE'. Bounds come from the minimum and maximum
 * bounding-rectangle ordinates, where dimension 1 is x and dimension 2 is y.
 */
package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;

import java.util.Arrays;
import java.util.Locale;

/**
 * Functions of Oracle with Oracle Spatial: spatial relations are SDO_RELATE masks, geometries are
 * SDO_GEOMETRY and are read as such.
 */
public class OracleFunctions extends FunctionDialect {

    public OracleFunctions() {
        register(SpatialOperators.esriSpatialRelIntersects, "SDO_RELATE($0, $1, 'mask=ANYINTERACT') = 'TRUE'");
        // Masks joined with + match when any one of them holds, so within also accepts a shape
        // lying on the other's boundary (COVEREDBY), and contains likewise accepts COVERS.
        register(SpatialOperators.esriSpatialRelWithin, "SDO_RELATE($0, $1, 'mask=INSIDE+COVEREDBY') = 'TRUE'");
        register(SpatialOperators.esriSpatialRelContains, "SDO_RELATE($0, $1, 'mask=CONTAINS+COVERS') = 'TRUE'");
        register(SpatialOperators.esriSpatialRelTouches, "SDO_RELATE($0, $1, 'mask=TOUCH') = 'TRUE'");
        register(SpatialOperators.esriSpatialRelOverlaps, "SDO_RELATE($0, $1, 'mask=OVERLAPBDYINTERSECT') = 'TRUE'");
        register(SpatialOperators.esriSpatialRelCrosses, "SDO_RELATE($0, $1, 'mask=OVERLAPBDYDISJOINT') = 'TRUE'");
        // SDO_FILTER tests only the approximations held in the spatial index, so envelope and
        // index intersects share it and may match shapes whose outlines do not meet.
        register(SpatialOperators.esriSpatialRelEnvelopeIntersects, "SDO_FILTER($0, $1) = 'TRUE'");
        register(SpatialOperators.esriSpatialRelIndexIntersects, "SDO_FILTER($0, $1) = 'TRUE'");

        register(ST_GEOMFROMWKB, "SDO_GEOMETRY($0, $1)");
        // The SDO_GEOMETRY value is returned as it is, with no conversion to WKB.
        register(ST_ASBINARY, "$0");
        register(ST_XMIN, "SDO_GEOM.SDO_MIN_MBR_ORDINATE($0, 1)");
        register(ST_YMIN, "SDO_GEOM.SDO_MIN_MBR_ORDINATE($0, 2)");
        register(ST_XMAX, "SDO_GEOM.SDO_MAX_MBR_ORDINATE($0, 1)");
        register(ST_YMAX, "SDO_GEOM.SDO_MAX_MBR_ORDINATE($0, 2)");
        // The centroid is the midpoint of the bounding rectangle: x from 2 to 6 gives 4.
        register(ST_CENTROID_X, "((SDO_GEOM.SDO_MIN_MBR_ORDINATE($0, 1) + SDO_GEOM.SDO_MAX_MBR_ORDINATE($0, 1)) / 2)");
        register(ST_CENTROID_Y, "((SDO_GEOM.SDO_MIN_MBR_ORDINATE($0, 2) + SDO_GEOM.SDO_MAX_MBR_ORDINATE($0, 2)) / 2)");
        // 2001 is the SDO_GTYPE of a two-dimensional point; its last digit, 1, is POINT in
        // OracleTypes.geomLookup. $2 is the SRID, and the coordinates sit in SDO_POINT_TYPE with
        // no third ordinate.
        register(ST_POINT, "SDO_GEOMETRY(2001, $2, SDO_POINT_TYPE($0, $1, NULL), NULL, NULL)");

        register(CalculationOperators.CHAR_LENGTH, "LENGTH($0)");
        register(CalculationOperators.CEILING, "CEIL($0)");
        // INSTR searches its first argument, so $1 is searched for $0.
        register(CalculationOperators.POSITION, "INSTR($1, $0)");
        register(CalculationOperators.SUBSTRING, byArity("SUBSTR($0, 1)", "SUBSTR($0, $1)", "SUBSTR($0, $1, $2)"));
        register(CalculationOperators.CURRENT_TIME, "CURRENT_TIMESTAMP");
        // Adding a number to an Oracle date adds that many days, so no interval type is needed.
        register(CalculationOperators.ADD_DAYS, "($0 + $1)");
        register(CalculationOperators.SUBTRACT_DAYS, "($0 - $1)");
        // Casting to DATE makes the difference a number of days rather than an interval, and that
        // number is then scaled: half a day, 0.5, gives 43200 seconds, 720 minutes or 12 hours.
        // DATE drops fractional seconds.
        register(CalculationOperators.SECONDS_BETWEEN, "((CAST($0 AS DATE) - CAST($1 AS DATE)) * 86400)");
        register(CalculationOperators.MINUTES_BETWEEN, "((CAST($0 AS DATE) - CAST($1 AS DATE)) * 1440)");
        register(CalculationOperators.HOURS_BETWEEN, "((CAST($0 AS DATE) - CAST($1 AS DATE)) * 24)");
        register(CalculationOperators.DAYS_BETWEEN, "(CAST($0 AS DATE) - CAST($1 AS DATE))");
        register(CalculationOperators.MONTHS_BETWEEN, "MONTHS_BETWEEN($0, $1)");
        // Years are months divided by 12, so 18 months gives 1.5.
        register(CalculationOperators.YEARS_BETWEEN, "(MONTHS_BETWEEN($0, $1) / 12)");
        // TO_CHAR with 'D' numbers the weekday by the session's NLS territory, so which day counts
        // as 1 follows that setting.
        register(CalculationOperators.DAYOFWEEK, "TO_NUMBER(TO_CHAR($0, 'D'))");
        // Row numbers ordered by the given operands serve as generated object ids. With no
        // operands the order is by NULL, so the numbering follows the order in which the rows
        // arrive.
        register(OIDOperators.GENERATE_OID, parts -> new CompoundExpression().append("ROW_NUMBER() OVER (ORDER BY")
                .append(parts.length == 0 ? new Expression("NULL") : CompoundExpression.join(Arrays.asList(parts), ",")).append(")"));
    }

    /**
     * SDO_GEOMETRY and ST_GEOMETRY columns are geometries; other columns map by their JDBC type.
     */
    @Override
    public esriFieldType toEsriType(int sqlType, String sqlTypeName) {
        // Matching by suffix accepts owner-qualified names such as MDSYS.SDO_GEOMETRY and
        // SDE.ST_GEOMETRY. Upper-casing with the root locale makes the test case-insensitive
        // whatever the default locale is.
        String typeName = sqlTypeName == null ? "" : sqlTypeName.toUpperCase(Locale.ROOT);
        if (typeName.endsWith("SDO_GEOMETRY") || typeName.endsWith("ST_GEOMETRY")) {
            return esriFieldType.esriFieldTypeGeometry;
        }
        return super.toEsriType(sqlType, sqlTypeName);
    }
}
