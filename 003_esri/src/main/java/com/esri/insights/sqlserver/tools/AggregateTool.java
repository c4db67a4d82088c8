/*
 * Builds a SQL Server aggregation query over an input dataset and hands the result back as a new
 * dataset. execute imports the input and sorts the statistics into two kinds: statistics tied to a
 * field, grouped by the entity type that owns the field, and COUNT statistics with no field
 * ("star" statistics). It then calls createQueryWithoutGroupBy or createQueryWithGroupBy. Each
 * group of statistics becomes a parenthesized subquery with the alias t1, t2 and so on. When the
 * dataset has several entity types, ROW_NUMBER over the key fields removes duplicate rows so
 * repeated rows don't distort sums or means. Grouped subqueries are combined with FULL JOINs on
 * the group-by fields, and ungrouped ones are listed side by side in the FROM clause.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.tools.toolutils.AggregateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A Tool built once from AggregateParameters; execute reads only the fields copied here and sends
 * its single result to the ResultReceiver.
 */
public class AggregateTool implements Tool {
    /**
     * May not belong to the SQL Server connector yet; execute runs it through importIfNotOwned
     * before any field lookup.
     */
    protected final Dataset<? extends Field> inDataset;
    private final Collection<Statistic> statistics;
    private final Collection<String> groupBy;
    private final Collection<String> outFields;
    private final DatasetImporterSqlServer datasetImporter;

    public AggregateTool(Dataset<? extends Field> inDataset, AggregateParameters toolParameters,
            DatasetImporterSqlServer datasetImporter) {
        this.inDataset = inDataset;
        this.datasetImporter = datasetImporter;
        // The parameter collections are copied into new lists, so later changes to the parameters
        // do not reach this tool.
        statistics = ListUtils.newList(toolParameters.getParams().getStatistics());
        groupBy = ListUtils.newList(toolParameters.getParams().getGroupBy());
        // Out fields that are also group-by fields are dropped, so they are not selected twice;
        // e.g. groupBy [region] with outFields [region, shape] leaves [shape].
        outFields = ListUtils
                .newList(toolParameters.getParams().getOutFields().stream().filter(f -> !groupBy.contains(f))
                        .collect(Collectors.toList()));
    }

    /**
     * Returns the first GEOMETRY-typed field among the given names, or null when there is none;
     * createQueryWithGroupBy then drops rows where that geometry is null.
     */
    private static SqlServerField optGeometryField(SqlServerDataset dataset, Collection<String> fieldNames) {
        return fieldNames.stream().map(dataset::getField).filter(f -> f.getType() == FieldType.GEOMETRY).findFirst()
                .orElse(null);
    }

    /**
     * Process and creates dissolve query for each statistics entity type individually.
     * And also identify duplicates to get accurate aggregation of statistics like sum, mean, std and var.
     * It supports any number of entity types.
     */
    private static QuerySpecification createQueryWithoutGroupBy(SqlServerDataset inputDataset,
            Map<EntityType<SqlServerField>, Set<Statistic>> statisticsPerEntity, List<Statistic> starStatistics,
            UnaryOperator<String> nameToInternalName) {

        // Collects one aliased subquery per entity type, plus one for star statistics; these are
        // later joined with commas in the FROM clause.
        List<String> statFieldSubQuery = new ArrayList<>();
        // Aliases run t1, t2, ...; because the counter is incremented after each entity, the star
        // subquery gets the next free number.
        int counter = 1;

        for (Map.Entry<EntityType<SqlServerField>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
            String statSubQuery;

            // With several entity types, only the first row per key-field combination is kept, so
            // a record repeated by the dataset's joins counts once. This query only serves as the
            // query spec that createStatisticsSql builds its expressions against.
            if (inputDataset.getEntityTypes().size() > 1) {
                statSubQuery = StringTemplate
                        .format("SELECT *  FROM (  SELECT *,    ROW_NUMBER() OVER(PARTITION BY ${keyFields}  ORDER BY ${keyFields}) AS row_num   FROM (${sourceQuery}) x0  ) x WHERE row_num = 1")
                        .put("keyFields", entry.getKey().getKeyFieldNames().stream()
                                .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                                .collect(Collectors.joining(",")))
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource()).build();
            } else {
                // Set common dataset query as an input source when input dataset contains single entity type
                statSubQuery = StringTemplate.format("SELECT * FROM (${sourceQuery}) x0 ")
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource()).build();
            }

