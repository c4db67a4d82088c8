package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.CreateTableTool;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.compress.utils.Sets;

/**
 * Upload file common table to a postgres table.
 */
public class UploadFile {

  /**
   * The result of the file input as a table.
   * @param tableId - The resulting table name
   * @param layerName - The name to use for the resulting layer
   */
  public static class Result {
    public final String tableId;
    public final String layerName;
    public final PostgresDataset dataset;

    public Result(String tableId, String layerName, PostgresDataset dataset) {
      this.tableId = tableId;
      this.layerName = layerName;
      this.dataset = dataset;
    }
  }

  private final DataSource datasource;
  private final SpatialReferenceService spatialReferenceService;
  private final SpatialType spatialType;
  private final String connectorId;

  public UploadFile(DataSource datasource, SpatialReferenceService spatialReferenceService, SpatialType spatialType, String connectorId) {
    this.datasource = datasource;
    this.spatialReferenceService = spatialReferenceService;
    this.spatialType = spatialType;
    this.connectorId = connectorId;
  }

  /**
   * Insert the rows from the given iterator to a Postgres database schema.
   * @param insertService - used for bulk inserts
   * @param commonTable - the file contents
   * @param geometryFormat - the format of the geometry values
   * @param buffer - where the data comes from
   * @param cancellationService - used to cancel the upload
   * @return The insert result, see Result class for details.
   */
  public Result insertValuesToDatabase(InsertService<PostgresDataset> insertService,
                                       CommonTable commonTable, QueryService.GeometryFormat geometryFormat, Iterator<List<Object>> buffer, CancellationService cancellationService) {
    // Display names and internal names are kept unique separately, since each is sanitized under
    // its own rules and either set alone could allow a collision.
    Set<String> usedFieldNames = Sets.newHashSet();
    Set<String> usedInternalNames = Sets.newHashSet();
    List<PostgresField> datasetFields = Lists.newArrayList();
    // The table gets a random name with the "upload_" prefix. That name is returned as tableId and
    // stamped on every field, so it must exist before the fields are built.
    CatalogTable schemaTable = PGUtils.generateRandomTable(new PostgreSQLRunner(datasource), "upload_");
    commonTable.getTableFields().forEach(field -> {
      PostgresField newField = createPostgresField(field, usedFieldNames, usedInternalNames, schemaTable.getName());
      // Names are recorded only after the field is built, so a later field with the same source
      // name is renamed against this one.
      usedFieldNames.add(newField.getName());
      usedInternalNames.add(newField.getInternalName());
      datasetFields.add(newField);
    });
    // There can be only one OID by definition (type)
    PostgresField oidField = datasetFields.stream().filter(f -> f.getType() == FieldType.OID).reduce(StreamUtils.onlyOne()).orElseThrow(Errors.NO_KEY_FIELDS::exception);
    EntityType<PostgresField> entityType = createResultEntityType(commonTable, datasetFields, oidField);
    String layerName = commonTable.getTableName();
    // The table must exist before the insert runs. Its key is the OID column alone.
    createPostgresTable(layerName, Collections.singletonList(oidField), schemaTable, entityType.getFields());
    insertService.insert(schemaTable.getSchema(), schemaTable.getName(), entityType, geometryFormat, buffer, cancellationService);
    // The dataset reads back the same table with date fields expanded, under the file's table name
    // as the layer name.
    PostgresDataset dataset = insertService.viewTableAsDataset(schemaTable.getSchema(), schemaTable.getName(), entityType, InsertService.DateFields.EXPAND, layerName, cancellationService);
    return new Result(schemaTable.getName(), layerName, dataset);
  }

  /**
   * This is an overridable hook. By default the entity is keyed by the OID field's user-facing
   * name and lists every field.
   */
  protected EntityType<PostgresField> createResultEntityType(CommonTable commonTable, List<PostgresField> datasetFields, PostgresField oidField) {
    return new EntityType<>(Collections.singletonList(oidField.getName()), datasetFields);
  }

