/*
 * Maps operator enums, statistic types and string names to IFunction translators, which turn
 * argument SQL parts into dialect SQL. The constructor fills one shared map with standard SQL.
 * Most entries are TemplatedSQL strings whose $0 and $1 mark the arguments, and builder lambdas
 * cover variable argument counts. A subclass that calls register later replaces an entry, because
 * the map keeps the last put. Every lookup goes through one private method that throws instead of
 * returning null, and identifier quoting and JDBC-to-esri type mapping sit alongside as
 * per-dialect hooks.
 */
package com.esri.ads.dialect.functions;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.IOperator;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The functions of one SQL dialect, looked up by condition, calculation or spatial operator, by
 * statistic type or by name. The base registers standard SQL; a dialect replaces what it writes
 * differently.
 */
public abstract class FunctionDialect {

    /** Row number within each group of the column list $0. */
    public static final String ROW_NUMBER_PARTITION = "ROW_NUMBER_PARTITION";
    /** Point from $0 x, $1 y and $2 srid. */
    public static final String ST_POINT = "ST_POINT";
    /** Geometry from $0 well-known binary and $1 srid, for a column of database type $2. */
    public static final String ST_GEOMFROMWKB = "ST_GEOMFROMWKB";
    /** Geometry $0 as well-known binary. */
    public static final String ST_ASBINARY = "ST_ASBINARY";
    /** Bounds of geometry $0. */
    public static final String ST_XMIN = "ST_XMIN";
    public static final String ST_YMIN = "ST_YMIN";
    public static final String ST_XMAX = "ST_XMAX";
    public static final String ST_YMAX = "ST_YMAX";
    /** Centroid x and y of geometry $0. */
    public static final String ST_CENTROID_X = "ST_CENTROID_X";
    public static final String ST_CENTROID_Y = "ST_CENTROID_Y";
    /** Continuous percentile $1 of $0, as an aggregate. */
    public static final String PERCENTILE_CONT = "PERCENTILE_CONT";

    /**
     * Keys of different types share this map and are matched by equals, so the string "count" and
     * esriStatisticType.count are separate entries.
     */
    private final Map<Object, IFunction> functions = new HashMap<>();

    private final QualifyFunction qualifyFunction;

    protected FunctionDialect() {
        // Without an argument, identifiers are quoted with a double quote on each side.
        this(new QualifyFunction("\"", "\""));
    }

    protected FunctionDialect(QualifyFunction qualifyFunction) {
        this.qualifyFunction = qualifyFunction;
        // The standard set is registered here, before any subclass constructor body runs, so
        // registrations a subclass makes there override it.
        registerStandard();
    }

    public QualifyFunction getQualifyFunction() {
        return qualifyFunction;
    }

    /**
     * The three overloads differ only in the key type they accept; all of them read the same map.
     */
    public IFunction getFunction(IOperator operator) {
        return lookup(operator);
    }

    public IFunction getFunction(esriStatisticType statistic) {
        return lookup(statistic);
    }

    public IFunction getFunction(String name) {
        return lookup(name);
    }

    private IFunction lookup(Object key) {
        IFunction function = functions.get(key);
        // An unregistered key raises ADSInternalException with the key in its message, so callers
        // never receive null.
        if (function == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unsupported function: " + key);
        }
        return function;
    }

    protected void register(Object key, IFunction function) {
        // HashMap.put replaces any earlier entry, so the last registration for a key wins.
        functions.put(key, function);
    }

    protected void register(Object key, String template) {
        functions.put(key, new TemplatedSQL(template));
    }

    /**
     * The esri field type of a column, from its JDBC type and the database's own type name; null
     * for a type ADS does not support.
     */
    public esriFieldType toEsriType(int sqlType, String sqlTypeName) {
        // BIGINT, NUMERIC, DECIMAL and FLOAT all map to double, while REAL maps to single.
        switch (sqlType) {
            case Types.SMALLINT:
            case Types.TINYINT:
                return esriFieldType.esriFieldTypeSmallInteger;
            case Types.INTEGER:
                return esriFieldType.esriFieldTypeInteger;
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
                return esriFieldType.esriFieldTypeDouble;
            case Types.REAL:
                return esriFieldType.esriFieldTypeSingle;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return esriFieldType.esriFieldTypeString;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return esriFieldType.esriFieldTypeDate;
            default:
                // Any other code, such as BOOLEAN, BINARY or BLOB, returns null.
                return null;
        }
    }

    /**
     * Joins the arguments with the separator inside brackets: (a AND b AND c).
     */
    protected static IFunction joined(String separator) {
        // Example: AND over a, b and c gives (a AND b AND c), and a single argument gives (a).
        return parts -> new CompoundExpression().append("(")
                .append(CompoundExpression.join(Arrays.asList(parts), separator))
                .append(")");
    }

