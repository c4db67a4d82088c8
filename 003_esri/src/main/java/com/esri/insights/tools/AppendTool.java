/*
 * Inserts one chunk of caller-supplied rows into an already created table and, after the last
 * chunk, publishes that table as a dataset. Each execute handles one chunk: geometry cells are
 * converted from JSON text while rows stream into the insert service. The isMoreChunks flag then
 * decides whether the receiver gets the finished dataset under datasetId or an Empty result
 * carrying the connector id.
 */
package com.esri.insights.tools;

import com.esri.core.geometry.GeometryEngine;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.Empty;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.google.common.collect.Iterators;

import java.util.List;

public class AppendTool<D extends Dataset<F>, F extends Field> implements Tool {
  private final InsertService<D> insertService;
  private final String datasetId;
  private final CreateTableResult createdTable;
  private final AppendParameters toolParams;

  public AppendTool(
      InsertService<D> insertService,
      String datasetId,
      CreateTableResult createdTable,
      AppendParameters appendParameters) {
    this.insertService = insertService;
    this.datasetId = datasetId;
    this.createdTable = createdTable;
    this.toolParams = appendParameters;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService) {

    // Exactly one entity type is required, because its field list supplies the column types for
    // every row.
    if (createdTable.getEntityTypes().size() != 1) {
      throw InsightsException.invalidParameters(
          "entityTypes", "Exactly one entity type is required.");
    }

    String resultName = createdTable.getName();
    String schema = createdTable.getSchema();
    String tableId = createdTable.getTable();
    EntityType<BaseField> entityType = (EntityType) createdTable.getEntityTypes().get(0);
    List<BaseField> fields = entityType.getFields();
    List<List<Object>> values = toolParams.getParams().getDataValues();


    // An empty chunk skips the insert but still reaches the final-chunk check, so a last chunk
    // with no rows still publishes the dataset.
    if (!toolParams.getParams().getDataValues().isEmpty()) {

      // Geometry values arrive as JSON and are converted to geometry objects
      insertService.insert(schema, tableId, entityType, QueryService.GeometryFormat.JAVA_GEOMETRY,
              Iterators.transform(values.iterator(), row -> {
                // Cells are matched to fields by position, so each row must list values in the
                // entity type's field order. Geometry cells are replaced in the row list itself;
                // null and non-geometry cells pass through unchanged.
                int i = 0;
                for (Object col : row) {
                  BaseField f = fields.get(i);
                  if (col != null) {
                    if (f.getType() == FieldType.GEOMETRY) {
                      row.set(i, GeometryEngine.jsonToGeometry((String) col).getGeometry());
                    }
                  }
                  i++;
                }
                return row;
              }), cancellationService
      );
    }

    // While more chunks are expected only a placeholder is sent; the dataset view is built once,
    // after the final chunk.
    if (!toolParams.getParams().isMoreChunks()) {
      D resultDataset = insertService.viewTableAsDataset(schema, tableId, entityType,
              toolParams.getParams().getDateFieldHandling(), resultName, cancellationService);
      resultReceiver.update(datasetId, resultDataset);
    } else {
      resultReceiver.update(new Empty(1, createdTable.getConnectorId()));
    }
  }
}
