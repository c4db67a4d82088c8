/*
 * Builds a SQL aggregation over a PostgreSQL-backed dataset and publishes it as a new dataset
 * whose source is that query. execute first obtains a PostgresDataset through the importer. It
 * then splits the statistics into per-entity-type sets (those naming a field) and count-star ones
 * (no field, type COUNT). When there are no group-by fields, each set becomes a one-row sub-query,
 * and these are cross-joined. Otherwise each set becomes a grouped sub-query aliased t1, t2, …,
 * and these are full-joined on the group-by columns. The output fields and entity type are built
 * alongside the query, and their internal names form the new source's column list.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import static com.esri.insights.api.utils.ListUtils.newList;
import static com.esri.insights.connectors.SharedEntityTypeUtil.generateEntityType;
import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;
import static com.esri.insights.connectors.postgresql.base.tools.toolutils.AggregateUtils.createStatisticsFields;
import static com.esri.insights.connectors.postgresql.base.tools.toolutils.AggregateUtils.createStatisticsSql;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.GroupByFieldSquasher;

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

public class AggregateTool implements Tool {

    private final Dataset<? extends Field> inDataset;
    private final Collection<Statistic> statistics;
    private final Collection<String> groupBy;
    private final Collection<String> outFields;
    private final DatasetImporterPostgres datasetImporter;

    public AggregateTool(Dataset<? extends Field> inDataset, Collection<Statistic> statistics, Collection<String> groupBy, Collection<String> outFields, DatasetImporterPostgres datasetImporter) {
        this.inDataset = inDataset;
        this.statistics = newList(statistics);
        this.groupBy = newList(groupBy);
        // Names that also appear in groupBy are dropped from outFields, so a group-by column is
        // not selected or declared a second time. When groupBy or outFields is null, outFields is
        // passed to newList without filtering.
        if (groupBy == null) {
            this.outFields = newList(outFields);
        } else {
            if (outFields == null) {
                this.outFields = newList(outFields);
            } else {
                this.outFields = newList(outFields.stream().filter(f -> !groupBy.contains(f)).collect(Collectors.toList()));
            }
        }
        this.datasetImporter = datasetImporter;
    }

    /**
     * Each entity-type set yields one single-row sub-query, and the count-star set yields one
     * more, aliased t1, t2, … in that order. Listing them comma-separated in FROM cross-joins them
     * into a single row. For example, two entity sets plus star counts give SELECT * FROM (…) t1,
     * (…) t2, (…) t3.
     */
    private static String createQueryWithoutGroupBy(PostgresDataset inputDataset, Map<EntityType<PostgresField>, Set<Statistic>> statisticsPerEntity, List<Statistic> starStatistics, UnaryOperator<String> nameToInternalName) {
        List<String> statFieldSubQuery = new ArrayList<>();
        int counter = 1;
        // Create sub-query for statistics per entity
        for (Map.Entry<EntityType<PostgresField>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
            Set<Statistic> statistics = entry.getValue();
            String statFields = createStatisticsSql(inputDataset, statistics, nameToInternalName);
            EntityType<PostgresField> entityType = entry.getKey();
            // Rows are filtered only when the dataset has more than one entity type. A row is kept
            // if at least one key field of this entity type is non-null, so rows carrying no
            // instance of the entity do not feed its statistics.
            String whereKeysNotNull = inputDataset.getEntityTypes().size() > 1
                    ? " WHERE " +
                    entityType.getKeyFields(inputDataset.getFields())
                            .stream()
                            .map(f -> ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL")
                            .collect(Collectors.joining(" OR "))
                    : "";
            String statsQuery =
                    StringTemplate.format("(SELECT ${statsField} FROM (SELECT ${useDistinct} * FROM (${sourceQuery}) t${whereKeysNotNull}) q) t${counter}")
                            .put("counter", counter)
                            .put("statsField", statFields)
                            .put("useDistinct", inputDataset.getEntityTypes().size() > 1 ? "DISTINCT ON (${keyFields})" : "")
                            .put("keyFields", entityType.getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(inputDataset.getField(f).getInternalName())).collect(Collectors.joining(",")))
                            .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                            .put("whereKeysNotNull", whereKeysNotNull)
                            .build();
            statFieldSubQuery.add(statsQuery);
            // Advancing the counter here also gives the count-star sub-query the next free alias
            // after the entity sub-queries.
            counter++;
        }
        // Create sub-query for count(*) star statistics
        if (!starStatistics.isEmpty()) {
            String countFields = createStatisticsSql(inputDataset, starStatistics, nameToInternalName);
            String countQuery =
                    StringTemplate.format("(SELECT ${countFields} FROM (${sourceQuery}) q) t${counter}")
                            .put("counter", counter)
                            .put("countFields", countFields)
                            .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                            .build();
            statFieldSubQuery.add(countQuery);
        }
        // Join sub-query
        return StringTemplate.format("SELECT * FROM ${statFieldSql} ")
                .put("statFieldSql", String.join(", ", statFieldSubQuery))
                .build();
    }


    /**
     * Uses one of two shapes. When no statistic produces a sub-query, a single GROUP BY query over
     * the source is built. Otherwise createStatsFieldQuery builds one grouped sub-query per
     * statistic set, and these are full-joined on the group-by columns. Either result may then be
     * wrapped in a geometry key filter.
     */
    private static String createQueryWithGroupBy(PostgresDataset inputDataset, Collection<String> groupBy, Collection<String> outFields, Map<EntityType<PostgresField>, Set<Statistic>> statisticsPerEntity, List<Statistic> starStatistics, @Nullable PostgresField optGeometryField, UnaryOperator<String> nameToInternalName) {
        List<PostgresField> groupByFields = groupBy.stream().map(inputDataset::getField).collect(Collectors.toList());
        // The squasher supplies both the select-list SQL and the GROUP BY clause for the group-by
        // fields. Every sub-query therefore groups and names those columns the same way, which the
        // join on them relies on.
        GroupByFieldSquasher squasher = new GroupByFieldSquasher(groupByFields);
        String baseQuery;
        if (statisticsPerEntity.isEmpty() && starStatistics.isEmpty()) {
            // No statistic set is given here, only the group-by and out fields, under the inner
            // alias t.
            String statsFields = createStatisticsSql(inputDataset, null, "t", groupBy, outFields, nameToInternalName);
            baseQuery =
                    new StringTemplate("SELECT ${groupByFields}${statsFields} FROM (${baseQuery}) t GROUP BY ${groupBy}")
                            .put("groupByFields", squasher.getSelectListSql())
                            .put("statsFields", StringUtils.isEmpty(statsFields) ? "" : String.join("", ",", statsFields))
                            .put("baseQuery", inputDataset.getQuerySpec().getTableSource())
                            .put("groupBy", squasher.getGroupByClauseSql())
                            .build();
        } else {
            Map<String, List<String>> tempResultSetFieldsMap = new LinkedHashMap<>();
            Map<String, String> statFieldSubQuery = createStatsFieldQuery(inputDataset, groupBy, outFields, statisticsPerEntity, starStatistics, nameToInternalName, squasher, tempResultSetFieldsMap);
            // The map keeps insertion order, so the first key is t1; it becomes the FROM table,
            // and every other sub-query is joined to it. The map is non-empty on this branch,
            // because at least one of the two statistic collections has entries and each one adds
            // a sub-query.
            String left = statFieldSubQuery.entrySet().iterator().next().getKey();
            // Each statistic output column is qualified with the alias of the sub-query that
            // computed it. For example, alias t2 with outputs a and b yields t2.a,t2.b, with names
            // enquoted; the per-alias lists are then comma-joined.
            String statsFields = tempResultSetFieldsMap.keySet().stream()
                    .map(key -> tempResultSetFieldsMap.get(key).stream()
                            .map(f -> key + "." + ENQUOTER.enquote(f))
                            .collect(Collectors.joining(","))
                    )
                    .collect(Collectors.joining(","));

            // Out fields are read from the left sub-query's alias only.
            String otherFields = outFields.stream().map(f -> left + "." + ENQUOTER.enquote(inputDataset.getField(f).getInternalName())).collect(Collectors.joining(","));
            // Join sub-queries
            baseQuery =
                    new StringTemplate("SELECT * FROM (SELECT ${groupByFields}${statsFields}${outFields} FROM ${leftTable}${joinExpression} ) p")
                            .put("groupByFields", groupByFields.stream().map(f -> getGroupByFields(tempResultSetFieldsMap.keySet(), f)).collect(Collectors.joining(",")))
                            .put("statsFields", !statsFields.isEmpty() ? "," + statsFields : "")
                            .put("outFields", !outFields.isEmpty() ? "," + otherFields : "")
                            .put("leftTable", statFieldSubQuery.get(left))
                            .put("joinExpression", statFieldSubQuery.keySet().stream().filter(key -> !key.equals(left)).map(key -> " FULL JOIN " + statFieldSubQuery.get(key) + " ON " + createJoinExpression(groupBy.stream().map(inputDataset::getField).collect(Collectors.toList()), left, key)).collect(Collectors.joining()))
                            .build();
        }

        // When an out field is a geometry, the result is wrapped to keep only rows where all key
        // fields of that geometry field's entity type are non-null. The conditions are joined with
        // AND.
        if (optGeometryField != null) {
            EntityType<PostgresField> entityTypeForField = inputDataset.getEntityTypeForField(optGeometryField);
            baseQuery = new StringTemplate("SELECT * FROM (${baseQuery}) t WHERE ${geometryKeyFieldsNotNull}")
                    .put("baseQuery", baseQuery)
                    .put("geometryKeyFieldsNotNull",
                            entityTypeForField.getKeyFields(inputDataset.getFields())
                                    .stream()
                                    .map(f -> String.format("%s IS NOT NULL", ENQUOTER.enquote(f.getInternalName())))
                                    .collect(Collectors.joining(" AND "))
                    )
                    .build();
        }
        return baseQuery;
    }

    /**
     * Creates a map of sub-queries to calculate the various stats fields
     *
     * @param inputDataset              input dataset
     * @param groupBy                   set of groupby fields
     * @param outFields                 set of other fields to be retained in result set
     * @param statisticsPerEntity       statistics grouped by entities
     * @param starStatistics            count(*) statistics
     * @param nameToInternalName        function to convert field to internal name
     * @param squasher                  group by clause squasher
     * @param tempTableFieldsMap        map with subquery alias as key and list of field names as value
     * @return A map with subquery alias as key and query string as value
     */
    private static Map<String, String> createStatsFieldQuery(PostgresDataset inputDataset, Collection<String> groupBy, Collection<String> outFields, Map<EntityType<PostgresField>, Set<Statistic>> statisticsPerEntity, List<Statistic> starStatistics, UnaryOperator<String> nameToInternalName, GroupByFieldSquasher squasher, Map<String, List<String>> tempTableFieldsMap) {
        // A LinkedHashMap keeps aliases in creation order; createQueryWithGroupBy takes the first
        // one as the left table of its joins.
        Map<String, String> statFieldSubQuery = new LinkedHashMap<>();

        // Create sub-query for statistics per entity
        int counter = 1;
        for (Map.Entry<EntityType<PostgresField>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
            // The alias p matches the alias given to the filtered source inside the sub-query
            // template below.
            String statsField = createStatisticsSql(inputDataset, entry.getValue(), "p", groupBy, outFields, nameToInternalName);
            String statsQuery =
                    StringTemplate.format("(SELECT ${groupByFields}${statsField} FROM (SELECT ${useDistinct} * FROM (${sourceQuery}) t WHERE ${keysNotNull} ${userOrderBy}) p GROUP BY ${groupBy}) t${counter}")
                            .put("counter", counter)
                            .put("groupByFields", squasher.getSelectListSql())
                            .put("statsField", ", " + statsField)
                            .put("useDistinct", inputDataset.getEntityTypes().size() > 1 ? "DISTINCT ON (${keyFields})" : "")
                            .put("userOrderBy", inputDataset.getEntityTypes().size() > 1 ? "ORDER BY ${keyFields}${groupFields}" : "")
                            .put("keyFields", entry.getKey().getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(inputDataset.getField(f).getInternalName())).collect(Collectors.joining(",")))
                            .put("sourceQuery", inputDataset.getQuerySpec().getTableSource())
                            .put("groupFields", ", " + squasher.getGroupByClauseSql())
                            .put("groupBy", squasher.getGroupByClauseSql())
                            .put("keysNotNull", entry.getKey().getKeyFieldNames().stream()
                                    .map(f -> ENQUOTER.enquote(inputDataset.getField(f).getInternalName()) + " IS NOT NULL")
                                    .collect(Collectors.joining(" OR ")))
                            .build();
            statFieldSubQuery.put("t" + counter, statsQuery);
            // The internal output names are recorded per alias, so the outer query can qualify
            // each statistic column with the sub-query that computed it.
            List<String> statsOutfields = entry.getValue().stream().map(stat -> nameToInternalName.apply(stat.getOutField())).collect(Collectors.toList());
            tempTableFieldsMap.put("t" + counter, statsOutfields);

            counter++;
        }

        // Create sub-query for count(*) star statistics
        if (!starStatistics.isEmpty()) {
            // Count-star sub-queries group the whole source with no key filter or deduplication.
            String countFields = createStatisticsSql(inputDataset, starStatistics, "p", groupBy, outFields, nameToInternalName);
            List<String> countOutFields = starStatistics.stream().map(stat -> nameToInternalName.apply(stat.getOutField())).collect(Collectors.toList());
            String subQuery =
                    StringTemplate.format("(SELECT ${groupByFields}${countFields} FROM (SELECT * FROM (${sourceQuery}) t) p GROUP BY ${groupBy}) t${counter}")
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
     * Format indexes reuse the field name: %1$ is the field, %2$ the left alias and %3$ the right
     * alias. For example, fields a and b with aliases t1 and t2 give t1.a = t2.a AND t1.b = t2.b,
     * with names enquoted.
     */
    private static String createJoinExpression(List<PostgresField> groupBy, String left, String right) {
        return groupBy.stream().map(field -> String.format("%2$s.%1$s = %3$s.%1$s", ENQUOTER.enquote(field.getInternalName()), left, right)).collect(Collectors.joining(" AND "));
    }

    /**
     * Builds one output column for a group-by field across all sub-query aliases, with string
     * fields wrapped in trim(). With one alias it yields t1.x AS x. With several it yields
     * COALESCE(t1.x,t2.x) AS x, taking the first non-null value from the full-joined sub-queries.
     */
    private static String getGroupByFields(Set<String> subQueryAlias, PostgresField field) {
        String fieldTemp = "${fieldAlias}";
        if (field.getType() == FieldType.STRING) {
            fieldTemp = "trim(" + fieldTemp + ")";
        }
        // A lambda may only capture effectively final locals, and fieldTemp is reassigned above,
        // so this copy is needed.
        String fieldTempFinal = fieldTemp;
        String groupFields = subQueryAlias.stream()
                .map(f -> new StringTemplate(fieldTempFinal).put("fieldAlias", f + "." + ENQUOTER.enquote(field.getInternalName())).build())
                .collect(Collectors.joining(","));
        if (subQueryAlias.size() == 1) {
            return String.format("%s AS %s", groupFields, ENQUOTER.enquote(field.getInternalName()));
        } else {
            return new StringTemplate("COALESCE(${groupFields}) AS ${field}")
                    .put("groupFields", groupFields)
                    .put("field", ENQUOTER.enquote(field.getInternalName()))
                    .build();
        }
    }

    /**
     * Without group-by, the output fields are only the statistic fields built by
     * createStatisticsFields.
     */
    private static List<PostgresField> createFieldsWithoutGroupBy(PostgresDataset inputDataset, Collection<Statistic> statistics, InternalFieldNameService internalFieldNameService) {
        Stream<PostgresField> outputFields = createStatisticsFields(inputDataset, statistics, internalFieldNameService);
        // create new output fields, with new names

        return outputFields.collect(Collectors.toList());
    }


    /**
     * The output order is group-by fields in groupBy order, then out fields, then statistic
     * fields. Group-by and out fields are rebuilt from the input dataset's field definitions
     * through the builder.
     */
    private static List<PostgresField> createFieldsWithGroupBy(PostgresDataset inputDataset, Collection<String> groupBy, Collection<Statistic> statistics, Collection<String> outFields, InternalFieldNameService internalFieldNameService) {
        // recreate groupBy-fields in the order of groupBy
        Stream<PostgresField> groupByFields = groupBy.stream().map(f -> {
            PostgresField groupByField = inputDataset.getField(f);
            return new PostgresField.Builder(groupByField).build();
        });

        // create non-groupBy fields
        Stream<PostgresField> outputFields =
                outFields.stream().map(f -> {
                    PostgresField outField = inputDataset.getField(f);
                    return new PostgresField.Builder(outField).build();
                });

        Stream<PostgresField> statisticFields = createStatisticsFields(inputDataset, statistics, internalFieldNameService);

        return Stream.concat(Stream.concat(groupByFields, outputFields), statisticFields).collect(Collectors.toList());
    }

    /**
     * Returns the first GEOMETRY-typed field among the given names in their iteration order, or
     * null when there is none.
     */
    @Nullable
    private static PostgresField optGeometryField(PostgresDataset dataset, Collection<String> fieldNames) {
        return fieldNames.stream()
                .map(dataset::getField)
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        // Fields referenced by group-by, statistics and out fields, without duplicates. If there
        // are none, for example only count-star statistics and no group-by, all dataset fields are
        // used, so an entity type can still be resolved.
        List<PostgresField> usedFields =
                Stream.concat(
                        Stream.concat(
                                this.groupBy.stream(),
                                this.statistics.stream().map(Statistic::getField).filter(Objects::nonNull)
                        ),
                        this.outFields.stream())
                        .distinct()
                        .map(dataset::getField)
                        .collect(Collectors.toList());
        if (usedFields.isEmpty()) {
            usedFields = dataset.getFields();
        }
        // sourceEntityType is used only on the group-by path, to derive the result entity type.
        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);

        // The service is seeded with the group-by and out fields. It feeds both
        // createStatisticsFields and, through fieldNameToInternalName, the SQL builders, so the
        // declared fields and the query draw statistic column names from the same service.
        InternalFieldNameService internalFieldNameService =
                new InternalFieldNameService(
                        ListUtils.merge(groupBy, outFields)
                                .stream()
                                .map(dataset::getField)
                                .collect(Collectors.toList())
                );

        // Statistics naming a field are grouped by the entity type that owns that field; each
        // group becomes one sub-query. Collecting into a set merges statistics that are equal.
        Map<EntityType<PostgresField>, Set<Statistic>> statisticsPerEntity = statistics.stream().filter(s -> s.getField() != null).collect(Collectors.groupingBy(s -> dataset.getEntityTypeForField(dataset.getField(s.getField())), Collectors.toSet()));
        // Only statistics with no field and type COUNT are treated as count-star.
        List<Statistic> starStatistics = this.statistics.stream().filter(statistic -> statistic.getField() == null && statistic.getType() == StatisticType.COUNT).collect(Collectors.toList());
        EntityType<PostgresField> resultEntityType;
        String resultQuery;
        if (this.groupBy.isEmpty()) {
            List<PostgresField> fields = createFieldsWithoutGroupBy(dataset, statistics, internalFieldNameService);
            // Without group-by, the result is one row, and its entity type is keyed on the
            // statistic output field names.
            resultEntityType = new EntityType<>(this.statistics.stream().map(Statistic::getOutField).collect(Collectors.toList()), fields);
            resultQuery = createQueryWithoutGroupBy(dataset, statisticsPerEntity, starStatistics, internalFieldNameService.fieldNameToInternalName());
        } else {
            List<PostgresField> fields = createFieldsWithGroupBy(dataset, groupBy, statistics, outFields, internalFieldNameService);
            // With group-by, the entity type is derived from the source entity type and the
            // group-by names.
            resultEntityType =
                    generateEntityType(
                            sourceEntityType,
                            ListUtils.newList(groupBy),
                            fields);
            resultQuery = createQueryWithGroupBy(dataset, this.groupBy, this.outFields, statisticsPerEntity, starStatistics, optGeometryField(dataset, this.outFields), internalFieldNameService.fieldNameToInternalName());
        }

        // The internal names of the result entity type's fields become the column list of the new
        // SQL source.
        List<String> columns = resultEntityType.getFields()
                .stream()
                .map(PostgresField::getInternalName)
                .collect(Collectors.toList());

        PostgresQuerySpec querySpec = new PostgresQuerySpec(resultQuery);
        PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, dataset.getSource());
        // The result keeps the input's name, connector id, source items and state; only the entity
        // types and the source change.
        PostgresDataset result =
                new PostgresDataset.Builder()
                        .withName(dataset.getName())
                        .withConnectorId(dataset.getConnectorId())
                        .withEntityTypes(Collections.singletonList(resultEntityType))
                        .withSourceItems(dataset.getSourceItems())
                        .withState(dataset.getState())
                        .withSource(source)
                        .build();
        resultReceiver.update(result);
    }
}
