/*
 * Static helpers that turn field metadata into PostgreSQL SQL text. They quote identifiers, make
 * field and table names, and build aggregate expressions. They also pick the OGCFunctions dialect
 * that matches a field's SpatialType and map filter operators to spatial predicate calls built by
 * that dialect. Aggregate and predicate builders depend on escapeIdentifier, and every predicate
 * goes through getOgcFunctions, which returns null for unsupported types; the strict and
 * field-based variants turn that null into an exception. analyzeTable is the only method that runs
 * SQL.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.postgresql.core.Utils;

/**
 * Various postgres utils.
 */
@SuppressWarnings("squid:S1192")
public final class PGUtils {

    /* Postgres limitation on identifier length */
    private static final int MAX_IDENTIFIER_LENGTH = 63;

    private static final Logger LOG = LoggerFactory.getLogger(PGUtils.class);

    /**
     * Throwing here also stops creation through reflection.
     */
    private PGUtils() {
        throw new IllegalAccessError("utility");
    }

    /**
     * Demarcates table and column names (identifiers) using double quotes.
     */
    public static String escapeIdentifier(String string) {
        // A dotted name is treated as qualified parts, each quoted separately, so schema.table
        // becomes "schema"."table".
        if (string.contains(".")) {
            return Arrays.stream(string.split("\\.")).
                    map(PGUtils::escapeIdentifier).
                    collect(Collectors.joining("."));
        } else {
            try {
                // The driver wraps the part in double quotes and doubles any embedded double
                // quote. If it refuses the part, this throws InvalidIdentifierException.
                return Utils.escapeIdentifier(null, string).toString();
            } catch (SQLException e) {
                throw new InvalidIdentifierException("Cannot escape Postgres identifier: " + string, e);
            }
        }
    }

    /**
     * Given a candidate name and a set of existing names ensures field name is 63 characters or less and unique
     *
     * @param name           the proposed unique field name
     * @param existingFields candidate names to be avoided
     */
    public static String getValidFieldName(String name, Set<String> existingFields) {
        // The 63-character cap is passed on, so the unique name returned stays within PostgreSQL's
        // identifier limit.
        return FieldUtils.getUniqueName(name, existingFields, MAX_IDENTIFIER_LENGTH);
    }

    /**
     * Generates a Postgres identifier using prefix
     */
    public static String generatePostgresIdentifier(String name) {
        // Prepends "$IN_" before handing the name to IdGenerator.
        return IdGenerator.generate("$IN_" + name);
    }

    /**
     * A new table name in the connection's current schema, e.g. "$IN_upload_3f2a..." for prefix
     * "upload_".
     */
    public static CatalogTable generateRandomTable(SQLRunner sqlRunner, String prefix) {
        return new CatalogTable(sqlRunner.getSchema(), generatePostgresIdentifier(prefix));
    }

    /**
     * Wraps the text in single quotes without changing it, so abc becomes 'abc'.
     */
    public static String qualifyString(String stringTemplate) {
        return "'" + stringTemplate + "'";
    }

    /**
     * The tableAlias, when not null, prefixes the column as alias."column". COUNT alone also
     * accepts a null field. Any statistic not listed throws IllegalArgumentException.
     */
    public static String getAggregateFunctionWithTable(StatisticType statistic, PostgresField field, String tableAlias) {
        String aggregationFunction;
        switch (statistic) {
            case COUNT:
                aggregationFunction = getCountFunction(statistic, field, tableAlias);
                break;
            case COUNT_DISTINCT:
                aggregationFunction = getCountDistinctFunction(statistic, field, tableAlias);
                break;
            case AVG:
            case SUM:
            case MAX:
            case MIN:
            case STDDEV:
                aggregationFunction = getStatisticFunction(statistic, field, tableAlias);
                break;
            default:
                throw new IllegalArgumentException("Unsupported statistic type: " + statistic);
        }

        return aggregationFunction;
    }

    public static String getAggregateFunction(StatisticType statistic, PostgresField field) {
        // A null alias means the column is not qualified.
        return getAggregateFunctionWithTable(statistic, field, null);
    }

    /**
     * The left field's type is returned, unless the two types are a mixed spatial-extension pair;
     * in that case it throws MIXED_SPATIAL_EXTENSIONS.
     */
    public static SpatialType getCommonSpatialType(PostgresField left, PostgresField right) {
        SpatialType l = left.getSpatialType();
        SpatialType r = right.getSpatialType();

        if (SpatialType.isMixedSpatialExtension(l, r)) {
            throw Errors.MIXED_SPATIAL_EXTENSIONS.exception();
        }

        return l;
    }

    /**
     * Both fields must share a supported spatial type; otherwise it throws IllegalStateException
     * naming both fields.
     */
    public static OGCFunctions getOGCFunctionsFromGeoFields(PostgresField left, PostgresField right) {
        var spatialType = getCommonSpatialType(left, right);
        var ogcFunctions = getOgcFunctions(spatialType);
        if (ogcFunctions == null) {
            throw new IllegalStateException("Geometry field " + left.getName() + " or " +
                    right.getName() + " has unsupported spatial type: " + spatialType);
        }

        return ogcFunctions;
    }

    public static OGCFunctions getOGCFunctionsFromGeoField(PostgresField geometryField) {
        var spatialType = geometryField.getSpatialType();
        var ogcFunctions = getOgcFunctions(spatialType);
        if (ogcFunctions == null) {
            throw new IllegalStateException("Geometry field " + geometryField.getName() +
                    " has unsupported spatial type: " + spatialType);
        }
        return ogcFunctions;
    }

