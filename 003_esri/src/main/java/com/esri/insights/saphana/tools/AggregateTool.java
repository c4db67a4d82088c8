/*
 * Builds a SAP HANA SQL query that aggregates a dataset, plus the single entity type that
 * describes the result, and passes both on as a new dataset. The execute method first imports the
 * input into HANA. It then splits the statistics into two kinds: those bound to a field, grouped
 * by the entity type that owns that field, and field-less COUNT statistics. From there it takes
 * one of two paths. Without group-by fields, it builds one aggregate subquery per entity type and
 * cross-joins them. With group-by fields, it builds one grouped subquery per entity type, FULL
 * JOINs them on the group keys and COALESCEs the keys. Rows are deduplicated by entity key with
 * ROW_NUMBER only when the dataset has more than one entity type.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.tools.toolutils.AggregateUtils;
import com.esri.insights.saphana.tools.toolutils.GroupByFieldSquasher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AggregateTool implements Tool {
  /**
   * Request parameters; the constructor reads statistics, group-by names and output field names
   * from them.
   */
  private final AggregateParameters aggregateParameters;
  private final Dataset<? extends Field> dataset;
  private final DatasetImporterHana hanaDatasetImporter;
  /**
   * Every requested statistic, including field-less COUNTs and statistics whose type matches
   * neither path in execute.
   */
  private final Collection<Statistic> statistics;
  /**
   * Field names to group by; an empty collection selects the no-group-by path in execute.
   */
  private final Collection<String> groupBy;
  /**
   * Extra output field names, excluding any that are also group-by fields, so no column is
   * selected twice.
   */
  private final Collection<String> outFields;

  public AggregateTool(AggregateParameters parameters, Dataset<? extends Field> inDataset,
      DatasetImporterHana hanaDatasetImporter) {
    this.aggregateParameters = parameters;
    this.dataset = inDataset;
    this.hanaDatasetImporter = hanaDatasetImporter;
    this.statistics = ListUtils.newList(aggregateParameters.getParams().getStatistics());
    this.groupBy = ListUtils.newList(aggregateParameters.getParams().getGroupBy());
    // Filters against groupBy, so groupBy must be assigned before this line.
    outFields = ListUtils.newList(aggregateParameters
        .getParams().getOutFields().stream().filter(f -> !groupBy.contains(f)).collect(Collectors.toList()));
  }

  /**
   * Each entity type gets one subquery aliased t1, t2, and so on. A final subquery for field-less
   * COUNTs takes the next number. All of them are listed comma-separated in FROM, which
   * cross-joins them side by side.
   */
  private HanaQuery createQueryWithoutGroupBy(HanaDataset inputDataset, Map<EntityType<HanaField>, Set<Statistic>> statisticsPerEntity,
      List<Statistic> starStatistics, Function<String, String> nameToInternalName) {

    List<String> statFieldSubQuery = new ArrayList<>();
    int counter = 1;
    // Joins one "<quoted date column> != ''" test per date-typed statistic field with AND. Reading
    // the instance field covers all statistics, not only those of the current entity. With no date
    // fields the string is empty, so each length() > 1 check below adds no filter.
    String datefieldNotnull = statistics.stream()
        .filter(f -> f.getField() != null && inputDataset.getField(f.getField()).getType().isDateType())
        .map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getField(f.getField()).getInternalName()) + " != ''")
        .collect(Collectors.joining(" AND "));

    for (Entry<EntityType<HanaField>, Set<Statistic>> entry : statisticsPerEntity.entrySet() ) {
      String statSubQuery;
      // With several entity types, rows repeat per entity, so only the first row per key
      // combination (row_num = 1) is kept before aggregating.
      if (inputDataset.getEntityTypes().size() > 1) {
        statSubQuery = StringTemplate.format(
            "SELECT *  FROM (  SELECT *,    ROW_NUMBER() OVER(PARTITION BY ${keyFields}  "
                + "ORDER BY ${keyFields}) AS row_num   FROM (${sourceQuery})  ) x "
                + "WHERE row_num = 1 ${dateField_notnull}")
            .put("keyFields", entry.getKey()
                .getKeyFieldNames().stream().map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                .collect(Collectors.joining(",")))
            .put("dateField_notnull", datefieldNotnull.length() > 1 ? " AND " + datefieldNotnull : "")
            .put("sourceQuery", inputDataset.getQuery().getTableSource())
            .build();
      }
      else {
        statSubQuery = StringTemplate.format("SELECT * FROM (${sourceQuery}) ${dateField_notnull}")
            .put("dateField_notnull", datefieldNotnull.length() > 1 ? " WHERE " + datefieldNotnull : "")
            .put("sourceQuery", inputDataset.getQuery().getTableSource())
            .build();
      }
      // The deduplicated (or plain) subquery is handed to AggregateUtils, which renders the
      // SELECT-list SQL for this entity's statistics.
      String statFields = AggregateUtils.createStatisticsSql(inputDataset, entry.getValue(), HanaQuery.newInstance(statSubQuery),
          nameToInternalName);

      String statsQuery;

      if (inputDataset.getEntityTypes().size() > 1) {
        // A row passes if any one of its key fields is non-null, since the parts are joined with
        // OR.
        String whereKeysNotNull = " WHERE "
            + entry.getKey().getKeyFields(inputDataset.getFields()).stream()
            .map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL")
            .collect(Collectors.joining(" OR "));

        statsQuery = StringTemplate.format(
            "(SELECT DISTINCT ${statsField} FROM (SELECT *, "
                + "ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields})"
                + " AS row_num FROM (${sourceQuery}) t${whereKeysNotNull}) q"
                + " WHERE row_num = 1 ${dateField_notnull}) t${counter}")
            .put("counter", counter)
            .put("statsField", statFields)
            .put("keyFields", entry.getKey().getKeyFieldNames().stream()
                .map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                .collect(Collectors.joining(",")))
            .put("dateField_notnull", datefieldNotnull.length() > 1 ? " AND " + datefieldNotnull : "")
            .put("sourceQuery", inputDataset.getQuery().getTableSource())
            .put("whereKeysNotNull", whereKeysNotNull)
            .build();
      }
      else {
        statsQuery = StringTemplate.format(
            "(SELECT ${distinct} ${statsField} FROM (${sourceQuery}) q ${dateField_notnull}) t${counter}")
            .put("counter", counter)
            .put("statsField", statFields)
            .put("dateField_notnull", datefieldNotnull.length() > 1 ? " WHERE " + datefieldNotnull : "")
            .put("sourceQuery", inputDataset.getQuery().getTableSource())
            .put("distinct", isDistinctNeed(starStatistics, entry.getValue()) ? " DISTINCT " : "")
            .build();
      }
      statFieldSubQuery.add(statsQuery);
      counter++;
    }

    if (!starStatistics.isEmpty()) {//if statistic type is count .
      // Field-less COUNTs run on the undeduplicated source, so they count every source row.
      String countFields = AggregateUtils.createStatisticsSql(inputDataset, starStatistics, inputDataset.getQuery(),
          nameToInternalName);
      // counter was already incremented after the last loop pass, so this alias never clashes.
      // With two entity types it is t3.
      String countQuery = StringTemplate.format("(SELECT ${countFields} FROM (${sourceQuery}) q) t${counter}")
          .put("counter", counter)
          .put("countFields", countFields)
          .put("sourceQuery", inputDataset.getQuery().getTableSource())
          .build();
      statFieldSubQuery.add(countQuery);
    }
    // Keeps the input query's WITH clauses so the source SQL still resolves.
    return new HanaQuery(StringTemplate.format("SELECT * FROM ${statFieldSql}")
        .put("statFieldSql", String.join(", ", statFieldSubQuery))
        .build(), inputDataset.getQuery().getWiths());
  }

  /**
   * Returns the grouped query. When optGeometryField is non-null, result rows whose geometry is
   * null are dropped.
   */
  private static HanaQuery createQueryWithGroupBy(HanaDataset inputDataset, Collection<String> groupBy,
      Collection<String> outFields, Map<EntityType<HanaField>, Set<Statistic>> statisticsPerEntity,
      List<Statistic> starStatistics, @Nullable HanaField optGeometryField, Function<String, String> nameToInternalName) {
    List<HanaField> groupByFields = groupBy.stream().map(inputDataset::getField).collect(Collectors.toList());
    // The squasher supplies both the group-by SELECT list and the GROUP BY clause, so the two
    // always name the same columns.
    GroupByFieldSquasher squasher = new GroupByFieldSquasher(groupByFields);
    String baseQuery;
    if (statisticsPerEntity.isEmpty() && starStatistics.isEmpty()) {
      // Runs only when there are no field-bound and no COUNT statistics. Null statistics are
      // passed along with outFields, and when the util returns an empty string nothing follows the
      // group-by columns.
      String statsFields = AggregateUtils.createStatisticsSql(inputDataset, null, "t", groupBy, outFields, inputDataset.getQuery(),
          nameToInternalName);
      baseQuery = new StringTemplate("SELECT ${groupByFields}${statsFields} FROM (${baseQuery}) t "
          + "GROUP BY ${groupByClause}")
          .put("groupByFields", squasher.getSelectListSql())
          .put("statsFields", StringUtils.isEmpty(statsFields) ? "" : String.join("","," , statsFields))
          .put("baseQuery", inputDataset.getQuery().getTableSource())
          .put("groupByClause", squasher.getGroupByClauseSql())
          .build();
    }
    else {
      // Filled by createStatsFieldQuery with alias → internal output column names, in the same
      // insertion order as the returned alias → subquery map.
      Map<String, List<String>> tempResultSetFieldsMap = new LinkedHashMap<>();
      Map<String, String> statFieldSubQuery = createStatsFieldQuery(inputDataset, groupBy, outFields, statisticsPerEntity, starStatistics,
          squasher, tempResultSetFieldsMap, nameToInternalName);
      // Safe to take the first entry here: this branch runs only when at least one subquery was
      // created, so the map is non-empty. That first alias (t1) becomes the left table of every
      // join.
      String left = tempResultSetFieldsMap.entrySet().iterator().next().getKey();

      // Qualifies each output column with its subquery alias. For example, t1 → [SUM_A] and t2 →
      // [CNT] give t1.<SUM_A>,t2.<CNT>, where <x> is the quoted name.
      String statsFields = tempResultSetFieldsMap.keySet().stream()
          .map(key -> tempResultSetFieldsMap.get(key).stream().map(f -> key + "." + IdentifierEnquoterHANA.ENQUOTER.enquote(f))
              .collect(Collectors.joining(",")))
          .collect(Collectors.joining(","));

      // Output fields are read only from the left subquery.
      String otherFields = outFields.stream()
          .map(f -> left + "." + IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getInteralFieldName(f)))
          .collect(Collectors.joining(","));

      baseQuery = new StringTemplate("SELECT * FROM (SELECT ${groupByFields}${statsFields}${outFields} FROM ${leftTable}"
          + "${joinExpression} ) p")
          .put("groupByFields",
              groupByFields.stream()
                  .map(f -> getGroupByFields(tempResultSetFieldsMap.keySet(), f)).collect(Collectors.joining(",")))
          .put("statsFields", !statsFields.isEmpty() ? "," + statsFields : "")
          .put("outFields", !outFields.isEmpty() ? "," + otherFields : "")
          .put("leftTable", statFieldSubQuery.get(left))
          .put("joinExpression", statFieldSubQuery.keySet().stream().filter(key -> !key.equals(left))
              .map(key -> " FULL JOIN " + statFieldSubQuery.get(key) + " ON "
                  + createJoinExpression(groupBy.stream().map(inputDataset::getField).collect(Collectors.toList()), left, key)
              ).collect(Collectors.joining()))
          .build();
    }
    if (optGeometryField != null) {
      baseQuery = new StringTemplate(
          "SELECT * FROM (${baseQuery}) t WHERE ${geometryField} IS NOT NULL")
          .put("baseQuery", baseQuery)
          .put("geometryField", IdentifierEnquoterHANA.ENQUOTER.enquote(optGeometryField.getInternalName()))
          .build();
    }
    return new HanaQuery(baseQuery, inputDataset.getQuery().getWiths());
  }

  /**
   * Builds one grouped subquery per entity type, plus one for field-less COUNTs, keyed t1, t2, and
   * so on. It records each alias's output columns in tempTableFieldsMap. Both maps receive the
   * same keys in the same order.
   */
  private static Map<String, String> createStatsFieldQuery(HanaDataset inputDataset, Collection<String> groupBy,
      Collection<String> outFields, Map<EntityType<HanaField>, Set<Statistic>> statisticsPerEntity, List<Statistic> starStatistics,
      GroupByFieldSquasher squasher, Map<String, List<String>> tempTableFieldsMap, Function<String, String> nameToInternalName) {
    Map<String, String> statFieldSubQuery = new LinkedHashMap<>();
    int counter = 1;
    for (Entry<EntityType<HanaField>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
      String statsField = AggregateUtils.createStatisticsSql(inputDataset, entry.getValue(), "p", groupBy, outFields,
          inputDataset.getQuery(), nameToInternalName);
      String statsQuery;
      // Like the no-group-by path, this keeps one row per entity key before grouping. The group-by
      // columns are added to ORDER BY.
      if (inputDataset.getEntityTypes().size() > 1) {
        statsQuery = StringTemplate.format(
            "(SELECT ${groupByFields}${statsField} FROM (SELECT *, ROW_NUMBER() "
                + "OVER(PARTITION BY ${keyFields} "
                + "ORDER BY ${keyFields},${groupBy}) AS row_num FROM"
                + " (${sourceQuery}) t WHERE ${keysNotNull}) p WHERE row_num = 1 GROUP BY ${groupBy})"
                + " t${counter}")
            .put("counter", counter)
            .put("groupByFields", squasher.getSelectListSql())
            .put("statsField", "," + statsField)
            .put("keyFields", entry.getKey().getKeyFieldNames().stream()
                .map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()))
                .collect(Collectors.joining(",")))
            .put("sourceQuery", inputDataset.getQuery().getTableSource())
            .put("keysNotNull", entry.getKey().getKeyFieldNames().stream()
                .map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(inputDataset.getField(f).getInternalName()) + " IS NOT NULL ")
                .collect(Collectors.joining(" OR ")))
            .put("groupBy", squasher.getGroupByClauseSql())
            .build();
      }
      else {
        statsQuery = StringTemplate.format("(SELECT ${groupByFields}${statsField} FROM "
            + "(${sourceQuery}) p GROUP BY ${groupBy}) t${counter}")
            .put("counter", counter)
            .put("groupByFields", squasher.getSelectListSql())
            .put("statsField", "," + statsField)
            .put("sourceQuery", inputDataset.getQuery().getTableSource())
            .put("groupBy", squasher.getGroupByClauseSql())
            .build();
      }
      // The alias key must equal the t<counter> alias written inside statsQuery, because the
      // caller qualifies columns and join conditions with it.
      statFieldSubQuery.put("t" + counter, statsQuery);
      // Output names go through nameToInternalName, so they match the column names AggregateUtils
      // selects.
      List<String> statsOutfields = entry.getValue().stream()
          .map(stat -> nameToInternalName.apply(stat.getOutField())).collect(Collectors.toList());
      tempTableFieldsMap.put("t" + counter, statsOutfields);
      counter++;
    }

    if (!starStatistics.isEmpty()) {  //If statistic type is count.
      String countFields = AggregateUtils.createStatisticsSql(inputDataset, starStatistics, "p", groupBy, outFields,
          inputDataset.getQuery(), nameToInternalName);
      List<String> countOutFields = starStatistics.stream()
          .map(stat -> nameToInternalName.apply(stat.getOutField())).collect(Collectors.toList());
      // The COUNT subquery groups the undeduplicated source rows.
      String subQuery = StringTemplate.format(
          "(SELECT ${groupByFields}${countFields} FROM (SELECT * FROM (${sourceQuery}) t) p GROUP BY ${groupBy}) t${counter}")
          .put("counter", counter)
          .put("groupByFields", squasher.getSelectListSql())
          .put("countFields", ", " + countFields)
          .put("sourceQuery", inputDataset.getQuery().getTableSource())
          .put("groupBy", squasher.getGroupByClauseSql())
          .build();
      statFieldSubQuery.put("t" + counter, subQuery);
      tempTableFieldsMap.put("t" + counter, countOutFields);
    }
    return statFieldSubQuery;
  }

  /**
   * For aliases {t1,t2} and a field with quoted internal name <G>, returns COALESCE(t1.<G>,t2.<G>,
   * NULL) AS <G>.
   */
  private static String getGroupByFields(Set<String> subQueryAlias, HanaField field) {
    String groupFields = subQueryAlias.stream().map(f->new StringTemplate("${fieldAlias}")
        .put("fieldAlias", f+"."+ IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName()))
        .build()).collect(Collectors.joining(","));
    return new StringTemplate("COALESCE(${groupFields}, NULL) AS ${field}")
        .put("groupFields", groupFields)
        .put("field", IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName()))
        .build();
  }

  private static String createJoinExpression(List<HanaField> groupBy, String left, String right) {
    // Format arguments are the quoted field (1), left (2) and right (3). For left t1, right t2 and
    // fields A and B this gives t1.<A> = t2.<A> AND t1.<B> = t2.<B>.
    return groupBy.stream().map(field -> String.format("%2$s.%1$s = %3$s.%1$s", IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName()),
        left, right)).collect(Collectors.joining(" AND "));
  }

  private static List<HanaField> createFieldsWithoutGroupBy(HanaDataset inDataset,
      Collection<Statistic> statistics, HanaInternalFieldNameService hanaInternalFieldNameService) {
    // Result fields are only the statistic output fields produced by AggregateUtils.
    return AggregateUtils.createStatisticsFields(inDataset, statistics, hanaInternalFieldNameService).collect(Collectors.toList());
  }

  private static List<HanaField> createFieldsWithGroupBy(
      HanaDataset inDataset, Collection<String> groupBy, Collection<Statistic> statistics,
      Collection<String> outFields, HanaInternalFieldNameService hanaInternalFieldNameService) {
    // Field order is group-by fields, then output fields, then statistic fields. Group-by and
    // output fields are rebuilt from the input fields with HanaField.Builder.
    return Stream.concat(
        Stream.concat(
            groupBy.stream().map(f -> {
              HanaField groupByField = inDataset.getField(f);
              return new HanaField.Builder(groupByField).build();
            }),
            outFields.stream().map(f -> {
              HanaField outField = inDataset.getField(f);
              return new HanaField.Builder(outField).build();
            })
        ),
        AggregateUtils.createStatisticsFields(inDataset, statistics, hanaInternalFieldNameService)).collect(Collectors.toList());
  }

  private static HanaField optGeometryField(HanaDataset inDataset, Collection<String> outFields) {
    // Returns the first output field of GEOMETRY type, or null when there is none.
    return outFields.stream().map(inDataset::getField).filter(f -> f.getType() == FieldType.GEOMETRY).findFirst().orElse(null);
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // From here on every lookup uses the HANA-side dataset, not the raw input.
    HanaDataset inDataset =
        hanaDatasetImporter.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    // Collects each distinct field the request touches. If none are touched, all input fields are
    // used, so entity type resolution always has fields to work with.
    List<HanaField> usedFields = Stream.concat(
        Stream.concat(groupBy.stream(),
            statistics.stream().map(Statistic::getField).filter(Objects::nonNull)),
        outFields.stream())
        .distinct()
        .map(inDataset::getField)
        .collect(Collectors.toList());

    if (usedFields.isEmpty()) {
      usedFields = inDataset.getFields();
    }
    // Used only on the group-by path, as the base for the result entity type.
    EntityType<HanaField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);
    // The name service is built from group-by and output fields; it maps statistic output names to
    // internal column names.
    HanaInternalFieldNameService hanaInternalFieldNameService =
        new HanaInternalFieldNameService(ListUtils.merge(groupBy, outFields).stream().map(inDataset::getField).collect(Collectors.toList()));
    // Statistics without a field are left out here; only field-less COUNTs are picked up again
    // below. Sets collapse statistics that are equal under equals().
    Map<EntityType<HanaField>, Set<Statistic>> statisticsPerEntity =
        statistics.stream().filter(s -> s.getField() != null)
            .collect(
                Collectors.groupingBy(s -> inDataset.getEntityTypeForField(inDataset.getField(s.getField())),
                    Collectors.toSet()));
    List<Statistic> starStatistics = statistics.stream()
        .filter(statistic -> statistic.getField() == null && statistic.getType() == StatisticType.COUNT)
        .collect(Collectors.toList());

    EntityType<HanaField> resultEntityType;
    HanaQuery resultQuery;
    if (groupBy.isEmpty()) {
      List<HanaField> fields = createFieldsWithoutGroupBy(inDataset, statistics, hanaInternalFieldNameService);
      // Without grouping, the entity type is built from the statistics' output names and fields.
      resultEntityType = new EntityType<>(statistics.stream().map(Statistic::getOutField).collect(Collectors.toList()), fields);
      resultQuery = createQueryWithoutGroupBy(inDataset, statisticsPerEntity, starStatistics, hanaInternalFieldNameService.fieldNameToInternalName());
    }
    else {
      List<HanaField> fields = createFieldsWithGroupBy(inDataset, groupBy, statistics, outFields, hanaInternalFieldNameService);
      // With grouping, the result entity type derives from the source entity type, with the
      // group-by names passed in.
      resultEntityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, ListUtils.newList(groupBy), fields);
      resultQuery = createQueryWithGroupBy(inDataset, groupBy, outFields, statisticsPerEntity,
          starStatistics, optGeometryField(inDataset, outFields), hanaInternalFieldNameService.fieldNameToInternalName());
    }
    // Column names come from the result entity type's fields in their order, so they track that
    // type rather than the SQL text.
    List<String> columns = resultEntityType.getFields().stream().map(f -> f.getInternalName())
        .collect(Collectors.toList());

    HanaSourceSql source = new HanaSourceSql(resultQuery, columns, inDataset.getSource());

    // The result keeps the input's name, connector id and state, and carries exactly one entity
    // type.
    HanaDataset result =
        new HanaDataset.Builder()
            .withName(inDataset.getName())
            .withConnectorId(inDataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(resultEntityType))
            .withState(inDataset.getState())
            .withSource(source)
            .build();
    // Delivers the finished dataset to the receiver; execute returns nothing.
    resultReceiver.update(result);
  }

  private static boolean isDistinctNeed(List<Statistic> starStatistics, Collection<Statistic> statistics) {
    //If the select contains only percentile statistics and no count, DISTINCT is added.
    boolean addDistinct = false;
    // Counts the statistics that are not PERCENTILE. For {PERCENTILE, PERCENTILE} with no COUNT
    // this gives 0, so DISTINCT is added. For {PERCENTILE, SUM} it gives 1, so it is not. An empty
    // set also gives false.
    int nonPerct = statistics.stream().filter(f -> !f.getType().equals(StatisticType.PERCENTILE)).collect(Collectors.toList()).size();
    if (nonPerct == 0 && !statistics.isEmpty() && starStatistics.isEmpty()) {
      addDistinct = true;
    }
    return addDistinct;
  }
}
