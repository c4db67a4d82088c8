/*
 * Builds a SQL-backed dataset that aggregates another dataset, either as a whole or grouped by
 * fields. The constructor copies statistics, group-by fields and out fields from the parameters.
 * execute loads the input dataset, finds the entity type covering the used fields, and picks a
 * single- or multi-entity SQL helper. It then creates either statistics fields alone or group-by,
 * statistics and out fields. Finally it wraps the helper's query in a SourceSqlJDBC over the input
 * dataset's source.
 */
package com.esri.insights.connector.jdbc.tools;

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
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateForEntity;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateForMultiEntity;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateForSingleEntity;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateUtils;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.SourceSql;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AggregateTool implements Tool {

  private final AggregateParameters params;
  private final ResultProvider resultProvider;
  private final SQLDialect sqlDialect;
  private final Collection<Statistic> statistics;
  private final Collection<String> groupBy;
  private final Collection<String> outFields;

  public AggregateTool(AggregateParameters toolParameters, ResultProvider resultProvider, SQLDialect sqlDialect) {
    this.params = toolParameters;
    this.resultProvider = resultProvider;
    this.sqlDialect = sqlDialect;
    statistics = ListUtils.newList(toolParameters.getParams().getStatistics());
    groupBy = ListUtils.newList(toolParameters.getParams().getGroupBy());
    // Out fields that are also group-by fields are removed so they are not emitted twice. groupBy
    // must be set before this line because the filter reads it.
    outFields = ListUtils.newList(toolParameters.getParams().getOutFields().stream().filter(f -> !groupBy.contains(f)).collect(Collectors.toList()));
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    DatasetJDBC dataset = resultProvider.get(params.getParams().getDataset(), DatasetJDBC.class);
    // Collects group-by fields, then statistic fields, then out fields, skipping statistics
    // without a field and dropping repeats in first-seen order. For example, groupBy [a], a
    // statistic on a and out [b] give [a, b].
    List<FieldJDBC> usedFields = Stream.concat(Stream.concat(groupBy.stream(),
            statistics.stream().map(Statistic::getField)
                    .filter(Objects::nonNull)), outFields.stream())
            .distinct()
            .map(dataset::getField)
            .collect(Collectors.toList());
    // When no field is named at all, every dataset field is used to choose the source entity type.
    if (usedFields.isEmpty()) {
      usedFields = dataset.getFields();
    }
    EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    // Groups field statistics by the entity type of their field, leaving out spatial extent
    // statistics. The linked map and sets keep the first-seen order of entity types and
    // statistics. Only the multi-entity helper receives this map.
    Map<EntityType<FieldJDBC>, Set<Statistic>> statisticsPerEntity = statistics.stream()
            .filter(s -> s.getField() != null && s.getType() != StatisticType.SPATIAL_EXTENT)
            .collect(Collectors.groupingBy(s -> dataset.getEntityTypeForField(dataset.getField(s.getField())), LinkedHashMap::new, Collectors.toCollection(LinkedHashSet::new)));
    // The name service covers only group-by and out fields. Its field-to-internal-name mapping is
    // what both helpers receive.
    InternalFieldNameService<?> nameService = new InternalFieldNameServiceJDBC(ListUtils.merge(groupBy, outFields).stream().map(dataset::getField).collect(Collectors.toList()), sqlDialect);
    final AggregateForEntity helper;
    // A dataset with one entity type uses the single-entity helper. Any more need window
    // functions, which are checked before the multi-entity helper is built.
    if (dataset.getEntityTypes().size() == 1) {
      helper = new AggregateForSingleEntity(sqlDialect, dataset, statistics, nameService.fieldNameToInternalName());
    } else {
      sqlDialect.assertCapabilities(List.of(Capabilities.WINDOW_FUNCTIONS));
      helper = new AggregateForMultiEntity(sqlDialect, dataset, statistics, statisticsPerEntity, nameService.fieldNameToInternalName());
    }
    final EntityType<FieldJDBC> resultEntityType;
    final QuerySpecification resultQuery;
    // Without group-by, the result keys are the statistics' out field names. With group-by, the
    // entity type is derived from the source entity type, with the group-by names as keys.
    if (groupBy.isEmpty()) {
      List<FieldJDBC> fields = AggregateUtils.createStatisticsFields(dataset, statistics, nameService);
      resultEntityType = new EntityType<>(statistics.stream().map(Statistic::getOutField).collect(Collectors.toList()), fields);
      resultQuery = helper.getQueryWithoutGroupBy();
    } else {
      List<FieldJDBC> groupByFields = groupBy.stream().map(dataset::getField).collect(Collectors.toList());
      List<FieldJDBC> fields = createFieldsWithGroupBy(dataset, groupByFields, statistics, nameService);
      resultEntityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, ListUtils.newList(groupBy), fields);
      // Out fields are split: non-geometry names are passed as plain names, and geometry ones as
      // GeometryFieldJDBC objects.
      resultQuery = helper.getQueryWithGroupBy(groupBy, outFields.stream().filter(f -> dataset.getField(f).getType() != FieldType.GEOMETRY).collect(Collectors.toList()), optGeometryFields(dataset, outFields));
    }

    // The query columns follow the result entity's fields in order, by internal name.
    List<String> columns = resultEntityType.getFields().stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
    SourceSql<?> source = new SourceSqlJDBC(resultQuery, columns, dataset.getSource());
    // The result keeps the input dataset's name, connector id and state. Only the entity type and
    // source are replaced.
    DatasetJDBC result = new DatasetJDBC.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(resultEntityType))
            .withState(dataset.getState())
            .withSource(source)
            .build();
    resultReceiver.update(result);
  }

  /**
   * Orders the result fields as copies of the group-by fields, then statistics fields, then copies
   * of the distinct out fields, read from the instance rather than a parameter. Fields marked as
   * excluded from the query become simple fields, and the returned list is unmodifiable.
   */
  public List<FieldJDBC> createFieldsWithGroupBy(DatasetJDBC inputDataset, List<FieldJDBC> groupByFields, Collection<Statistic> statistics, InternalFieldNameService<?> nameService) {
    List<FieldJDBC> resultFields = groupByFields.stream().map(f -> new FieldJDBC.Builder<>(f).build()).collect(Collectors.toList());
    resultFields.addAll(AggregateUtils.createStatisticsFields(inputDataset, statistics, nameService));
    List<FieldJDBC> resultOutFields = outFields.stream().distinct().map(inputDataset::getField).map(f -> {
      if (f instanceof GeometryFieldJDBC) {
        return new GeometryFieldJDBC.Builder((GeometryFieldJDBC) f).build();
      } else {
        return new FieldJDBC.Builder<>(f).build();
      }
    }).collect(Collectors.toList());
    resultFields.addAll(resultOutFields);
    return resultFields.stream().map(f -> f.isExcludedFromQuery() ? f.toSimpleField() : f).collect(Collectors.toUnmodifiableList());
  }

  /**
   * Keeps only the names that resolve to geometry fields, in input order. Other names are dropped.
   */
  public static Collection<GeometryFieldJDBC> optGeometryFields(DatasetJDBC dataset, Collection<String> fieldNames) {
    return fieldNames.stream()
            .map(dataset::getField)
            .filter(GeometryFieldJDBC.class::isInstance)
            .map(GeometryFieldJDBC.class::cast)
            .collect(Collectors.toList());
  }

}
