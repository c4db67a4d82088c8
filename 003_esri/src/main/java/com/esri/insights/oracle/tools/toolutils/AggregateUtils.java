/*
 * Builds the Oracle SQL select-list aggregate expressions and the matching output field
 * definitions for a set of statistics over an OracleDataset. createStatisticsFields describes each
 * result column: its type, its alias and internal name, and a coded-value domain inherited from
 * the source field. The createStatisticsSql overloads send every statistic through
 * createStatisticsSqlStream into getAggregateFunctionWithTable. That method picks a per-type
 * builder, and the builders draw on toSQL for function names and isCastRequired for numeric
 * widening. All methods are stateless statics; column and alias identifiers always pass through
 * IdentifierEnquoterOracle before being placed in SQL.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface AggregateUtils {

    /**
     * Produces one OracleField per statistic, in input order, lazily as the stream is consumed.
     * Each field is named and aliased by the statistic's out field, and its internal name comes
     * from internalFieldNameService.
     */
    static Stream<OracleField> createStatisticsFields(OracleDataset dataset,
                                                      Collection<Statistic> statistics,
                                                      InternalFieldNameService internalFieldNameService) {
        return statistics.stream().map(
                statistic -> {
                    final OracleField onField;
                    final FieldType outType;
                    // A statistic with a field takes its intermediate type from that field's type.
                    // Only COUNT may omit the field; it uses DOUBLE as the input type, and any
                    // other statistic without a field is rejected here.
                    if (statistic.getField() != null) {
                        onField = dataset.getField(statistic.getField());
                        outType = statistic.getType().getResultFieldType(onField.getType());
                    } else {
                        if (statistic.getType() != StatisticType.COUNT) {
                            throw new IllegalArgumentException("Field cannot be null with statistic " +
                                    statistic.getType());
                        }
                        onField = null;
                        outType = FieldType.DOUBLE;
                    }
                    // The type passed to the builder comes from calling getResultFieldType on
                    // outType, the value chosen in the branches above.
                    OracleField.Builder field = new OracleField.Builder(statistic.getOutField(),
                            statistic.getType().getResultFieldType(outType))
                            .withAlias(statistic.getOutField())
                            .withInternalName(internalFieldNameService.generateInternalName(statistic.getOutField()))
                            .withGdbDomain(copyCodedValues(onField, statistic, dataset));
                    return field.build();
                }
        );
    }

    /**
     * Infer coded values if statistic on type column.
     */
    static CodedValueDomainDataset copyCodedValues(OracleField onField, Statistic statistic, OracleDataset dataset) {
        if (onField != null) {
            EntityType<OracleField> entityType = dataset.getEntityTypeForField(onField);
            if (statistic.getField().equals(entityType.getGdbTypeIdField())) {
                return new CodedValueDomainDataset("aggre_" + statistic.getField(),
                        entityType.getGdbTypes().stream()
                                .map(f -> new CodedValue(f.getId(), f.getName()))
                                .collect(Collectors.toList()));
            } else {
                return onField.getGdbDomain();
            }
        } else {
            return null;
        }
    }

    /**
     * Returns only the aggregate expression, without an AS alias. tableAlias qualifies the column
     * for every case except COUNT, which ignores the field entirely, and SPATIAL_EXTENT, which
     * never uses the alias. statValue is read only for PERCENTILE. Types with no case end in
     * UnsupportedStatisticException.
     */
    static String getAggregateFunctionWithTable(OracleDataset inputDataset, StatisticType statisticType, String fieldName, String tableAlias, @Nullable Double statValue) {
        String function;
        switch (statisticType) {
            case COUNT:
                // count(*)
                function = toSQL(StatisticType.COUNT) + "(*)";
                break;
            case COUNT_DISTINCT:
                // COUNT(DISTINCT ...)
                function = getCountDistinctFunction(inputDataset.getField(fieldName), tableAlias);
                break;
            // AVG through MODE fall through to one shared builder; the SQL name of each comes from
            // toSQL.
            case AVG:
            case SUM:
            case MAX:
                // SUM(col), AVG(col), MAX(col)
            case MIN:
            case STDDEV:
            case MEDIAN:
            case VAR:
            case MODE:
                function = getStatisticFunction(statisticType, inputDataset.getField(fieldName), tableAlias);
                break;
            case SPATIAL_EXTENT:
                function = getSpatialExtentSubquery(inputDataset.getField(fieldName));
                break;
            case PERCENTILE:
                function = getPercentileFunction(inputDataset.getField(fieldName), tableAlias, statValue);
                break;
            default:
                throw new UnsupportedStatisticException(statisticType);
        }
        return function;
    }

    /**
     * The percent is inserted through its Double string form, so 0.9 yields PERCENTILE_CONT(0.9)
     * WITHIN GROUP (ORDER BY alias.col). The result ends with a trailing space.
     */
    static String getPercentileFunction(OracleField field, String tableAlias, Double percent) {
        // PERCENTILE_CONT(x) WITHIN GROUP (ORDER BY xxx)

        return String.format("PERCENTILE_CONT(%s) WITHIN GROUP (ORDER BY %s%s) ",
                percent,
                tableAlias != null ?
                        (IdentifierEnquoterOracle.ENQUOTER.enquote(tableAlias) + ".") : "",
                IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())
        );
    }

    /**
     * With alias t this yields COUNT(DISTINCT t.col), where t and col are the enquoted alias and
     * internal name. A null alias leaves the column unqualified.
     */
    static String getCountDistinctFunction(OracleField field, String tableAlias) {
        return String.format("COUNT(DISTINCT %s%s)",
                tableAlias != null ?
                        (IdentifierEnquoterOracle.ENQUOTER.enquote(tableAlias) + ".") : "",
                IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())
        );
    }

    /**
     * Yields one string expression of the form (minx miny,maxx maxy), joined with Oracle's ||
     * operator. A field without a spatial type is rejected before any SQL is built.
     */
    static String getSpatialExtentSubquery(OracleField field) {
        if (field.getSpatialType() == null) {
            throw InsightsException.unknown("spatial field should have a sptial type");
        }
        if (field.getSpatialType() == SpatialType.ST_GEOMETRY) {
            // ST_GEOMETRY columns are measured with the SDE ST_MINX/ST_MINY/ST_MAXX/ST_MAXY
            // functions, taking the minimum of the minimums and the maximum of the maximums. The
            // format model allows 16 integer digits and 6 decimals, and TRIM removes the leading
            // blank TO_CHAR keeps for the sign.
            String fieldName = field.getInternalName();
            return "'(' || " +
                    "TRIM(TO_CHAR(MIN(SDE.ST_MINX(" + IdentifierEnquoterOracle.ENQUOTER.enquote(fieldName) + ")), '9999999999999990.999999')) || ' ' || " +
                    "TRIM(TO_CHAR(MIN(SDE.ST_MINY(" + IdentifierEnquoterOracle.ENQUOTER.enquote(fieldName) + ")), '9999999999999990.999999')) || ',' || " +
                    "TRIM(TO_CHAR(MAX(SDE.ST_MAXX(" + IdentifierEnquoterOracle.ENQUOTER.enquote(fieldName) + ")), '9999999999999990.999999')) || ' ' || " +
                    "TRIM(TO_CHAR(MAX(SDE.ST_MAXY(" + IdentifierEnquoterOracle.ENQUOTER.enquote(fieldName) + ")), '9999999999999990.999999')) || ')' ";
        } else {
            // This branch does not reference the field at all. It depends on the enclosing query
            // exposing a row source aliased a with x and y columns.
            return "'(' || " +
                    "TRIM(TO_CHAR(MIN(a.x), '9999999999999990.999999')) || ' ' || " +
                    "TRIM(TO_CHAR(MIN(a.y), '9999999999999990.999999')) || ',' || " +
                    "TRIM(TO_CHAR(MAX(a.x), '9999999999999990.999999')) || ' ' || " +
                    "TRIM(TO_CHAR(MAX(a.y), '9999999999999990.999999')) || ')' ";
        }
    }

    /**
     * For an INT field with AVG and alias t, this yields AVG(CAST(t.col AS DECIMAL(38, 8))). For a
     * type/statistic pair not in the cast table, such as DOUBLE with MAX, the result is
     * MAX(t.col).
     */
    static String getStatisticFunction(StatisticType statisticType, OracleField field, String tableAlias) {
        if (isCastRequired(field, statisticType)) {
            return String.format("%s(CAST(%s%s AS DECIMAL(38, 8)))",
                    toSQL(statisticType),
                    tableAlias != null ?
                            (IdentifierEnquoterOracle.ENQUOTER.enquote(tableAlias) + ".") : "",
                    IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())
            );
        } else {
            return String.format("%s(%s%s)",
                    toSQL(statisticType),
                    tableAlias != null ?
                            (IdentifierEnquoterOracle.ENQUOTER.enquote(tableAlias) + ".") : "",
                    IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())
            );
        }
    }

    static String createStatisticsSql(OracleDataset inputDataset,
                                      Collection<Statistic> statistics,
                                      Function<String, String> nameToInternalName) {
        // Delegates with no query alias, so columns are emitted unqualified.
        return createStatisticsSql(inputDataset, statistics, null, nameToInternalName);
    }

    static String createStatisticsSql(OracleDataset inputDataset,
                                      Collection<Statistic> statistics,
                                      @Nullable String queryAlias,
                                      Function<String, String> nameToInternalName) {
        // Expressions are joined with bare commas, ready to drop into a SELECT list. An empty
        // statistics collection yields an empty string.
        return createStatisticsSqlStream(inputDataset, statistics, queryAlias, nameToInternalName)
                .collect(Collectors.joining(","));
    }

    static String createStatisticsSql(OracleDataset inputDataset,
                                      Collection<Statistic> stats,
                                      @Nullable String queryAlias,
                                      Collection<String> outFields,
                                      Function<String, String> nameToInternalName) {
        // Extra statistics are appended to the list built from stats, never to the caller's
        // collection directly.
        List<Statistic> statistics = ListUtils.newList(stats);

        if (!outFields.isEmpty()) {
            for (String outFieldName : outFields) {
                OracleField outField = inputDataset.getField(outFieldName);
                // Each listed non-geometry out field becomes MAX(column), aliased by its own name,
                // so it appears in the same aggregate select list. Geometry columns are skipped
                // because no MAX is emitted for them. An empty outFields gives the same output as
                // the four-argument overload.
                if (outField.getType() != FieldType.GEOMETRY) {
                    statistics.add(
                            new Statistic(StatisticType.MAX, outFieldName, outFieldName, null));
                }
            }
        }

        return createStatisticsSqlStream(inputDataset, statistics, queryAlias, nameToInternalName)
                .collect(Collectors.joining(","));
    }

    static Stream<String> createStatisticsSqlStream(OracleDataset inputDataset,
                                                    Collection<Statistic> statistics,
                                                    @Nullable String queryAlias,
                                                    Function<String, String> nameToInternalName) {
        // Each expression gets AS plus the enquoted internal name that nameToInternalName derives
        // from the statistic's out field. The resulting aliases therefore follow that mapping, not
        // the raw out field names.
        return statistics.stream()
                .map(statistic -> getAggregateFunctionWithTable(
                        inputDataset,
                        statistic.getType(),
                        statistic.getField(),
                        queryAlias,
                        statistic.getValue()
                ) + " AS " + IdentifierEnquoterOracle.ENQUOTER.enquote(nameToInternalName.apply(statistic.getOutField())));
    }

    static boolean isCastRequired(Field field, StatisticType statisticType) {
        FieldType type = field.getType();
        // The lookup table is rebuilt on every call. Only INT, SMALLINT, SINGLE and OID fields,
        // combined with SUM, AVG, STDDEV, VAR or MEDIAN, are marked for casting.
        Table<FieldType, StatisticType, Boolean> requiresCast = new ImmutableTable.Builder<FieldType, StatisticType, Boolean>()

                // INT
                .put(FieldType.INT, StatisticType.SUM, true)
                .put(FieldType.INT, StatisticType.AVG, true)
                .put(FieldType.INT, StatisticType.STDDEV, true)
                .put(FieldType.INT, StatisticType.VAR, true)
                .put(FieldType.INT, StatisticType.MEDIAN, true)

                // SMALLINT
                .put(FieldType.SMALLINT, StatisticType.SUM, true)
                .put(FieldType.SMALLINT, StatisticType.AVG, true)
                .put(FieldType.SMALLINT, StatisticType.STDDEV, true)
                .put(FieldType.SMALLINT, StatisticType.VAR, true)
                .put(FieldType.SMALLINT, StatisticType.MEDIAN, true)

                // FLOAT
                .put(FieldType.SINGLE, StatisticType.SUM, true)
                .put(FieldType.SINGLE, StatisticType.AVG, true)
                .put(FieldType.SINGLE, StatisticType.STDDEV, true)
                .put(FieldType.SINGLE, StatisticType.VAR, true)
                .put(FieldType.SINGLE, StatisticType.MEDIAN, true)

                // OID
                .put(FieldType.OID, StatisticType.SUM, true)
                .put(FieldType.OID, StatisticType.AVG, true)
                .put(FieldType.OID, StatisticType.STDDEV, true)
                .put(FieldType.OID, StatisticType.VAR, true)
                .put(FieldType.OID, StatisticType.MEDIAN, true)

                .build();
        // Missing pairs return null from the table, which compares unequal to TRUE and so means no
        // cast.
        return Boolean.TRUE.equals(requiresCast.get(type, statisticType));
    }

    static String toSQL(StatisticType statisticType) {
        // VAR maps to VARIANCE and MODE maps to STATS_MODE. COUNT_DISTINCT, PERCENTILE and
        // SPATIAL_EXTENT have no entry because their builders write their SQL themselves.
        Map<StatisticType, String> sql = Map.of(
                StatisticType.SUM, "SUM",
                StatisticType.COUNT, "COUNT",
                StatisticType.AVG, "AVG",
                StatisticType.MAX, "MAX",
                StatisticType.MIN, "MIN",
                StatisticType.STDDEV, "STDDEV",
                StatisticType.VAR, "VARIANCE",
                StatisticType.MEDIAN, "MEDIAN",
                StatisticType.MODE, "STATS_MODE"
        );
        // Reached for any statistic type outside the nine mapped ones, surfacing as
        // IllegalArgumentException rather than a null function name.
        if (!sql.containsKey(statisticType)) {
            throw new IllegalArgumentException("aggregate function for statistic" + statisticType.valueOf());
        }
        return sql.get(statisticType);
    }

    /**
     * Raised from the default branch of getAggregateFunctionWithTable. The private constructor
     * keeps creation inside this interface.
     */
    final class UnsupportedStatisticException extends RuntimeException {
        private UnsupportedStatisticException(StatisticType statisticType) {
            super("Unsupported statistic type: " + statisticType);
        }
    }
}
