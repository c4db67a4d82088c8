/*
 * The constructor registers a SQL Server template or builder for each spatial predicate, geometry
 * accessor, statistic and calculation operator; $0, $1 and so on stand for the argument SQL in
 * order. Some builders choose their SQL by argument count or content instead of using a fixed
 * template. toEsriType sends spatial column types to geometry before the generic JDBC mapping.
 */
package com.esri.ads2.dialect.impl.sqlserver;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.dialect.impl.sqlserver.functions.DateValue;
import com.esri.ads2.dialect.impl.sqlserver.functions.Value;

import java.util.Arrays;
import java.util.Locale;

/**
 * Functions of SQL Server. Identifiers are quoted with brackets. Geography values are read as
 * geometry where the extent or centroid of a value is needed.
 */
public class SQLServerFunctions extends FunctionDialect {

    /**
     * Turns a geometry or geography value into geometry through its well-known binary and SRID, so
     * STEnvelope, which only geometry has, works on both.
     */
    private static final String AS_GEOMETRY = "geometry::STGeomFromWKB($0.STAsBinary(), $0.STSrid)";

    public SQLServerFunctions() {
        super(new QualifyFunction("[", "]"));
        // SQL Server spatial predicates return a bit, so each is compared with 1 to form a
        // condition.
        register(SpatialOperators.esriSpatialRelIntersects, "$0.STIntersects($1) = 1");
        register(SpatialOperators.esriSpatialRelWithin, "$0.STWithin($1) = 1");
        register(SpatialOperators.esriSpatialRelContains, "$0.STContains($1) = 1");
        register(SpatialOperators.esriSpatialRelTouches, "$0.STTouches($1) = 1");
        register(SpatialOperators.esriSpatialRelOverlaps, "$0.STOverlaps($1) = 1");
        register(SpatialOperators.esriSpatialRelCrosses, "$0.STCrosses($1) = 1");
        register(SpatialOperators.esriSpatialRelEnvelopeIntersects, "$0.Filter($1) = 1");
        register(SpatialOperators.esriSpatialRelIndexIntersects, "$0.Filter($1) = 1");

        IFunction geometry = new TemplatedSQL("geometry::STGeomFromWKB($0, $1)");
        IFunction geography = new TemplatedSQL("geography::STGeomFromWKB($0, $1)");
        // Builds geography only when a third argument's SQL is the word geography, in any case;
        // otherwise, including with two arguments, it builds geometry. Only the first two
        // arguments reach either template.
        register(ST_GEOMFROMWKB, parts -> parts.length > 2 && "geography".equalsIgnoreCase(parts[2].SQL())
                ? geography.translate(parts) : geometry.translate(parts));
        register(ST_ASBINARY, "$0.STAsBinary()");
        // An envelope polygon's first point is its lower-left corner and its third is the
        // upper-right, so points 1 and 3 give the minimum and maximum bounds.
        register(ST_XMIN, AS_GEOMETRY + ".STEnvelope().STPointN(1).STX");
        register(ST_YMIN, AS_GEOMETRY + ".STEnvelope().STPointN(1).STY");
        register(ST_XMAX, AS_GEOMETRY + ".STEnvelope().STPointN(3).STX");
        register(ST_YMAX, AS_GEOMETRY + ".STEnvelope().STPointN(3).STY");
        // This is the centroid of the envelope: an envelope from 0 to 4 in x and 0 to 2 in y gives
        // (2, 1).
        register(ST_CENTROID_X, AS_GEOMETRY + ".STEnvelope().STCentroid().STX");
        register(ST_CENTROID_Y, AS_GEOMETRY + ".STEnvelope().STCentroid().STY");
        register(ST_POINT, "geometry::Point($0, $1, $2)");

        register(esriStatisticType.stddev, "STDEV($0)");
        register(esriStatisticType.var, "VAR($0)");
        register(CalculationOperators.WINDOW_STDDEV, "STDEV($0) OVER ()");
        // SUM over INT yields INT in SQL Server and can overflow; casting each value to BIGINT
        // widens the total.
        register(CalculationOperators.SUM_BIG, "SUM(CAST($0 AS BIGINT))");
        register(CalculationOperators.CONCAT, call("CONCAT"));
        register(CalculationOperators.MOD, "($0 % $1)");
        register(CalculationOperators.LOG, "LOG($0)");
        register(CalculationOperators.LOG10, "LOG10($0)");
        register(CalculationOperators.CHAR_LENGTH, "LEN($0)");
        // byArity picks a template by argument count. ROUND with a nonzero third argument
        // truncates, so TRUNCATE of 2.78 gives 2.00 where ROUND gives 3.00.
        register(CalculationOperators.TRUNCATE, byArity("ROUND($0, 0, 1)", "ROUND($0, $1, 1)"));
        register(CalculationOperators.ROUND, byArity("ROUND($0, 0)", "ROUND($0, $1)"));
        register(CalculationOperators.POSITION, "CHARINDEX($0, $1)");
        register(CalculationOperators.SUBSTRING, byArity("SUBSTRING($0, 1, LEN($0))", "SUBSTRING($0, $1, LEN($0))", "SUBSTRING($0, $1, $2)"));
        register(CalculationOperators.TRIM, "LTRIM(RTRIM($0))");
        register(CalculationOperators.CURRENT_DATE, "CAST(GETDATE() AS DATE)");
        register(CalculationOperators.CURRENT_TIME, "CAST(GETDATE() AS TIME)");
        register(CalculationOperators.EXTRACT, "DATEPART($0, $1)");
        register(CalculationOperators.ADD_DAYS, "DATEADD(day, $1, $0)");
        register(CalculationOperators.SUBTRACT_DAYS, "DATEADD(day, -($1), $0)");
        // DATEDIFF subtracts its second argument from its third, so these return $0 minus $1. It
        // counts unit boundaries crossed, so two times a minute apart on either side of the hour
        // are one hour apart.
        register(CalculationOperators.SECONDS_BETWEEN, "DATEDIFF(second, $1, $0)");
        register(CalculationOperators.MINUTES_BETWEEN, "DATEDIFF(minute, $1, $0)");
        register(CalculationOperators.HOURS_BETWEEN, "DATEDIFF(hour, $1, $0)");
        register(CalculationOperators.DAYS_BETWEEN, "DATEDIFF(day, $1, $0)");
        register(CalculationOperators.MONTHS_BETWEEN, "DATEDIFF(month, $1, $0)");
        register(CalculationOperators.YEARS_BETWEEN, "DATEDIFF(year, $1, $0)");
        register(CalculationOperators.DAYOFWEEK, "DATEPART(weekday, $0)");
        register(CalculationOperators.DATEVALUE, new DateValue());
        register(CalculationOperators.VALUE, new Value());
        // ROW_NUMBER requires an ORDER BY in SQL Server. Without arguments, ORDER BY (SELECT NULL)
        // satisfies that rule without imposing any order.
        register(OIDOperators.GENERATE_OID, parts -> parts.length == 0 ? new Expression("ROW_NUMBER() OVER (ORDER BY (SELECT NULL))")
                : new CompoundExpression().append("ROW_NUMBER() OVER (ORDER BY")
                        .append(CompoundExpression.join(Arrays.asList(parts), ",")).append(")"));
        // This is a window function: each row of a $2 partition repeats the same percentile $1 of
        // $0.
        register(PERCENTILE_CONT, "PERCENTILE_CONT($1) WITHIN GROUP (ORDER BY $0) OVER (PARTITION BY $2)");
    }

    /**
     * Geometry and geography columns are geometries; other columns map by their JDBC type.
     */
    @Override
    public esriFieldType toEsriType(int sqlType, String sqlTypeName) {
        // A null type name becomes empty and falls through to the JDBC mapping. Locale.ROOT keeps
        // lower-casing independent of the default locale.
        String typeName = sqlTypeName == null ? "" : sqlTypeName.toLowerCase(Locale.ROOT);
        if ("geometry".equals(typeName) || "geography".equals(typeName)) {
            return esriFieldType.esriFieldTypeGeometry;
        }
        return super.toEsriType(sqlType, sqlTypeName);
    }
}
