/*
 * Builds a dataset that adds a geometry column, taken from a second dataset, to each record of the
 * source dataset by matching on join fields. execute imports both inputs, picks the query that
 * supplies geometry (matching existing points when normalize is set, else the whole geometry
 * dataset), clones the geometry and key fields into the source dataset, fills a bridge table
 * linking source keys to geometry keys, then composes two LEFT joins: bridge to geometry on the
 * append key, and source to that result on the source keys. Subclasses supply all SQL, table and
 * field construction; this class orders the steps and chooses columns and names.
 */
package com.esri.insights.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AppendGeometryParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.DatasetImporter;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Append Geometry adds a field of geometry type to the dataset, taken from the records which match the
 * records of the original (Left) dataset based on the specified join fields.
 *
 * If normalize option is ON, the append query matches existing points, otherwise the whole geometry dataset is queried.
 *
 * 1. CatalogTable is created which represents a bridge between the original dataset and additional records with geometry.
 *
 * 2. Original dataset is tied to the bridge table with LEFT join on matching key fields.
 *
 * 3. Additional records (with geometry) selection, represented with the SQL SELECT statement.
 *
 * 4. Final SQL is generated to query the resultant table. Where there is no match for the source entity, result would
 * be NULL. Geometry field of the appended dataset is renamed as the added geometry.
 *
 */

