/*
 * Buffers the geometries of one field by a fixed distance inside HANA and publishes the buffered
 * polygons as a new dataset. isSupported reports whether a target SRID exists for the field's
 * spatial reference, with -1 meaning none. execute imports the input if needed. When the field's
 * SRID differs from the target, it copies the geometries into a temporary transformed table. It
 * then fills a new table with key columns plus buffered shapes and deletes the temporary table.
 * updateBufferDataset joins the buffer table back to the source rows on the key fields, computes
 * the output shape's extent and sends the dataset to the receiver.
 */
package com.esri.insights.saphana.tools;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.DBUtils;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BufferTool implements Tool {

  private final BufferParameters.Params bufferParameters;
  private final Dataset<? extends Field> dataset;
  private final DatasetImporterHana hanaDatasetImporter;
  private final HanaSQLRunner hanaRunner;
  private final HanaExtentService hanaExtentService;
  private final HanaSpatialReferenceService hanaSpatialReferenceService;

  public BufferTool(Dataset<? extends Field> dataset,
    BufferParameters toolParameters,
    HanaSQLRunner hanaRunner,
    HanaExtentService hanaExtentService,
    DatasetImporterHana hanaDatasetImporter,
    HanaSpatialReferenceService hanaSpatialReferenceService) {

    this.bufferParameters = toolParameters.getParams();
    this.dataset = dataset;
    this.hanaRunner = hanaRunner;
    this.hanaExtentService = hanaExtentService;
    this.hanaDatasetImporter = hanaDatasetImporter;
    this.hanaSpatialReferenceService = hanaSpatialReferenceService;
  }

  /**
   * The field is cast to GeometryField, so a non-geometry field name ends in a ClassCastException
   * rather than false.
   */
  public boolean isSupported() {
    final String bufferGeoFieldName = bufferParameters.getGeometryField();
    final Field bufferGeoField = dataset.getField(bufferGeoFieldName);
    HanaSpatialReference hanaSpatialReference = this.hanaSpatialReferenceService
      .from(((GeometryField) bufferGeoField).getExtent().getSpatialReference());
    final int targetSRID = HanaSpatialReferenceService.getTargetSRID(hanaSpatialReference);
    return targetSRID > -1;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
    CancellationService cancellationService) {
    final HanaDataset inDataset = hanaDatasetImporter.importIfNotOwned(dataset, resultReceiver,
      toolServices.getQueryServiceProvider(),
      cancellationService);

    final String bufferGeoFieldName = bufferParameters.getGeometryField();
    final HanaField bufferGeoField = inDataset.getField(bufferGeoFieldName);

    final EntityType<HanaField> sourceEntity = inDataset.getEntityTypeForField(bufferGeoField);
    final String source = inDataset.getQuery().getTableSource();

    // The same key names are used for the buffer table's columns, the insert's SELECT list and the
    // join back to the source.
    final List<String> keyFieldInteralNames = HanaUtils.getInteralKeyFieldNames(sourceEntity);
    // A name is generated even when no transform is needed; the table is only created and deleted
    // when transForm is true.
    final CatalogTable transFormTempTable = HanaUtils.generateRandomTable(hanaRunner, "buffer_transformed");
    HanaExtent bufferExtent = bufferGeoField.getExtent();
    // geometries are transformed to the target SRID before buffering when it differs
    final int targetSRID = HanaSpatialReferenceService.getTargetSRID(bufferExtent.getSpatialReference());
    // For example, a field stored under SRID 4326 with a different target SRID is copied into the
    // transformed table first; when the two match, the original source SQL is buffered directly.
    final boolean transForm = bufferExtent.getSpatialReference().getSdesrid() != targetSRID;
    if (transForm) {
      HanaColumnTableService
        .createTransformTable(transFormTempTable, inDataset, bufferGeoField, null, targetSRID,
          hanaRunner, null, false, cancellationService);
    }

    // The output table is registered with the receiver as a reference before it is filled.
    final CatalogTable targetTable = HanaUtils.generateRandomTable(hanaRunner, "buffer_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));

    try {
      // Buffer input is either a SELECT over the transformed copy or the input dataset's own table
      // source.
      createBufferTable(targetTable, keyFieldInteralNames,
        transForm ? " SELECT * FROM " + ENQUOTER.enquote(transFormTempTable) : source,
        bufferGeoField.getInternalName(), targetSRID, cancellationService);
    } finally {
      // The transformed copy is only input to the buffer table, so it is deleted once the buffer
      // table is filled or filling it has failed.
      if (transForm) {
        DBUtils.safeDelete(transFormTempTable, hanaRunner);
      }
    }
    // The extent keeps the input bounds but takes a spatial reference with the target SRID and
    // FLAT_EARTH type, matching the shape column created in the buffer table.
    final HanaSpatialReference bufferSRF = bufferExtent.getSpatialReference();
    final HanaSpatialReference newBufferSRF = new HanaSpatialReference(bufferSRF.getWkid(),
      bufferSRF.getLatestWkid(), bufferSRF.getWkt(), targetSRID, HanaSpatialReference.SrsType.FLAT_EARTH, true);
    bufferExtent = new HanaExtent(bufferExtent.getXmin(), bufferExtent.getYmin(),
      bufferExtent.getXmax(), bufferExtent.getYmax(), newBufferSRF);

    updateBufferDataset(inDataset, targetTable, sourceEntity, source, bufferGeoField, bufferExtent, resultReceiver,
      cancellationService);

  }

  /**
   * Produces the output dataset from the filled buffer table; the extent passed in only seeds the
   * provisional field used for the extent query.
   */
  private void updateBufferDataset(
    HanaDataset inDataset,
    CatalogTable targetTable,
    EntityType<HanaField> sourceEntity,
    String sourceSql,
    HanaField bufferGeoField,
    HanaExtent bufferExtent,
    ResultReceiver resultReceiver,
    CancellationService cancellationService) {

    // Geometry fields of the source entity are dropped, so the buffered shape is the output's only
    // geometry. The collected list is modified further below.
    final List<HanaField> fields = inDataset.getRelatedFields(sourceEntity)
      .stream().filter(f -> f.getType() != FieldType.GEOMETRY).collect(Collectors.toList());
    // DISTINCT removes duplicate rows from the join. For key fields A and B, the condition is s.A
    // = b.A AND s.B = b.B, with each name enquoted. Non-key columns come from the source (s) and
    // the shape comes from the buffer table (b) under the output field name.
    String resultQuery = StringTemplate
      .format("SELECT DISTINCT ${fields}, b.${shape} AS ${outShape} FROM (${source}) s "
        + "INNER JOIN ${bufferTable} b ON ${condition}").put(
        "fields", fields.stream().map(f -> "s." + ENQUOTER.enquote(f.getInternalName()))
          .collect(Collectors.joining(", "))).put("source", sourceSql)
      .put("bufferTable", ENQUOTER.enquote(targetTable))
      .put("shape", ENQUOTER.enquote(bufferGeoField.getInternalName()))
      .put("outShape", ENQUOTER.enquote(bufferParameters.getOutField())).put("condition",
        HanaUtils.getInteralKeyFieldNames(sourceEntity)
          .stream().map(f -> MessageFormat.format("s.{0} = b.{0}", ENQUOTER.enquote(f)))
          .collect(Collectors.joining(" AND "))).build();
    HanaQuery resultQuerySpec = HanaQuery.newInstance(resultQuery);

    // The extent service needs a field to run against the result query. This provisional field
    // carries the relabelled input extent, and the extent it returns goes into the real output
    // field.
    final HanaExtent newExtent = hanaExtentService.forField(
      new HanaField.Builder(bufferParameters.getOutField(), FieldType.GEOMETRY)
        .withExtent(bufferExtent).withAlias("Location").withHanaFieldType(HanaFieldType.ST_GEOMETRY)
        .withGeometryType(GeometryType.POLYGON).build(), resultQuerySpec, cancellationService);
    final HanaField outputBufferField = new HanaField.Builder(bufferParameters.getOutField(), FieldType.GEOMETRY)
      .withExtent(newExtent).withAlias("Location").withHanaFieldType(HanaFieldType.ST_GEOMETRY)
      .withGeometryType(GeometryType.POLYGON).build();


    // Added last, so the buffer column follows the attribute columns in both the entity type and
    // the source column list.
    fields.add(outputBufferField);

    // create entity type
    final EntityType<HanaField> entityType = new EntityType<>(sourceEntity.getKeyFieldNames(), fields);

    final List<String> columns = entityType.getFields().stream().map(HanaField::getInternalName)
      .collect(Collectors.toList());
    final HanaSourceSql source = new HanaSourceSql(resultQuerySpec, columns, inDataset.getSource());
    // create dataset
    final HanaDataset result = new HanaDataset.Builder().withName(inDataset.getName())
      .withConnectorId(inDataset.getConnectorId())
      .withEntityTypes(Collections.singletonList(entityType))
      .withState(State.mix(inDataset.getState(), State.STATIC))
      .withCreated(State.earliest(inDataset.getCreated(), Instant.now().toEpochMilli()))
      .withSource(source)
      .build();

    resultReceiver.update(result);
  }


  /**
   * The order is fixed: an empty table with the key columns from the source comes first, then a
   * shape column in the target SRID, then the insert. The insert needs both the key columns and
   * the shape column to exist.
   */
  private void createBufferTable(final CatalogTable targetTable,
    List<String> keyFieldInternalNames,
    String source,
    String bufferGeoFieldInternalName,
    int targetSRID, CancellationService cancellationService) {

    HanaColumnTableService
      .createTableWithNoData(targetTable, keyFieldInternalNames.stream()
          .map(ENQUOTER::enquote).collect(Collectors.joining(", ")),
        source, hanaRunner);

    HanaColumnTableService
      .addShapeColumn(targetTable, bufferGeoFieldInternalName, hanaRunner, targetSRID);

    // The distance is converted to meters from the chosen unit, because the SQL always passes
    // 'meter' to ST_Buffer; a distance of 2 in kilometres becomes 2000.
    double distanceInMeters = LinearUnit.from(bufferParameters.getUnit())
      .convertDistanceToMeters(bufferParameters.getDistance());

    // Each row's shape is replaced by its buffer and stored under the same column name, next to
    // the enquoted key columns.
    String insertSql = StringTemplate
      .format(
        "SELECT ${keyFields}, ${shape}.ST_Buffer(${distance}, 'meter') AS ${shape}"
          + "FROM (${source})")
      .put("keyFields", keyFieldInternalNames.stream().map(ENQUOTER::enquote)
        .collect(Collectors.joining(", ")))
      .put("shape", ENQUOTER.enquote(bufferGeoFieldInternalName))
      .put("distance", distanceInMeters)
      .put("source", source)
      .build();
    HanaColumnTableService.insertWithSql(targetTable, insertSql, hanaRunner, cancellationService);
  }

}