  private void createPostgresTable(String layerName, List<PostgresField> keyFields, CatalogTable targetTable, List<PostgresField> fields) {
    // The DDL entity is keyed by internal names, because those are the actual column names in
    // Postgres.
    EntityType<BaseField> baseFieldEntityType = new EntityType<>(keyFields.stream().map(PostgresField::getInternalName).collect(Collectors.toList()), getBaseTableFields(fields));
    CreateTableParameters outCreateTable = new CreateTableParameters("outCreateTable", connectorId, new CreateTableParameters.Params(layerName, Collections.singletonList(baseFieldEntityType)));
    CreateTableTool createTableTool = new CreateTableTool(datasource, spatialType, outCreateTable, connectorId);
    String tableSql = createTableTool.createTableSql(targetTable, getBaseTableFields(fields), keyFields.stream().map(PostgresField::getInternalName).collect(Collectors.toList()));
    createTableTool.createTable(tableSql);
  }


  /**
   * Convert postgres fields to base analysis fields.
   * @param postgresFields - the fields to convert.
   * @return The fields as base fields.
   */
  private static List<BaseField> getBaseTableFields(List<PostgresField> postgresFields) {
    // Geometry fields carry a geometry type and extent but no length. All other fields carry only
    // a length.
    return postgresFields.stream()
        .map(f ->
        (f.getType() == FieldType.GEOMETRY ?
            new BaseField.Builder(f.getInternalName(), f.getType()).withGeometryType(f.getGeometryType()).withExtent(f.getExtent()).build() :
            new BaseField.Builder(f.getInternalName(), f.getType()).withLength(f.getLength()).build()))
        .collect(Collectors.toList());
  }


  /**
   * Create a postgres field from the given TableField.
   * @param fileTableField - the field to convert.
   * @param usedFieldNames - set of user names so far
   * @param usedInternalNames - set of internal names so far
   * @param schemaTableName the name of the table field belongs to
   * @return The postgres field built from the CommonTable field.
   */
  private PostgresField createPostgresField(TableField fileTableField, Set<String> usedFieldNames, Set<String> usedInternalNames, String schemaTableName) {
    // The English locale keeps lowercasing independent of the server's default locale, where for
    // example Turkish turns "I" into a dotless i.
    String sanitizedName = FieldUtils.ArcGISNameSanitizer.getValidUnescapedFieldName(fileTableField.getFieldName().toLowerCase(Locale.ENGLISH), usedFieldNames);
    // The internal name is derived from the original, un-lowercased file name.
    String internalName = PostgresIdentifierUtils.getValidUnescapedFieldName(fileTableField.getFieldName(), usedInternalNames);
    PostgresField newField;
    if (fileTableField.isGeometricField()) {
      Extent extent = fileTableField.getExtent();
      // The spatial reference is ensured before the extent is built, so the extent refers to a
      // reference the service has registered.
      SpatialReferenceSde spatialReferenceSde = spatialReferenceService.ensureSpatialReference(extent.getSpatialReference());
      newField = new PostgresField.Builder(sanitizedName, FieldType.GEOMETRY)
          .withInternalName(internalName)
          .withAlias(fileTableField.getFieldAlias())
          .withGeometryType(fileTableField.getGeometryType())
          .withExtent(new ExtentSde(extent.getXmin(), extent.getYmin(), extent.getXmax(), extent.getYmax(), spatialReferenceSde))
          .withSpatialType(spatialType)
          .withTable(schemaTableName)
          .build();
    } else {
      // Only non-geometry fields receive a role and a length.
      newField = new PostgresField.Builder(sanitizedName, fileTableField.getFieldType())
          .withInternalName(internalName)
          .withAlias(fileTableField.getFieldAlias())
          .withRole(fileTableField.getRole())
          .withTable(schemaTableName)
          .withLength(fileTableField.getLength())
          .build();
    }
    return newField;
  }

}