            // The set holds the statistics whose fields belong to this entity type.
            Set<Statistic> statistics = entry.getValue();
            String statFields = AggregateUtils.createStatisticsSql(inputDataset, statistics,
                    QuerySpecification.newInstance(statSubQuery), nameToInternalName);

            String statsQuery;
            if (inputDataset.getEntityTypes().size() > 1) {
                // Keeps rows where at least one key field is non-null, joined with OR; keys a and
                // b give "WHERE a IS NOT NULL OR b IS NOT NULL" with quoted names, so rows that
                // carry no instance of this entity are excluded.
                String whereKeysNotNull = " WHERE " + entry.getKey().getKeyFields(inputDataset.getFields()).stream()
                        .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL")
                        .collect(Collectors.joining(" OR "));
                // Same deduplication as above but on the filtered rows, and DISTINCT collapses the
                // identical statistic rows the inner query can yield.
                statsQuery = StringTemplate
                        .format("(SELECT DISTINCT ${statsField} FROM (SELECT *, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields}) AS row_num FROM (${sourceQuery}) t${whereKeysNotNull}) q WHERE row_num = 1) t${counter}")
                        .put("counter", counter).put("statsField", statFields)
                        .put("keyFields", entry.getKey().getKeyFieldNames().stream()
                                .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                                .collect(Collectors.joining(",")))
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                        .put("whereKeysNotNull", whereKeysNotNull).build();
            } else {
                // DISTINCT is added only when all statistics are percentiles and there are no star statistics
                statsQuery = StringTemplate
                        .format("(SELECT ${distinct} ${statsField} FROM (${sourceQuery}) q) t${counter}")
                        .put("counter", counter).put("statsField", statFields)
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                        .put("distinct", isDistinctNeed(starStatistics, entry.getValue()) ? " DISTINCT " : "").build();
            }
            // The counter must advance after each subquery so that aliases stay unique in the FROM
            // list.
            statFieldSubQuery.add(statsQuery);
            counter++;
        }

        // Star counts run over the unfiltered source without deduplication, so they count rows of
        // the source query itself rather than distinct entities.
        if (!starStatistics.isEmpty()) {
            String countFields = AggregateUtils.createStatisticsSql(inputDataset, starStatistics,
                    inputDataset.getQuerySpec(), nameToInternalName);
            String countQuery = StringTemplate.format("(SELECT ${countFields} FROM (${sourceQuery}) q) t${counter}")
                    .put("counter", counter).put("countFields", countFields)
                    .put("sourceQuery", inputDataset.getQuerySpec().getTableSource()).build();
            statFieldSubQuery.add(countQuery);
        }

        // Comma-separated subqueries form a cross join, e.g. two entity types plus a star count
        // give "SELECT * FROM (...) t1, (...) t2, (...) t3". Declares and WITH clauses are carried
        // over because the embedded source query may refer to them.
        return new QuerySpecification(StringTemplate.format("SELECT * FROM ${statFieldSql}")
                .put("statFieldSql", String.join(", ", statFieldSubQuery)).build(),
                inputDataset.getQuerySpec().getDeclares(), inputDataset.getQuerySpec().getWiths());
    }

    /***
     * Joins template queries for each statistics using group by.
     * If there are no statistics use simple group by aggregate queries without any joins.
     * When one entity types for input dataset use aggregate query directly without joins.
     * @param inputDataset input dataset
     * @param groupBy group by fields
     * @param outFields out fields
     * @param statisticsPerEntity statistics per entity type map
     * @param starStatistics star statistics which is not associated to input dataset field
     * @param optGeometryField optional geometry to filter out all null geometries
     * @param nameToInternalName function to generate internal name
     * @return aggregate query
     */
    private static QuerySpecification createQueryWithGroupBy(SqlServerDataset inputDataset, Collection<String> groupBy,
            Collection<String> outFields, Map<EntityType<SqlServerField>, Set<Statistic>> statisticsPerEntity,
            List<Statistic> starStatistics, @Nullable SqlServerField optGeometryField,
            UnaryOperator<String> nameToInternalName) {
        List<SqlServerField> groupByFields = groupBy.stream().map(inputDataset::getField).collect(Collectors.toList());
        // The same GROUP BY clause is reused by every subquery so their rows can be matched on the
        // group-by fields.
        String groupByClause = "GROUP BY " + AggregateUtils.getFieldsListSql(groupByFields);
        String baseQuery;
        // With no statistics at all, a single grouped query selects the group-by fields plus
        // whatever createStatisticsSql yields for the out fields. An empty result there adds no
        // trailing comma.
        if (statisticsPerEntity.isEmpty() && starStatistics.isEmpty()) {
            String statsFields = AggregateUtils
                    .createStatisticsSql(inputDataset, null, "t", groupBy, outFields,
                            inputDataset.getQuerySpec(), nameToInternalName);

            baseQuery = new StringTemplate(
                    "SELECT ${groupByFields}${statsFields} FROM (${baseQuery}) t ${groupByClause}")
                    .put("groupByFields", AggregateUtils.getFieldsListSql(groupByFields))
                    .put("statsFields", StringUtils.isEmpty(statsFields) ? "" : String.join("", ",", statsFields))
                    .put("baseQuery", inputDataset.getQuerySpec().getTableSource())
                    .put("groupByClause", groupByClause).build();

        } else {
            // statisticsPerEntity - contains statistics per entity type, if there is one entity type then it contains single entry.
            // starStatistics - contains statistic which does not have source dataset field like count(*)
            // We have to join the results per statistics entity type using joins
            Map<String, List<String>> tempResultSetFieldsMap = new LinkedHashMap<>();
            // Fills tempResultSetFieldsMap, as a side effect, with alias to output column names,
            // in the same insertion order as the returned alias to subquery map.
            Map<String, String> statFieldSubQuery = createStatsFieldQuery(inputDataset, groupBy, outFields,
                    statisticsPerEntity, starStatistics, groupByClause, tempResultSetFieldsMap, nameToInternalName);

            // Reaching this branch means at least one of the two inputs is non-empty, so at least
            // one alias exists; the first alias (t1) becomes the FROM table.
            String left = tempResultSetFieldsMap.entrySet().iterator().next().getKey();
            // Each statistic column is qualified by its subquery alias, e.g. t1.x,t1.y,t2.z, so
            // same-named columns from different subqueries stay apart.
            String statsFields = tempResultSetFieldsMap
                    .keySet().stream().map(key -> tempResultSetFieldsMap.get(key).stream()
                            .map(f -> key + "." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f))
                            .collect(Collectors.joining(",")))
                    .collect(Collectors.joining(","));

            // Out fields are read from the left subquery only.
            String otherFields = outFields.stream().map(f -> left + "." +
                    IdentifierEnquoterMSSQL.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                    .collect(Collectors.joining(","));
            // Every other subquery is FULL JOINed to the left one on all group-by fields. Group-by
            // columns go through getGroupByFields, so a group missing from some subqueries still
            // shows its key.
            baseQuery = new StringTemplate(
                    "SELECT * FROM (SELECT ${groupByFields}${statsFields}${outFields} FROM ${leftTable}${joinExpression} ) p")
                    .put("groupByFields", groupByFields.stream()
                            .map(f -> getGroupByFields(tempResultSetFieldsMap.keySet(), f))
                            .collect(Collectors.joining(",")))
                    .put("statsFields", !statsFields.isEmpty() ? "," + statsFields : "")
                    .put("outFields", !outFields.isEmpty() ? "," + otherFields : "")
                    .put("leftTable", statFieldSubQuery.get(left))
                    .put("joinExpression", statFieldSubQuery.keySet().stream().filter(key -> !key.equals(left))
                            .map(key -> " FULL JOIN " + statFieldSubQuery.get(key) + " ON " +
                                    createJoinExpression(groupBy
                                        .stream()
                                        .map(inputDataset::getField)
                                        .collect(Collectors.toList()), left, key)
                            ).collect(Collectors.joining()))
                    .build();
        }

        // Wraps the whole query so that groups whose geometry out field is null are removed after
        // aggregation and joining.
        if (optGeometryField != null) {
            baseQuery = new StringTemplate(
                    "SELECT * FROM (${baseQuery}) t WHERE ${geometryField} IS NOT NULL")
                    .put("baseQuery", baseQuery)
                    .put("geometryField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(optGeometryField.getInternalName()))
                    .build();
        }

        return new QuerySpecification(baseQuery, inputDataset.getQuerySpec().getDeclares(),
                inputDataset.getQuerySpec().getWiths());
    }

    /**
     * Returns alias to subquery for each entity type and, if any, star statistics, and records
     * each alias's output columns in tempTableFieldsMap. Both maps use the same aliases in the
     * same order, which createQueryWithGroupBy relies on when it picks the first alias and
     * qualifies columns.
     */
    private static Map<String, String> createStatsFieldQuery(SqlServerDataset inputDataset, Collection<String> groupBy,
            Collection<String> outFields, Map<EntityType<SqlServerField>, Set<Statistic>> statisticsPerEntity,
            List<Statistic> starStatistics, String groupByClause, Map<String, List<String>> tempTableFieldsMap,
            UnaryOperator<String> nameToInternalName) {
        Map<String, String> statFieldSubQuery = new LinkedHashMap<>();
        int counter = 1;
        for (Map.Entry<EntityType<SqlServerField>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {

            String statsField = AggregateUtils.createStatisticsSql(inputDataset, entry.getValue(), "p",
                    groupBy, outFields, inputDataset.getQuerySpec(), nameToInternalName);

            String statsQuery;
            // Deduplicates per key-field combination, ordering by keys then group-by fields so the
            // kept row is chosen consistently, keeps rows with any non-null key, and only then
            // groups.
            if (inputDataset.getEntityTypes().size() > 1) {
                statsQuery = StringTemplate.format(
                        "(SELECT ${groupByFields}${statsField} FROM (SELECT *, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields},${groupByFields}) AS row_num FROM (${sourceQuery}) t WHERE ${keysNotNull}) p WHERE row_num = 1 ${groupBy}) t${counter}")
                        .put("counter", counter).put("groupByFields",
                                groupBy.stream().map(f -> inputDataset.getField(f).getInternalName())
                                        .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote).collect(Collectors.joining(",")))
                        .put("statsField", "," + statsField)
                        .put("keyFields",
                                entry.getKey().getKeyFieldNames().stream()
                                        .map(f -> IdentifierEnquoterMSSQL.ENQUOTER
                                                .enquote(inputDataset.getField(f).getInternalName()))
                                        .collect(Collectors.joining(",")))
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                        .put("keysNotNull",
                                entry.getKey().getKeyFieldNames().stream()
                                        .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(inputDataset.getField(f).getInternalName())
                                                + " IS NOT NULL ").collect(Collectors.joining(" OR ")))
                        .put("groupBy", groupByClause).build();
            } else {
                statsQuery = StringTemplate
                        .format("(SELECT ${groupByFields}${statsField} FROM (${sourceQuery}) p ${groupBy}) t${counter}")
                        .put("counter", counter)
                        .put("groupByFields",
                                groupBy.stream().map(f -> inputDataset.getField(f).getInternalName())
                                        .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote).collect(Collectors.joining(",")))
                        .put("statsField", "," + statsField)
                        .put("sourceQuery", inputDataset.getQuerySpec().getTableSource()).put("groupBy", groupByClause)
                        .build();
            }
            // The alias key matches the t${counter} suffix inside the subquery, so joins can refer
            // to it.
            statFieldSubQuery.put("t" + counter, statsQuery);

            // Output names go through nameToInternalName, giving the same internal column names
            // that the subquery selects.
            List<String> statsOutfields = entry.getValue().stream().map(stat -> nameToInternalName.apply(stat.getOutField()))
                    .collect(Collectors.toList());
            tempTableFieldsMap.put("t" + counter, statsOutfields);
            counter++;
        }
        // Star counts are grouped over the raw source with no deduplication and take the alias
        // numbered one past the last entity subquery.
        if (!starStatistics.isEmpty()) {
            String countFields = AggregateUtils.createStatisticsSql(inputDataset, starStatistics, "p",
                    groupBy, outFields, inputDataset.getQuerySpec(), nameToInternalName);

            List<String> countOutFields = starStatistics.stream().map(stat -> nameToInternalName.apply(stat.getOutField()))
                    .collect(Collectors.toList());
            String subQuery = StringTemplate
                    .format("(SELECT ${groupByFields}${countFields} FROM (SELECT * FROM (${sourceQuery}) t) p ${groupBy}) t${counter}")
                    .put("counter", counter)
                    .put("groupByFields",
                            groupBy.stream().map(f -> inputDataset.getField(f).getInternalName())
                                    .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote).collect(Collectors.joining(",")))
                    .put("countFields", ", " + countFields)
                    .put("sourceQuery", inputDataset.getQuerySpec().getTableSource()).put("groupBy", groupByClause)
                    .build();

            statFieldSubQuery.put("t" + counter, subQuery);
            tempTableFieldsMap.put("t" + counter, countOutFields);
        }
        return statFieldSubQuery;
    }

    /**
     * One alias gives "t1.g". Several give "COALESCE(t1.g,t2.g) AS g", because after a FULL JOIN a
     * group present in only one subquery has nulls on the other sides.
     */
    private static String getGroupByFields(Set<String> subQueryAlias, SqlServerField field) {
        String groupFields = subQueryAlias.stream()
                .map(f -> new StringTemplate("${fieldAlias}")
                        .put("fieldAlias", f + "." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
                        .build())
                .collect(Collectors.joining(","));
        if (subQueryAlias.size() > 1) {
            return new StringTemplate("COALESCE(${groupFields}) AS ${field}").put("groupFields", groupFields)
                    .put("field", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
                    .build();
        }
        return groupFields;
    }

    /**
     * Positional format arguments put the field first and the aliases second and third, giving
     * "t1.g = t2.g AND t1.h = t2.h".
     */
    private static String createJoinExpression(List<SqlServerField> groupBy, String left, String right) {
        return groupBy.stream()
                .map(field -> String.format("%2$s.%1$s = %3$s.%1$s",
                IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()), left, right))
                .collect(Collectors.joining(" AND "));
    }

    /**
     * Without grouping, the result has only statistic columns.
     */
    private static List<SqlServerField> createFieldsWithoutGroupBy(SqlServerDataset inputDataset,
            Collection<Statistic> statistics, SqlServerInternalFieldNameService sqlServerInternalFieldNameService) {
        return AggregateUtils.createStatisticsFields(inputDataset, statistics, sqlServerInternalFieldNameService).collect(
                Collectors.toList());
    }

    /**
     * Group-by and out fields are rebuilt from the input fields through the Builder, then the
     * statistic fields are appended.
     */
    private static List<SqlServerField> createFieldsWithGroupBy(SqlServerDataset inputDataset, Collection<String> groupBy,
            Collection<Statistic> statistics, Collection<String> outFields,
            SqlServerInternalFieldNameService sqlServerInternalFieldNameService) {
        return Stream.concat(Stream.concat(groupBy.stream().map(f -> {
            SqlServerField groupByField = inputDataset.getField(f);
            return new SqlServerField.Builder(groupByField).build();
        }), outFields.stream().map(f -> {
            SqlServerField outField = inputDataset.getField(f);
            return new SqlServerField.Builder(outField).build();
        })), AggregateUtils.createStatisticsFields(inputDataset, statistics, sqlServerInternalFieldNameService))
                .collect(Collectors.toList());
    }

    /**
     * Runs the whole aggregation: import, classify statistics, build fields and query, then
     * publish a single result dataset.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
            CancellationService cancellationService) {
        // All later field lookups use the imported dataset, not inDataset.
        SqlServerDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver,
                toolServices.getQueryServiceProvider(), cancellationService);
        // Distinct names from group-by, statistic and out fields. If empty, e.g. only count(*)
        // with no grouping, all fields are used so that an entity type can still be resolved.
        List<SqlServerField> usedFields = Stream.concat(Stream.concat(groupBy.stream(),
                statistics.stream().map(Statistic::getField).filter(Objects::nonNull)), outFields.stream()).distinct()
                .map(dataset::getField).collect(Collectors.toList());
        if (usedFields.isEmpty()) {
            usedFields = dataset.getFields();
        }
        EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);

        // Seeded with the group-by and out fields. Its fieldNameToInternalName gives the internal
        // column names of statistic outputs in both query builders and the field lists.
        SqlServerInternalFieldNameService sqlServerInternalFieldNameService =
                new SqlServerInternalFieldNameService(
                        ListUtils.merge(groupBy, outFields).stream()
                                .map(dataset::getField)
                                .collect(Collectors.toList()));

        // Statistics on fields are grouped by the entity type owning that field; each group
        // becomes one subquery, and toSet drops duplicate statistics.
        Map<EntityType<SqlServerField>, Set<Statistic>> statisticsPerEntity = statistics.stream()
                .filter(s -> s.getField() != null).collect(Collectors.groupingBy(
                        s -> dataset.getEntityTypeForField(dataset.getField(s.getField())), Collectors.toSet()));

        // Star statistics are the COUNT statistics that have no field.
        List<Statistic> starStatistics = statistics.stream().filter(statistic -> (statistic.getField() == null)
                && (statistic.getType() == StatisticType.COUNT)).collect(Collectors.toList());

        EntityType<SqlServerField> resultEntityType;
        QuerySpecification resultQuery;
        if (groupBy.isEmpty()) {
            List<SqlServerField> fields = createFieldsWithoutGroupBy(
                    dataset, statistics, sqlServerInternalFieldNameService);
            // The ungrouped result's entity type is keyed on the statistic output names.
            resultEntityType = new EntityType<>(
                    statistics.stream().map(Statistic::getOutField).collect(Collectors.toList()), fields);

            resultQuery = createQueryWithoutGroupBy(dataset, statisticsPerEntity, starStatistics,
                    sqlServerInternalFieldNameService.fieldNameToInternalName());
        } else {
            List<SqlServerField> fields = createFieldsWithGroupBy(dataset, groupBy, statistics,
                    outFields, sqlServerInternalFieldNameService);
            // The grouped result's entity type is derived from the source entity type and the
            // group-by names.
            resultEntityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, ListUtils.newList(groupBy),
                    fields);

            resultQuery = createQueryWithGroupBy(dataset, groupBy, outFields, statisticsPerEntity,
                    starStatistics, optGeometryField(dataset, outFields),
                    sqlServerInternalFieldNameService.fieldNameToInternalName());
        }

        // The column list follows the result entity type's field order and uses internal names.
        List<String> columns = resultEntityType.getFields().stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());
        SqlServerSourceSql source = new SqlServerSourceSql(resultQuery, columns, dataset.getSource());

        // Name, connector, source items and state are copied from the imported dataset; only the
        // source and the single entity type are new.
        SqlServerDataset result = new SqlServerDataset.Builder().withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(resultEntityType))
                .withSourceItems(dataset.getSourceItems())
                .withState(dataset.getState())
                .withSource(source)
                .build();

        resultReceiver.update(result);
    }

    /**
     * True only if there are statistics, all of them are percentiles and there are no star
     * statistics; {p25, p75} gives true, {p25, mean} or {p25} with a star count gives false.
     */
    private static boolean isDistinctNeed(List<Statistic> starStatistics, Collection<Statistic> statistics) {
        boolean addDistinct = false;
        int nonPerct = (int) statistics.stream().filter(f -> f.getType() != StatisticType.PERCENTILE).count();
        if (nonPerct == 0 && !statistics.isEmpty() && starStatistics.isEmpty()) {
            addDistinct = true;
        }
        return addDistinct;
    }
}
