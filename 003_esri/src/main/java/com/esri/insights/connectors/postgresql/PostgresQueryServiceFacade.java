/*
 * Picks, on each call, which PostgreSQL reader serves a query. It looks at the spatial types of
 * the geometry fields being read and uses the native SDE reader only when a setting enables it and
 * those fields are SDE. Otherwise it uses PostgresQueryService. A new reader is created for every
 * call from the shared runner and connector, so no per-query state survives between calls.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryResult;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresConnector;
import com.esri.insights.connectors.postgresql.base.PostgresQueryServiceBase;
import com.esri.insights.connectors.postgresql.base.PostgresQueryServiceSDE;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class PostgresQueryServiceFacade implements QueryService<PostgresDataset> {
  private final PostgreSQLRunner sqlRunner;
  private final PostgresConnector connector;

  public PostgresQueryServiceFacade(final PostgreSQLRunner sqlRunner,
      final PostgresConnector connector) {
    this.sqlRunner = sqlRunner;
    this.connector = connector;
  }

  @Override
  public QueryResult query(PostgresDataset dataset,
      List<String> outFields,
      List<OrderBy> orderByFields,
      Integer resultOffset,
      Integer resultRecordCount,
      FeatureSetFormat format,
      CancellationService cancellationService) {
    // Builds the reader from the requested output fields and forwards every argument to it
    // unchanged.
    return getRealQueryService(dataset, outFields).query(dataset, outFields, orderByFields, resultOffset, resultRecordCount, format, cancellationService);
  }

  @Override
  public void queryStream(PostgresDataset dataset,
      List<String> outFields,
      FilterParams.Condition filter,
      Map<String, SpatialReference> fieldNameToOutSR,
      Consumer<Object[]> rowConsumer, GeometryFormat geometryFormat,
      @Nullable QueryService.MaxRecords maxRecords, @Nullable Limit limit, CancellationService cancellationService) {
    getRealQueryService(dataset, outFields).queryStream(dataset, outFields, filter, fieldNameToOutSR, rowConsumer, geometryFormat, maxRecords, limit, cancellationService);
  }

  @Override
  public long getNumberOfRecords(PostgresDataset dataset, EntityType<? extends Field> entityType, CancellationService cancellationService) {
    // Counting always uses PostgresQueryService, whatever spatial types the dataset holds.
    return new PostgresQueryService(sqlRunner, connector).getNumberOfRecords(dataset, entityType, cancellationService);
  }

  private PostgresQueryServiceBase<? extends AbstractQueryService.QueryFieldMeta> getRealQueryService(PostgresDataset dataset, List<String> outFields) {
    // An empty outFields list means every field of the dataset, so the reader is chosen from all
    // of its geometry columns.
    List<PostgresField> fields = outFields.isEmpty() ? dataset.getFields() : outFields.stream().map(dataset::getField).collect(Collectors.toList());
    // Reduces the distinct spatial types of the geometry fields with StreamUtils.onlyOne(). With
    // no geometry field the result is null, which selects PostgresQueryService.
    SpatialType spatialType = fields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).map(PostgresField::getSpatialType).distinct().reduce(StreamUtils.onlyOne()).orElse(null);
    final PostgresQueryServiceBase<? extends AbstractQueryService.QueryFieldMeta> realQueryService;
    // The setting is read on every call, so changing it affects the next query without rebuilding
    // the facade.
    if (SettingsProvider.getBoolean(SettingsProvider.Setting.USE_NATIVE_PG_SDE_READER) && spatialType == SpatialType.SDE) {
      realQueryService = new PostgresQueryServiceSDE(sqlRunner, connector);
    } else {
      realQueryService = new PostgresQueryService(sqlRunner, connector);
    }
    return realQueryService;
  }
}