    /**
     * SDE maps to the SDE dialect and any PostGIS type maps to the PostGIS dialect. Every other
     * type, null included, returns null, so callers must check.
     */
    public static OGCFunctions getOgcFunctions(SpatialType spatialType) {
        if (spatialType == SpatialType.SDE) {
            return OGCFunctionsSDE.INSTANCE;
        } else if (SpatialType.isPostGIS(spatialType)) {
            return OGCFunctionsPostGIS.INSTANCE;
        }
        return null;
    }

    /**
     * Same lookup as getOgcFunctions, but a missing dialect throws instead of returning null.
     */
    public static OGCFunctions getOgcFunctionsStrict(SpatialType spatialType) {
        var ogcFunctions = getOgcFunctions(spatialType);
        if (ogcFunctions == null) {
            throw new IllegalStateException("Unsupported spatial type: " + spatialType);
        }
        return ogcFunctions;
    }

    public static String operatorExpression(OGCFunctions ogcFunctions,
                                            FilterParams.Spatial.Operator operator,
                                            String left,
                                            String right) {
        String operatorExpression = null;
        // Only the positive predicate is produced, so NOT_INTERSECTS, ENVELOPE_INTERSECTS and
        // INDEX_INTERSECTS give the same ST_Intersects text as INTERSECTS, and NOT_WITHIN gives
        // the same text as WITHIN.
        if (FilterParams.Spatial.Operator.INTERSECTS.equals(operator) ||
                FilterParams.Spatial.Operator.NOT_INTERSECTS.equals(operator) ||
                FilterParams.Spatial.Operator.ENVELOPE_INTERSECTS.equals(operator) ||
                FilterParams.Spatial.Operator.INDEX_INTERSECTS.equals(operator)) {
            operatorExpression = ogcFunctions.ST_Intersects(left, right);
        } else if (FilterParams.Spatial.Operator.WITHIN.equals(operator) ||
                FilterParams.Spatial.Operator.NOT_WITHIN.equals(operator)) {
            operatorExpression = ogcFunctions.ST_Within(left, right);
        } else if (FilterParams.Spatial.Operator.CONTAINS.equals(operator)) {
            operatorExpression = ogcFunctions.ST_Contains(left, right);
        } else if (FilterParams.Spatial.Operator.CROSSES.equals(operator)) {
            operatorExpression = ogcFunctions.ST_Crosses(left, right);
        } else if (FilterParams.Spatial.Operator.OVERLAPS.equals(operator)) {
            operatorExpression = ogcFunctions.ST_Overlaps(left, right);
        } else if (FilterParams.Spatial.Operator.TOUCHES.equals(operator)) {
            operatorExpression = ogcFunctions.ST_Touches(left, right);
        } else {
            // A null or unlisted operator ends here as INVALID_PARAMETER.
            throw Errors.INVALID_PARAMETER.exception("unknown spatial operator");
        }
        return operatorExpression;
    }

    private static String getCountFunction(StatisticType statistic, PostgresField field, String tableAlias) {
        String aggregationFunction;
        // The statistic's string form becomes the function name; for example, if that is COUNT,
        // alias t and internal name pop give COUNT(t."pop").
        if (field == null) {
            // If no field defined, statistic must be count  COUNT.
            aggregationFunction = "COUNT(*)";
        } else {
            // With a field COUNT( column-name)
            aggregationFunction =
                    String.format("%s(%s%s)", statistic, tableAlias != null ? tableAlias + "." : "", escapeIdentifier(field.getInternalName()));
        }

        return aggregationFunction;
    }

    private static String getCountDistinctFunction(StatisticType statistic, PostgresField field, String tableAlias) {
        // COUNT_DISTINCT has no row-count form, so a null field is rejected.
        if (field == null) {
            throw new IllegalArgumentException("aggregate function for statistic" + statistic.valueOf());
        } else {
            // statistic must be count distinct COUNT DISTINCT
            return String.format("COUNT(DISTINCT %s%s)", tableAlias != null ? tableAlias + "." : "", escapeIdentifier(field.getInternalName()));
        }
    }

    /**
     * Same shape as the COUNT case; for example, if the statistic's string form is SUM, alias t
     * and internal name pop give SUM(t."pop").
     */
    private static String getStatisticFunction(StatisticType statistic, PostgresField field, String tableAlias) {
        if (field == null) {
            throw new IllegalArgumentException("aggregate function for statistic" + statistic.valueOf());
        } else {
            // statistic must be min, max, sum, average or standard deviation
            return String.format("%s(%s%s)", statistic, tableAlias != null ? tableAlias + "." : "", escapeIdentifier(field.getInternalName()));
        }
    }

    /**
     * Refreshes planner statistics for the table. Any failure, including an identifier that cannot
     * be escaped, is only logged, so the caller continues.
     */
    public static void analyzeTable(String internalName, SQLRunner sqlRunner, CancellationService cancellationService) {
        try {
            String query = "ANALYZE " + escapeIdentifier(internalName);
            sqlRunner.execute(query, cancellationService);
        } catch (Exception e) {
            LOG.warn("Failed to analyze table [{}]", internalName, e);
        }
    }

    /**
     * Unchecked, so escapeIdentifier callers need no throws clause.
     */
    static class InvalidIdentifierException extends RuntimeException {
        public InvalidIdentifierException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidIdentifierException(String message) {
            super(message);
        }
    }
}