    /**
     * A call with any number of arguments: NAME(a, b, c).
     */
    protected static IFunction call(String name) {
        return parts -> new CompoundExpression().append(name + "(")
                .append(CompoundExpression.join(Arrays.asList(parts), ","))
                .append(")");
    }

    /**
     * $0 IN ($1, $2, ...).
     */
    protected static IFunction in() {
        // parts[0] is the tested value and must exist; the remaining parts form the list, e.g. x,
        // 1, 2 gives x IN (1, 2).
        return parts -> new CompoundExpression().append(parts[0]).append("IN (")
                .append(CompoundExpression.join(Arrays.asList(parts).subList(1, parts.length), ","))
                .append(")");
    }

    /**
     * CASE WHEN c1 THEN r1 [WHEN c2 THEN r2 ...] [ELSE e] END, from the flat list c1, r1, c2, r2,
     * ..., e.
     */
    protected static IFunction caseWhen() {
        return parts -> {
            CompoundExpression sql = new CompoundExpression().append("CASE");
            int i = 0;
            // Trace for c1, r1, c2, r2, e: at i = 0 and i = 2 the loop emits the two WHEN pairs.
            // It stops at i = 4 because 5 < 5 fails, and the leftover e becomes ELSE. An even
            // count leaves nothing over, so no ELSE is written.
            for (; i + 1 < parts.length; i += 2) {
                sql.append("WHEN").append(parts[i]).append("THEN").append(parts[i + 1]);
            }
            if (i < parts.length) {
                sql.append("ELSE").append(parts[i]);
            }
            return sql.append("END");
        };
    }

    /**
     * SUBSTRING($0 FROM $1 [FOR $2]).
     */
    protected static IFunction substring() {
        IFunction from = new TemplatedSQL("SUBSTRING($0 FROM $1)");
        IFunction fromFor = new TemplatedSQL("SUBSTRING($0 FROM $1 FOR $2)");
        // Two parts give the FROM form; three or more give the FOR form, which uses only $0 to $2.
        return parts -> parts.length < 3 ? from.translate(parts) : fromFor.translate(parts);
    }

    /**
     * A function whose SQL depends on its argument count: the template for one argument, the next
     * for two, and so on; the last one serves any more.
     */
    protected static IFunction byArity(String... templates) {
        IFunction[] byCount = Arrays.stream(templates).map(TemplatedSQL::new).toArray(IFunction[]::new);
        // The index is the argument count capped at the number of templates, minus one, and
        // floored at zero. With ROUND's two templates, 0 or 1 argument picks ROUND($0), 2 picks
        // ROUND($0, $1), and 3 still picks the second.
        return parts -> byCount[Math.max(0, Math.min(parts.length, byCount.length) - 1)].translate(parts);
    }

