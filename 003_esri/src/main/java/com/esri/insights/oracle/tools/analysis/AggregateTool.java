/*
 * Builds an Oracle SQL aggregation over an input dataset and publishes it as a new dataset whose
 * source is that query. execute imports the input if needed and finds the fields in use. It splits
 * the statistics into per-entity-type groups plus field-less COUNT statistics, then builds the
 * field definitions and the SQL along one of two paths. Without group-by, each statistics group
 * becomes a subquery and the subqueries are comma-joined. With group-by, grouped subqueries are
 * full-joined on the group-by columns and can be left-joined to one geometry per group; on this
 * path the source query's bind parameters are appended once for each time its text is embedded.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.tools.toolutils.AggregateUtils;
import com.esri.insights.oracle.tools.toolutils.GroupByFieldSquasher;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AggregateTool implements Tool {

    private final AggregateParameters params;
    private final ResultProvider resultProvider;
    private final DatasetImporterOracle datasetImporter;
    private final Collection<Statistic> statistics;
    /**
     * Names of the fields to group by; when empty, execute takes the path that computes statistics
     * over the whole dataset instead of per group.
     */
    private final Collection<String> groupBy;
    /**
     * Fields carried into the result besides the statistics; a name also listed in groupBy is left
     * out, so it appears only once, as a group-by column.
     */
    private final Collection<String> outFields;
    /**
     * Handed to GroupByFieldSquasher, which produces both the group-by select list and the GROUP
     * BY clause.
     */
    private final boolean fuzzyMatch;

    public AggregateTool(AggregateParameters toolParameters, ResultProvider resultProvider, DatasetImporterOracle datasetImporter, boolean fuzzyMatch) {
        this.params = toolParameters;
        this.resultProvider = resultProvider;
        this.datasetImporter = datasetImporter;
        this.statistics = ListUtils.newList(toolParameters.getParams().getStatistics());
        this.groupBy = ListUtils.newList(toolParameters.getParams().getGroupBy());

        // Remove groupBy fields from outFields

        outFields = ListUtils.newList(toolParameters.getParams().getOutFields().stream().filter(f-> !groupBy.contains(f)).collect(Collectors.toList()));
        this.fuzzyMatch = fuzzyMatch;
    }

    /**
     * Returns the first out field of GEOMETRY type, or null when there is none; only this first
     * one is joined onto the grouped rows.
     */
    private static OracleField optGeometryField(OracleDataset inputDataset, Collection<String> outFields) {
        return outFields.stream()
                .map(inputDataset::getField)
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .findFirst()
                .orElse(null);
    }

    /**
     * Wraps the statistics SQL together with the input's WITH clauses and its bind parameters,
     * which are passed on as a single copy.
     */
    private QuerySpecification createQueryWithoutGroupBy(OracleDataset inputDataset,
                                                         Map<EntityType<OracleField>, Set<Statistic>> statisticsPerEntity,
                                                         List<Statistic> starStatistics,
                                                         Function<String, String> nameToInternalName) {
        String statsSql = getStatsSql(inputDataset, statisticsPerEntity, starStatistics, nameToInternalName);
        return new QuerySpecification(statsSql, inputDataset.getQuerySpec().getWiths(),
                inputDataset.getQuerySpec().getParams(), true);
    }

    /**
     * Builds one parenthesised subquery per entity type, aliased t1, t2 and so on in map iteration
     * order, plus a last one for field-less COUNT statistics. It then selects all of their columns
     * side by side.
     */
    private String getStatsSql(OracleDataset inputDataset,
                               Map<EntityType<OracleField>, Set<Statistic>> statisticsPerEntity,
                               List<Statistic> starStatistics,
                               Function<String, String> nameToInternalName) {

        List<String> statFieldSubQuery = new ArrayList<>();
        // Numbers the aliases and keeps counting after the loop, so the COUNT subquery gets the
        // next free alias; for example, two entity groups give t1, t2 and then t3.
        int counter = 1;
        for (Map.Entry<EntityType<OracleField>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
            EntityType<OracleField> entityType = entry.getKey();
            Set<Statistic> stats = entry.getValue();

            // Searched among this entity's statistics only, so only the subquery computing an
            // SDO_GEOMETRY spatial extent gets the vertex join. The join adds one row per vertex
            // of that geometry.
            Optional<Statistic> sdoExtentStat = stats.stream()
                    .filter(s -> s.getType() == StatisticType.SPATIAL_EXTENT && SpatialType.SDO_GEOMETRY.equals(inputDataset.getField(s.getField()).getSpatialType()))
                    .reduce(StreamUtils.onlyOne());

            String statFields = AggregateUtils.createStatisticsSql(inputDataset, stats, nameToInternalName);
            String statsQuery;
            // With several entity types, the source rows are first cut to one row per distinct key
            // of this entity type, so an entity whose key repeats across source rows enters its
            // statistics once.
            if (inputDataset.getEntityTypes().size() > 1) {

                // Keeps rows where at least one key field of this entity is non-null and drops
                // those where all are null. For example, keys A and B give A IS NOT NULL OR B IS
                // NOT NULL, with enquoted internal names.
                String whereKeysNotNull = " WHERE " + entityType.getKeyFields(inputDataset.getFields())
                        .stream()
                        .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL")
                        .collect(Collectors.joining(" OR "));
                // The innermost query numbers rows within each key partition, the middle one keeps
                // row_num = 1, and the outer one computes the statistics. For an SDO_GEOMETRY
                // extent, the outer query is also cross-joined with that geometry's vertices
                // through alias s. ORDER BY uses the same keys as PARTITION BY, so any row of a
                // partition may be the one kept.
                statsQuery = StringTemplate.format(
                        "(SELECT ${statsField} " +
                                "FROM (SELECT * " +
                                "FROM (SELECT t.*, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields}) AS row_num " +
                                "FROM (${sourceQuery}) t${whereKeysNotNull}) q " +
                                "WHERE row_num = 1) s" +
                                "${optVertices}) " +
                                "t${counter}")
                        .put("counter", counter)
                        .put("statsField", statFields)
                        .put("keyFields", entityType.getKeyFieldNames().stream().map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                                .collect(Collectors.joining(",")))
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                        .put("whereKeysNotNull", whereKeysNotNull)
                        .put("optVertices", sdoExtentStat.isPresent() ?
                                String.format(", TABLE(SDO_UTIL.GETVERTICES(s.%s)) a",
                                        IdentifierEnquoterOracle.ENQUOTER.enquote(inputDataset.getField(sdoExtentStat.get().getField()).getInternalName())) : "")
                        .build();
            } else {
                // With one entity type there is no deduplication: the statistics run directly over
                // the source query aliased q, and the vertex join refers to q instead of s.
                statsQuery = StringTemplate.format(
                        "(SELECT ${statsField} " +
                                "FROM (${sourceQuery}) q${optVertices}) t${counter}")
                        .put("counter", counter)
                        .put("statsField", statFields)
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                        .put("optVertices", sdoExtentStat.isPresent() ?
                                String.format(", TABLE(SDO_UTIL.GETVERTICES(q.%s)) a",
                                        IdentifierEnquoterOracle.ENQUOTER.enquote(inputDataset.getField(sdoExtentStat.get().getField()).getInternalName())) : "")
                        .build();
            }
            statFieldSubQuery.add(statsQuery);
            counter++;
        }

        //add count(*) statistic if needed
        if (!starStatistics.isEmpty()) {
            // COUNT statistics without a field belong to no entity type, so they get their own
            // subquery over the source rows with no per-key deduplication.
            String countFields = AggregateUtils.createStatisticsSql(inputDataset, starStatistics, nameToInternalName);
            String countQuery = StringTemplate.format("(SELECT ${countFields} " +
                            "FROM (${sourceQuery}) q) " +
                            "t${counter}")
                    .put("counter", counter)
                    .put("countFields", countFields)
                    .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                    .build();

            statFieldSubQuery.add(countQuery);
        }

        // Lists the subqueries comma-separated in FROM, which is a cross join, for example SELECT
        // * FROM (...) t1, (...) t2. When each subquery yields one aggregate row, the result is
        // one row holding every statistic.
        return StringTemplate.format("SELECT * " +
                "FROM ${statFieldSql}")
                .put("statFieldSql", String.join(", ", statFieldSubQuery))
                .build();
    }

    /**
     * Each statistics group becomes its own GROUP BY subquery, and these are full-joined on the
     * group-by columns, so a group present in only some subqueries still appears.
     */
    private QuerySpecification createQueryWithGroupBy(OracleDataset inputDataset,
                                                      Collection<String> groupBy,
                                                      Collection<String> outFields,
                                                      Map<EntityType<OracleField>, Set<Statistic>> statisticsPerEntity,
                                                      List<Statistic> starStatistics,
                                                      @Nullable OracleField optGeometryField,
                                                      Function<String, String> nameToInternalName) {
        // Starts with one copy of the source parameters for the first embedded source query;
        // further copies are appended below in the order the source text is embedded.
        List<Object> finalParams = ListUtils.newList(inputDataset.getQuerySpec().getParams());
        String baseQuery;

        List<OracleField> groupByFields = groupBy.stream()
                .map(inputDataset::getField)
                .collect(Collectors.toList());

        // One squasher supplies the select list and GROUP BY clause for every subquery, so all of
        // them group the same way and expose the same group-by columns for the joins.
        GroupByFieldSquasher squasher = new GroupByFieldSquasher(groupByFields, fuzzyMatch);

        // With no statistics at all, a single GROUP BY over the source aliased t yields the
        // distinct groups plus whatever the out-field SQL adds; the comma before it is written
        // only when that SQL is non-empty.
        if (statisticsPerEntity.isEmpty() && starStatistics.isEmpty()) {
            String statsFields = AggregateUtils.createStatisticsSql(inputDataset, null, "t", outFields, nameToInternalName);
            baseQuery = new StringTemplate("SELECT ${groupByFields}${statsFields} " +
                    "FROM (${baseQuery}) ${t} " +
                    "GROUP BY ${groupByClause}")
                    .put("t", IdentifierEnquoterOracle.ENQUOTER.enquote("t"))
                    .put("groupByFields", squasher.getSelectListSql())
                    .put("statsFields", StringUtils.isEmpty(statsFields) ? "" : String.join("", ",", statsFields))
                    .put("baseQuery", inputDataset.getQuerySpec().getTableSource())
                    .put("groupByClause", squasher.getGroupByClauseSql())
                    .build();
        } else {

            Map<String, List<String>> tempResultSetFieldsMap = new LinkedHashMap<>();
            // Returns a map from alias to subquery SQL and fills tempResultSetFieldsMap with each
            // alias's statistic column names; both maps keep the insertion order t1, t2, and so
            // on.
            Map<String, String> statFieldSubQuery = createStatsFieldQuery(inputDataset, groupBy, outFields, statisticsPerEntity, starStatistics, squasher, tempResultSetFieldsMap, nameToInternalName);

            //parameters need to be the same in each subquery. Generate them
            if (!finalParams.isEmpty()) {
                // Every subquery embeds the source query text once, so its parameters must repeat
                // per subquery. For example, three subqueries with source parameters [a, b] give
                // [a, b, a, b, a, b]; nothing is added when the source has no parameters.
                for (int i = 1; i < statFieldSubQuery.size(); i++) {
                    finalParams.addAll(ListUtils.newList(inputDataset.getQuerySpec().getParams()));
                }
            }

            // The first alias, t1, is the left side of every join and supplies the out-field
            // columns. This branch runs only when some statistic exists, so the map has at least
            // one entry and next() finds it.
            String left = tempResultSetFieldsMap.entrySet().iterator().next().getKey();

            // Qualifies each statistic column with its subquery alias. For example, t1 with S1 and
            // S2 plus t2 with C gives t1.S1,t1.S2,t2.C, each column name enquoted.
            String statsFields = tempResultSetFieldsMap.keySet()
                    .stream()
                    .map(key ->
                            tempResultSetFieldsMap.get(key).stream()
                                    .map(f -> key + "." + IdentifierEnquoterOracle.ENQUOTER.enquote(f))
                                    .collect(Collectors.joining(",")
                                    )
                    )
                    .collect(Collectors.joining(","));

            // Non-geometry out fields are read from the left subquery only; geometry is attached
            // separately by the shape join below.
            String otherFields = outFields.stream().filter(f -> inputDataset.getField(f).getType() != FieldType.GEOMETRY)
                    .map(f -> left + "." + IdentifierEnquoterOracle.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                    .collect(Collectors.joining(","));

            // Joins each other subquery to t1 with FULL JOIN on all group-by columns, for example
            // (...) t1 FULL JOIN (...) t2 ON t1.G = t2.G. The group-by columns are COALESCEd
            // across aliases because an unmatched side of a full join yields nulls.
            baseQuery = new StringTemplate("SELECT * FROM " +
                    "(SELECT ${groupByFields}${statsFields}${outFields} " +
                    "FROM ${leftTable}${joinExpression}" +
                    " ) p")
                    .put("groupByFields", groupByFields.stream()
                            .map(f -> getGroupByFields(tempResultSetFieldsMap.keySet(), f))
                            .collect(Collectors.joining(",")))
                    .put("statsFields", !statsFields.isEmpty() ? "," + statsFields : "")
                    .put("outFields", otherFields.length() > 0 ? "," + otherFields : "")
                    .put("leftTable", statFieldSubQuery.get(left))
                    .put("joinExpression", statFieldSubQuery.keySet()
                            .stream()
                            .filter(key -> !key.equals(left))
                            .map(key -> " FULL JOIN " + statFieldSubQuery.get(key) +
                                    " ON " + createJoinExpression(groupBy.stream().map(inputDataset::getField).collect(Collectors.toList()), left, key))
                            .collect(Collectors.joining())
                    )
                    .build();
        }

        // Adds another copy of the source parameters because the shape query embeds the source
        // again, after the grouped query in the SQL text.
        if (optGeometryField != null) {
            finalParams.addAll(ListUtils.newList(inputDataset.getQuerySpec().getParams()));
            // Numbers the source rows within each group-by combination, so that rn = 1 picks
            // exactly one geometry row per group.
            String shapeQuery = new StringTemplate(" " +
                    "SELECT ${geometryField}, ${groupByFields}, " +
                    " ROW_NUMBER() OVER(PARTITION BY ${groupByFields} " +
                    " ORDER BY ${groupByFields}) AS rn " +
                    " FROM (${sourceQuery}) ")
                    .put("geometryField", IdentifierEnquoterOracle.ENQUOTER.enquote(optGeometryField.getInternalName()))
                    .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                    .put("groupByFields", groupByFields.stream()
                            .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                            .collect(Collectors.joining(",")))
                    .build();

            // Matches each grouped row to its group's rn = 1 geometry row on all group-by columns,
            // so each grouped row gains at most one geometry.
            baseQuery = new StringTemplate("SELECT t.*, s.${geometryField} as ${geometryField} FROM (${baseQuery}) t" +
                    "  LEFT JOIN (${shapeQuery}) s ON s.rn = 1 AND ${joinSql} " +
                    " WHERE ${geometryField} IS NOT NULL")
                    .put("baseQuery", baseQuery)
                    .put("shapeQuery", shapeQuery)
                    .put("joinSql", createJoinExpression(groupByFields, "s", "t"))
                    .put("geometryField", IdentifierEnquoterOracle.ENQUOTER.enquote(optGeometryField.getInternalName()))
                    .build();

        }

        return new QuerySpecification(baseQuery, inputDataset.getQuerySpec().getWiths(), finalParams, true);
    }

    /**
     * Builds one GROUP BY subquery per entity type, plus one for field-less COUNT statistics,
     * keyed t1, t2, and so on. It records each subquery's statistic output columns in
     * tempTableFieldsMap under the same key, for use by the outer select.
     */
    private static Map<String, String> createStatsFieldQuery(OracleDataset inputDataset,
                                                             Collection<String> groupBy,
                                                             Collection<String> outFields,
                                                             Map<EntityType<OracleField>, Set<Statistic>> statisticsPerEntity,
                                                             List<Statistic> starStatistics,
                                                             GroupByFieldSquasher squasher,
                                                             Map<String, List<String>> tempTableFieldsMap,
                                                             Function<String, String> nameToInternalName) {
        Map<String, String> statFieldSubQuery = new LinkedHashMap<>();
        int counter = 1;
        for (Map.Entry<EntityType<OracleField>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
            String statsField = AggregateUtils.createStatisticsSql(inputDataset, entry.getValue(), "p", outFields, nameToInternalName);
            String statsQuery;
            // With several entity types, rows are reduced to one per key of this entity type,
            // among rows with any non-null key, before grouping. The ordering adds the group-by
            // columns after the keys, so within a key the row that sorts first by group-by value
            // is the one grouped.
            if (inputDataset.getEntityTypes().size() > 1) {
                statsQuery = StringTemplate.format("(SELECT ${groupByFields}${statsField} " +
                                "FROM (SELECT t.*, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields},${groupBy}) AS row_num " +
                                "FROM (${sourceQuery}) t WHERE ${keysNotNull}) ${p}" +
                                " WHERE row_num = 1 GROUP BY ${groupBy}) t${counter}")
                        .put("counter", counter)
                        .put("p", IdentifierEnquoterOracle.ENQUOTER.enquote("p"))
                        .put("groupByFields", squasher.getSelectListSql())
                        .put("statsField", "," + statsField)
                        .put("keyFields", entry.getKey().getKeyFieldNames().stream().map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                                .collect(Collectors.joining(",")))
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                        .put("keysNotNull", entry.getKey().getKeyFieldNames().stream()
                                .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()) + " IS NOT NULL ")
                                .collect(Collectors.joining(" OR ")))
                        .put("groupBy", squasher.getGroupByClauseSql())
                        .build();
            } else {
                statsQuery = StringTemplate.format("(SELECT ${groupByFields}${statsField} " +
                                "FROM (${sourceQuery}) ${p} " +
                                "GROUP BY ${groupBy}) t${counter}")
                        .put("counter", counter)
                        .put("p", IdentifierEnquoterOracle.ENQUOTER.enquote("p"))
                        .put("groupByFields", squasher.getSelectListSql())
                        .put("statsField", "," + statsField)
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                        .put("groupBy", squasher.getGroupByClauseSql())
                        .build();
            }
            // Output column names go through nameToInternalName, the same function given to
            // createStatisticsSql above, and are stored under the alias that the outer select
            // prefixes them with.
            statFieldSubQuery.put("t" + counter, statsQuery);
            List<String> statsOutfields = entry.getValue().stream()
                    .map(stat -> nameToInternalName.apply(stat.getOutField()))
                    .collect(Collectors.toList());
            tempTableFieldsMap.put("t" + counter, statsOutfields);
            counter++;

        }

        // Field-less COUNT statistics get one grouped subquery over all source rows. It takes the
        // alias after the entity subqueries, and counter is not advanced again because nothing
        // follows.
        if (!starStatistics.isEmpty()) {
            String countFields = AggregateUtils.createStatisticsSql(inputDataset, starStatistics, "p", outFields, nameToInternalName);
            List<String> countOutFields = starStatistics.stream()
                    .map(stat -> nameToInternalName.apply(stat.getOutField()))
                    .collect(Collectors.toList());

            String subQuery = StringTemplate.format("(SELECT ${groupByFields}${countFields} " +
                            "FROM (SELECT * FROM (${sourceQuery}) t) ${p} " +
                            "GROUP BY ${groupBy}) " +
                            "t${counter}")
                    .put("p", IdentifierEnquoterOracle.ENQUOTER.enquote("p"))
                    .put("counter", counter)
                    .put("groupByFields", squasher.getSelectListSql())
                    .put("countFields", ", " + countFields)
                    .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                    .put("groupBy", squasher.getGroupByClauseSql())
                    .build();

            statFieldSubQuery.put("t" + counter, subQuery);
            tempTableFieldsMap.put("t" + counter, countOutFields);
        }

        return statFieldSubQuery;
    }

    /**
     * Builds the select expression for one group-by column. For aliases t1 and t2 and column G it
     * gives COALESCE(t1.G,t2.G) AS G, taking the value from whichever side of the full join
     * matched; with only t1 it is plain t1.G.
     */
    private static String getGroupByFields(Set<String> subQueryAlias, OracleField field) {

        String groupFields = subQueryAlias.stream()
                .map(f -> f + "." + IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
                .collect(Collectors.joining(","));

        if (subQueryAlias.size() > 1) {
            return new StringTemplate("COALESCE(${groupFields}) AS ${field}")
                    .put("groupFields", groupFields)
                    .put("field", IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
                    .build();
        }


        return groupFields;
    }

    /**
     * Format argument 1 is the column and arguments 2 and 3 are the aliases. Fields G and H with
     * left t1 and right t2 give t1.G = t2.G AND t1.H = t2.H, names enquoted. Groups whose value is
     * null never match, since NULL = NULL is not true in SQL.
     */
    private static String createJoinExpression(List<OracleField> groupBy, String left, String right) {

        return groupBy.stream()
                .map(field -> String.format("%2$s.%1$s = %3$s.%1$s",
                        IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()),
                        left,
                        right))
                .collect(Collectors.joining(" AND "));
    }

    /**
     * Field list for the ungrouped result, consisting of the statistic output fields only.
     */
    private static List<OracleField> createFieldsWithoutGroupBy(OracleDataset inputDataset,
                                                                Collection<Statistic> statistics,
                                                                OracleInternalFieldNameService oracleInternalFieldNameService) {
        return AggregateUtils.createStatisticsFields(inputDataset, statistics, oracleInternalFieldNameService).collect(Collectors.toList());
    }

    /**
     * Builds the field list in the order group-by fields, out fields, statistic fields, passing
     * each of the first two through getNewField.
     */
    private static List<OracleField> createFieldsWithGroupBy(OracleDataset inputDataset,
                                                             List<OracleField> groupByFields,
                                                             Collection<Statistic> statistics,
                                                             Collection<String> outFields,
                                                             OracleInternalFieldNameService oracleInternalFieldNameService) {
        return Stream.concat(
                Stream.concat(
                        groupByFields.stream().map(f -> getNewField(f, outFields)),
                        outFields.stream().map(f -> {
                            OracleField outField = inputDataset.getField(f);
                            return getNewField(outField, outFields);
                        })
                ), AggregateUtils.createStatisticsFields(inputDataset, statistics, oracleInternalFieldNameService))
                .collect(Collectors.toList());
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // The input is imported first unless it is already owned, and all SQL below is built from
        // its query specification.
        OracleDataset _inDataset = datasetImporter.importIfNotOwned(
                resultProvider.get(params.getParams().getDataset(), OracleDataset.class),
                resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        // Collects each field the aggregation touches (group-by, statistic input and out fields)
        // once, so the source entity type can be chosen from them.
        List<OracleField> usedFields = Stream.concat(Stream.concat(groupBy.stream(),
                        statistics.stream()
                                .map(Statistic::getField)
                                .filter(Objects::nonNull)),
                outFields.stream()
        )
                .distinct()
                .map(_inDataset::getField)
                .collect(Collectors.toList());

        // This happens only when there are no group-by or out fields and every statistic is
        // field-less, such as a plain COUNT.
        if (usedFields.isEmpty()) {
            //we are wanting to get stats for all fields (no group by used)
            usedFields = _inDataset.getFields();
        }


        EntityType<OracleField> sourceEntityType = _inDataset.getEntityTypeForFields(usedFields);

        // Built over the group-by and out fields; the same instance goes to the field-definition
        // builders and, through fieldNameToInternalName, to the SQL builders.
        OracleInternalFieldNameService oracleInternalFieldNameService = new OracleInternalFieldNameService(
                ListUtils.merge(groupBy, outFields).stream().map(_inDataset::getField).collect(Collectors.toList()));


        // Groups the statistics that have a field by the entity type owning that field, and each
        // group becomes one subquery. Because the groups are sets, equal statistics collapse
        // within an entity type.
        Map<EntityType<OracleField>, Set<Statistic>> statisticsPerEntity = statistics.stream().filter(s -> s.getField() != null)
                .collect(Collectors.groupingBy(s -> _inDataset.getEntityTypeForField(_inDataset.getField(s.getField())), Collectors.toSet()));

        // Only COUNT statistics without a field go into the separate count subquery; other
        // field-less statistics end up in neither collection.
        List<Statistic> starStatistics = statistics.stream()
                .filter(statistic -> statistic.getField() == null && statistic.getType() == StatisticType.COUNT)
                .collect(Collectors.toList());

        EntityType<OracleField> resultEntityType;
        QuerySpecification resultQuery;

        // Without group-by, the result entity's key is the list of statistic output names; with
        // group-by, the entity type is derived from the source entity type and the group-by names.
        if (groupBy.isEmpty()) {
            List<OracleField> fields = createFieldsWithoutGroupBy(_inDataset, statistics, oracleInternalFieldNameService);
            resultEntityType = new EntityType<>(statistics.stream().map(Statistic::getOutField).collect(Collectors.toList()), fields);
            resultQuery = createQueryWithoutGroupBy(_inDataset, statisticsPerEntity, starStatistics, oracleInternalFieldNameService.fieldNameToInternalName());
        } else {
            List<OracleField> groupByFields = groupBy.stream().map(_inDataset::getField).collect(Collectors.toList());
            List<OracleField> fields = createFieldsWithGroupBy(_inDataset, groupByFields, statistics, outFields, oracleInternalFieldNameService);
            resultEntityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, ListUtils.newList(groupBy), fields);
            resultQuery = createQueryWithGroupBy(_inDataset, groupBy, outFields, statisticsPerEntity, starStatistics, optGeometryField(_inDataset, outFields), oracleInternalFieldNameService.fieldNameToInternalName());
        }
        // The column list for the SQL source is the internal names of the result entity type's
        // fields, in field order.
        List<String> columns = resultEntityType.getFields().stream()
                .map(OracleField::getInternalName)
                .collect(Collectors.toList());

        // The new dataset keeps the input's name, connector id and state, but it has a single
        // entity type and reads from the generated query.
        OracleSourceSql source = new OracleSourceSql(resultQuery, columns, _inDataset.getSource());
        OracleDataset result = new OracleDataset.Builder()
                .withName(_inDataset.getName())
                .withConnectorId(_inDataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(resultEntityType))
                .withState(_inDataset.getState())
                .withSource(source)
                .build();

        resultReceiver.update(result);


    }

    /**
     * Rebuilds a listed out field under its listed name, used as both name and alias, and keeps
     * the type and internal name so it still reads the same SQL column.
     */
    private static OracleField getNewField(OracleField field, Collection<String> outFields) {

        Optional<String> outFieldName = outFields
                .stream()
                .filter(f -> f.equals(field.getName())).findFirst();

        // Geometry fields and fields whose name is not among outFields take the other path and are
        // rebuilt from the original field as they are.
        if (outFieldName.isPresent() && field.getType() != FieldType.GEOMETRY) {
            return new OracleField.Builder(outFieldName.get(), field.getType())
                    .withAlias(outFieldName.get())
                    .withInternalName(field.getInternalName())
                    .build();
        }
        return new OracleField.Builder(field).build();
    }



}