public abstract class AppendGeometryToolBase<F extends AbstractField, D extends Dataset<F>,
    S extends SpatialReference, R extends SQLRunner, Q extends QuerySpec> implements Tool {
  protected final Dataset<? extends Field> inDataset;
  protected final Dataset<? extends Field> inGeometryDataset;
  private final DatasetImporter<F, D, S, R, Q> datasetImporter;
  protected final AppendGeometryParameters.Params params;
  /**
   * Assigned by importDatasetsIfNotOwned at the start of execute; every helper that reads
   * sourceDataset or geometryDataset relies on that import having already happened.
   */
  protected D sourceDataset;
  protected D geometryDataset;


  public AppendGeometryToolBase(
      Dataset<? extends Field> dataset,
      Dataset<? extends Field> geometryDataset,
      AppendGeometryParameters parameters,
      DatasetImporter<F, D, S, R, Q> datasetImporter) {
    this.inDataset = dataset;
    this.inGeometryDataset = geometryDataset;
    this.params = parameters.getParams();
    this.datasetImporter = datasetImporter;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService) {
    // Must run first, since every later step reads sourceDataset and geometryDataset.
    importDatasetsIfNotOwned(resultReceiver, toolServices, cancellationService);

    Q appendQuery;

    // With normalize on, the subclass builds a query limited to geometries that match existing
    // points; otherwise the whole geometry dataset is queried.
    if (params.isNormalize()) {
      appendQuery = getQueryWithMatchingExistingPoints(sourceDataset, geometryDataset, resultReceiver, cancellationService);
    } else {
      appendQuery = getDatasetQuery(this.geometryDataset);
    }

    // The geometry field is cloned into the source dataset under its own name, so the appended
    // column keeps the original geometry column name.
    F appendGeometry = this.geometryDataset.getField(params.getGeometryField());
    F newShape = cloneFieldWithName(this.sourceDataset, appendGeometry, appendGeometry.getName());
    F appendKeyField = getAppendKeyField();
    // The bridge key takes the geometry name plus a suffix, e.g. a geometry field named Shape
    // gives a key field named Shape_id.
    F newKey =
        cloneFieldWithName(this.sourceDataset, appendKeyField, newShape.getName() + "_id");
    // The bridge table has to be filled before the result query and joins are built, since both
    // refer to it.
    CatalogTable bridgeTable =
        createBridgeTable(resultReceiver, newKey, appendQuery, cancellationService);
    Q sourceQuery = getDatasetQuery(this.sourceDataset);
    Q resultSql =
        generateResultSql(bridgeTable, newKey, newShape, sourceQuery, appendQuery);
    SourceJoin<Q> sourceJoin =
        getSourceJoin(
            this.sourceDataset,
            this.geometryDataset,
            bridgeTable,
            appendQuery,
            appendGeometry,
            newKey,
            newShape,
            resultSql);
    // Built from the result query, the new key and geometry fields, and the two-level join, then
    // passed to the receiver.
    D result =
        createResultDataset(
            resultSql, newKey, newShape, sourceDataset, sourceJoin, cancellationService);

    resultReceiver.update(result);
  }

  protected void importDatasetsIfNotOwned(ResultReceiver resultReceiver, ToolServices toolServices,
            CancellationService cancellationService) {
    sourceDataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    geometryDataset = datasetImporter.importIfNotOwned(inGeometryDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
  }


  private CatalogTable createBridgeTable(
          ResultReceiver resultReceiver,
          F newKeyField,
          Q appendQuery,
          CancellationService cancellationService) {
    // The reference is added to the receiver before the subclass fills the table.
    CatalogTable bridgeTable = generateCatalogTable("append_bridge_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, bridgeTable.getName()));

    // Join field names are resolved here against the source dataset and in getAppendKeyField
    // against the geometry dataset, so each name has to exist in both.
    List<F> sourceJoinFields =
        params.getJoinFields().stream()
            .map(this.sourceDataset::getField)
            .collect(Collectors.toList());
    Q sourceQuery =
        getDatasetQueryForFields(this.sourceDataset, sourceJoinFields);

    createBridgeTable(bridgeTable, newKeyField, sourceQuery, appendQuery, resultReceiver, cancellationService);
    return bridgeTable;
  }

  protected abstract void createBridgeTable(CatalogTable tableName, F newKeyField, Q sourceQuery, Q appendQuery, ResultReceiver resultReceiver, CancellationService cancellationService);

  /**
   * Recomputes the entity type from the join fields on every call; execute calls it once and
   * getSourceJoin twice more.
   */
  protected F getAppendKeyField() {
    List<F> appendJoinFields =
        params.getJoinFields().stream()
            .map(this.geometryDataset::getField)
            .collect(Collectors.toList());

    EntityType<F> appendEntityType =
        this.geometryDataset.getEntityTypeForFields(appendJoinFields);

    // The entity type is expected to have exactly one key field
    String appendKeyFieldName =
        appendEntityType.getKeyFieldNames().stream().collect(StreamUtils.exactlyOne());
    return this.geometryDataset.getField(appendKeyFieldName);
  }

  /**
   * Unlike the append side, the source entity type may have several key fields; all are returned
   * in the entity type's key-name order and later become join columns.
   */
  protected List<F> getSourceKeyFields() {
    List<F> sourceJoinFields =
        params.getJoinFields().stream()
            .map(this.sourceDataset::getField)
            .collect(Collectors.toList());

    EntityType<F> sourceEntityType =
        this.sourceDataset.getEntityTypeForFields(sourceJoinFields);

    return sourceEntityType.getKeyFieldNames().stream()
        .map(this.sourceDataset::getField)
        .collect(Collectors.toList());
  }

  protected abstract Q getDatasetQuery(D dataset);

  protected abstract Q getDatasetQueryForFields(D dataset, List<F> joinFields);

  protected abstract Q generateResultSql(CatalogTable bridgeTable, F newKeyField,
                                         F newShapeField, Q sourceDatasetQuery,
                                         Q appendQuery);

  protected abstract D createResultDataset(Q sourceSql, F bridgeKeyField,
                                           F appendGeometryField, D sourceDataset,
                                           SourceJoin<Q> sourceSqlJoin,
                                           CancellationService cancellationService);

  protected abstract Q getQueryWithMatchingExistingPoints(D sourceDataset, D geometryDataset, ResultReceiver resultReceiver,
                                                          CancellationService cancellationService);

  protected abstract F cloneFieldWithName(D sourceDataset, F field, String name);

  protected abstract String getValidFieldName(String proposedColumn, Set<String> existingColumns);

  protected abstract SourceDatabase<Q> buildSourceTable(CatalogTable table, List<String> tableColumns);

  protected abstract SourceJoin<Q> buildSourceJoin(
      Q sql,
      SourceDatabase<Q> matchedLines,
      SourceDatabase<Q> matchedPolygons,
      JoinParameters.JoinType left,
      List<JoinParameters.JoinCondition> bridgeJoinConditions,
      Map<String, String> rename);

  protected abstract SourceDatabase<Q> buildSourceSql(Source source, List<String> appendColumns, Q appendQuery);

  protected abstract CatalogTable generateCatalogTable(String prefix);

  /**
   * Internal names are used wherever columns are named in a query; a field that is not an
   * InternalField falls back to its plain name.
   */
  private String getInternalName(F field) {
    return field instanceof InternalField
        ? ((InternalField) field).getInternalName()
        : field.getName();
  }

  private SourceJoin<Q> getSourceJoin(
      D sourceDataset,
      D appendDataset,
      CatalogTable bridgeTable,
      Q appendQuery,
      F appendGeometry,
      F newKeyField,
      F newShapeField,
      Q querySpec) {

    // The source keys are both stored in the bridge table and used to join it back to the source.
    List<F> sourceKeys = getSourceKeyFields();

    // Select the appended keyField and keyFields from the datasetTable
    List<String> bridgeColumns = new ArrayList<>();
    // The new key comes first, then the source keys, e.g. Shape_id followed by a source key such
    // as zip.
    bridgeColumns.add(getInternalName(newKeyField));
    bridgeColumns.addAll(sourceKeys.stream().map(this::getInternalName).collect(Collectors.toList()));
    SourceDatabase<Q> bridgeSource = buildSourceTable(bridgeTable, bridgeColumns);

    // Select the append key field and the geometry from the append dataset
    List<String> appendColumns = new ArrayList<>();
    appendColumns.add(getInternalName(getAppendKeyField()));
    appendColumns.add(getInternalName(appendGeometry));
    // The append side selects only the append key and the geometry from the append query over the
    // geometry dataset's source.
    SourceDatabase<Q> appendSource = buildSourceSql(
        appendDataset.getSource(),
        appendColumns,
        appendQuery);

    // Rename the geometry column
    Map<String, String> rename = new HashMap<>();
    // The geometry column leaves the inner join under the new shape field's internal name.
    rename.put(getInternalName(appendGeometry), getInternalName(newShapeField));

    // Join the bridge table with the append query on the appendKeyField
    List<JoinParameters.JoinCondition> bridgeJoinConditions =
        Collections.singletonList(new JoinParameters.JoinCondition(
            getInternalName(newKeyField),
            getInternalName(getAppendKeyField()),
            JoinParameters.JoinOperator.EQUALS));
    // The inner join gets no query spec; only the outer join receives the result query.
    SourceDatabase<Q> bridgeJoinSource = buildSourceJoin(
        null,
        bridgeSource,
        appendSource,
        JoinParameters.JoinType.LEFT,
        bridgeJoinConditions,
        rename);

    // Select the entire source dataset, the bridge field, and the new geometry
    Set<String> datasetColumns = sourceDataset.getFields().stream().map(this::getInternalName).collect(Collectors.toSet());
    List<String> finalColumns = new ArrayList<>(datasetColumns);
    finalColumns.add(getInternalName(newKeyField));
    finalColumns.add(getInternalName(newShapeField));

    // Rename the source key fields so they don't clash with the dataset columns
    Map<String, String> renameFinal = sourceKeys.stream().collect(Collectors.toMap(this::getInternalName, (f) -> this.getValidFieldName(this.getInternalName(f), datasetColumns)));

    // Each source key joins to the same-named column of the bridge join, because the bridge stored
    // the source keys under their original internal names.
    List<JoinParameters.JoinCondition> joinConditions = sourceKeys.stream()
            .map(this::getInternalName)
            .map(col ->
                    new JoinParameters.JoinCondition(col, col, JoinParameters.JoinOperator.EQUALS))
            .collect(Collectors.toList());
    // The cast requires the imported source dataset's source to be a SourceDatabase for this query
    // type.
    return buildSourceJoin(
        querySpec,
        (SourceDatabase<Q>) sourceDataset.getSource(),
        bridgeJoinSource,
        JoinParameters.JoinType.LEFT,
        joinConditions,
        renameFinal);
  }
}