    private void registerStandard() {
        register(ConditionOperators.EQ, "$0 = $1");
        register(ConditionOperators.NEQ, "$0 <> $1");
        register(ConditionOperators.LT, "$0 < $1");
        register(ConditionOperators.LTE, "$0 <= $1");
        register(ConditionOperators.GT, "$0 > $1");
        register(ConditionOperators.GTE, "$0 >= $1");
        register(ConditionOperators.AND, joined("AND"));
        register(ConditionOperators.OR, joined("OR"));
        register(ConditionOperators.NOT, "NOT ($0)");
        register(ConditionOperators.LIKE, "$0 LIKE $1");
        register(ConditionOperators.BETWEEN, "$0 BETWEEN $1 AND $2");
        register(ConditionOperators.IN, in());
        register(ConditionOperators.IS_NULL, "$0 IS NULL");
        register(ConditionOperators.IS_NOT_NULL, "$0 IS NOT NULL");
        // String comparisons use the same SQL as the general ones here but have separate keys, so
        // a dialect can change one without the other.
        register(ConditionOperators.STR_EQ, "$0 = $1");
        register(ConditionOperators.STR_NEQ, "$0 <> $1");
        register(ConditionOperators.STR_IN, in());
        // The empty checks treat NULL and the empty string alike; $0 appears twice in each
        // template.
        register(ConditionOperators.STR_IS_EMPTY, "($0 IS NULL OR $0 = '')");
        register(ConditionOperators.STR_IS_NOT_EMPTY, "($0 IS NOT NULL AND $0 <> '')");

        // Arithmetic is bracketed so a nested result keeps its grouping: ADD inside MULTIPLY gives
        // ((a + b) * c).
        register(CalculationOperators.ADD, "($0 + $1)");
        register(CalculationOperators.SUBTRACT, "($0 - $1)");
        register(CalculationOperators.MULTIPLY, "($0 * $1)");
        register(CalculationOperators.DIVIDE, "($0 / $1)");
        // The space after the minus keeps a negative argument from forming --, which SQL reads as
        // the start of a comment: (- -5).
        register(CalculationOperators.NEGATION, "(- $0)");
        register(CalculationOperators.MOD, "MOD($0, $1)");
        register(CalculationOperators.POWER, "POWER($0, $1)");
        register(CalculationOperators.ROUND, byArity("ROUND($0)", "ROUND($0, $1)"));
        register(CalculationOperators.TRUNCATE, byArity("TRUNC($0)", "TRUNC($0, $1)"));
        register(CalculationOperators.ABS, "ABS($0)");
        register(CalculationOperators.FLOOR, "FLOOR($0)");
        register(CalculationOperators.CEILING, "CEILING($0)");
        register(CalculationOperators.SIGN, "SIGN($0)");
        register(CalculationOperators.SIN, "SIN($0)");
        register(CalculationOperators.COS, "COS($0)");
        register(CalculationOperators.TAN, "TAN($0)");
        register(CalculationOperators.ASIN, "ASIN($0)");
        register(CalculationOperators.ACOS, "ACOS($0)");
        register(CalculationOperators.ATAN, "ATAN($0)");
        // LOG is the natural logarithm via LN; LOG10 passes the base first, as LOG(10, x).
        register(CalculationOperators.LOG, "LN($0)");
        register(CalculationOperators.LOG10, "LOG(10, $0)");
        register(CalculationOperators.LOWER, "LOWER($0)");
        register(CalculationOperators.UPPER, "UPPER($0)");
        register(CalculationOperators.CHAR_LENGTH, "CHAR_LENGTH($0)");
        register(CalculationOperators.TRIM, "TRIM($0)");
        register(CalculationOperators.CONCAT, joined("||"));
        register(CalculationOperators.SUBSTRING, substring());
        register(CalculationOperators.POSITION, "POSITION($0 IN $1)");
        register(CalculationOperators.EXTRACT, "EXTRACT($0 FROM $1)");
        register(CalculationOperators.CURRENT_DATE, "CURRENT_DATE");
        register(CalculationOperators.CURRENT_TIME, "CURRENT_TIME");
        register(CalculationOperators.CURRENT_TIMESTAMP, "CURRENT_TIMESTAMP");
        register(CalculationOperators.NULLIF, "NULLIF($0, $1)");
        register(CalculationOperators.CAST, "CAST($0 AS $1)");
        register(CalculationOperators.CASE, caseWhen());
        register(CalculationOperators.SUBSTITUTE, "REPLACE($0, $1, $2)");
        // The empty OVER () makes each window aggregate span the whole result, repeated on every
        // row.
        register(CalculationOperators.WINDOW_AVG, "AVG($0) OVER ()");
        register(CalculationOperators.WINDOW_MIN, "MIN($0) OVER ()");
        register(CalculationOperators.WINDOW_MAX, "MAX($0) OVER ()");
        register(CalculationOperators.WINDOW_SUM, "SUM($0) OVER ()");
        register(CalculationOperators.WINDOW_STDDEV, "STDDEV($0) OVER ()");
        register(CalculationOperators.SUM_BIG, "SUM($0)");

        register(esriStatisticType.count, "COUNT($0)");
        register(esriStatisticType.count_distinct, "COUNT(DISTINCT $0)");
        register(esriStatisticType.sum, "SUM($0)");
        register(esriStatisticType.min, "MIN($0)");
        register(esriStatisticType.max, "MAX($0)");
        register(esriStatisticType.avg, "AVG($0)");
        register(esriStatisticType.stddev, "STDDEV($0)");
        register(esriStatisticType.var, "VARIANCE($0)");

        // Without arguments, rows are numbered in no stated order; with arguments, they are
        // numbered in the order of that column list.
        register(OIDOperators.GENERATE_OID, parts -> parts.length == 0 ? new Expression("ROW_NUMBER() OVER ()")
                : new CompoundExpression().append("ROW_NUMBER() OVER (ORDER BY")
                        .append(CompoundExpression.join(Arrays.asList(parts), ",")).append(")"));
        // The fraction is $1 and the column is $0: column x with 0.5 gives PERCENTILE_CONT(0.5)
        // WITHIN GROUP (ORDER BY x). Of the named constants above, only this one and
        // ROW_NUMBER_PARTITION are registered here; any other name throws until a dialect
        // registers it.
        register(PERCENTILE_CONT, "PERCENTILE_CONT($1) WITHIN GROUP (ORDER BY $0)");
        // Partitioning and ordering use the same list, so all rows of a group tie on the order and
        // which row gets 1 is left to the database.
        register(ROW_NUMBER_PARTITION, "ROW_NUMBER() OVER (PARTITION BY $0 ORDER BY $0)");
    }

    /**
     * SQL for a literal keyword term such as a date part or a cast target.
     */
    public SQLPart keyword(String name) {
        // Upper-casing with Locale.ROOT keeps the result independent of the default locale, e.g.
        // year becomes YEAR; the term is emitted unquoted.
        return new Expression(name.toUpperCase(java.util.Locale.ROOT));
    }
}
