/*
 * Builds a dataset of the connection from a request's feature set. importFeatureSet derives the
 * field list and an entity type keyed on the object-id field, then takes one of two paths: create
 * and fill a table through the insert service and return a view of it, or build an inline query of
 * constant rows. Both paths get each row's values from getValues in field order, so column order,
 * placeholder order and parameter order stay aligned. The feature set, connector and dialect are
 * captured at construction and shared by every step.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.GeometryBBoxUtils;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectorJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Turns the features sent with a request into a dataset of the connection. Where the dialect and
 * the connection allow writing, the features go into a new table of the default schema; otherwise
 * they become a query of constant rows whose values are bound as parameters.
 */
public class FeatureSetImporter {

  private final AddFeatureSetParameters.FeatureSet featureSet;
  private final ConnectorJDBC connector;
  /**
   * Read from the connector once; field creation and both import paths use this dialect.
   */
  private final SQLDialect sqlDialect;

  public FeatureSetImporter(AddFeatureSetParameters.FeatureSet featureSet, ConnectorJDBC connector) {
    this.featureSet = featureSet;
    this.connector = connector;
    this.sqlDialect = connector.getSQLDialect();
  }

  /**
   * The receiver is used only on the table path, to report the created table.
   */
  public DatasetJDBC importFeatureSet(ResultReceiver resultReceiver) {
    List<FieldJDBC> fields = createFields();
    // Empty when no field has the object-id field's name, in which case the entity type has no key
    // fields.
    List<String> keyFieldNames = fields.stream()
        .map(FieldJDBC::getName)
        .filter(name -> name.equals(featureSet.getObjectIdFieldName()))
        .collect(Collectors.toList());
    EntityType<FieldJDBC> entityType = new EntityType<>(keyFieldNames, fields);

    // All three checks must pass; if any fails, the query path is used, which writes nothing to
    // the database.
    boolean canWrite = connector.getConnectionDetails().hasWritePermission()
        && sqlDialect.supportCapability(Capabilities.WRITE_BACK)
        && sqlDialect.supportCapability(Capabilities.WRITE_ON_FEATURESET_IMPORT);
    return canWrite
        ? importIntoTable(entityType, resultReceiver)
        : importAsQuery(entityType);
  }

  /**
   * One field per feature set field, then a shape field named "shape" (made unique) when the
   * feature set has a geometry type and spatial reference; its extent is the features' bounding
   * box. Internal names are the field names.
   */
  private List<FieldJDBC> createFields() {
    List<FieldJDBC> fields = new ArrayList<>();
    // Collects the attribute names so the geometry field gets a name that none of them already
    // uses.
    Set<String> usedNames = new HashSet<>();
    for (com.esri.insights.api.featurelayer.Field field : featureSet.getFields()) {
      fields.add(new FieldJDBC.Builder<>(field.getName(), FieldConverter.getDatasetFieldType(field))
          .withAlias(field.getAlias())
          .build());
      usedNames.add(field.getName());
    }
    if (featureSet.getGeometryType() != null && featureSet.getSpatialReference() != null) {
      SpatialReference sr = featureSet.getSpatialReference();
      Envelope bbox = GeometryBBoxUtils.getBBox(sr, featureSet.getFeatures());
      SpatialReferenceSde spatialReference = new SpatialReferenceSde(sr.getID(), sr.getLatestID(), sr.getText(), sr.getID());
      fields.add(new GeometryFieldJDBC.Builder(FieldUtils.getUniqueName("shape", usedNames))
          .withGeometryType(featureSet.getGeometryType())
          .withExtent(new ExtentSde(bbox.getXMin(), bbox.getYMin(), bbox.getXMax(), bbox.getYMax(), spatialReference))
          .withIsGeography(sqlDialect.supportsGeography() && !sqlDialect.supportsGeometry())
          .withAlias("Location")
          .build());
    }
    return fields;
  }

  private DatasetJDBC importIntoTable(EntityType<FieldJDBC> entityType, ResultReceiver resultReceiver) {
    WriteBackService writeBackService = new WriteBackService(sqlDialect, connector.getSqlRunner(), connector.getId());
    CatalogTable table = writeBackService.getTable(connector.getConnectionDetails());
    List<FieldJDBC> fields = entityType.getFields();

    // Each column definition is the quoted internal name followed by the dialect's column type for
    // the field's parameter type, joined with commas.
    String columns = fields.stream()
        .map(f -> sqlDialect.enquote(f.getInternalName()) + " " + sqlDialect.getColumnTypes().get(SQLParameterType.fromEsriType(f.getType())))
        .collect(Collectors.joining(", "));
    // An empty string when the entity type has no key fields.
    String primaryKeys = entityType.getKeyFields(fields).stream()
        .map(f -> sqlDialect.enquote(f.getInternalName()))
        .collect(Collectors.joining(", "));
    String createTable = sqlDialect.createSql(SQLClause.CREATE_TABLE, Map.of(
        "name", sqlDialect.enquote(table),
        "columns", columns,
        "primaryKeys", primaryKeys));
    // The table has to exist before the insert below; neither step can be cancelled because both
    // use the no-op cancellation service.
    connector.getSqlRunner().execute(QuerySpecification.newInstance(createTable), CancellationService.noop());
    // The table is reported as soon as CREATE TABLE has run, before any rows are inserted.
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, table.getName()));

    InsertServiceJDBC insertService = new InsertServiceJDBC(sqlDialect, connector, connector.getSqlRunner());
    // Rows are produced lazily from the feature stream; geometries are sent as WKB, matching what
    // getValues produces.
    insertService.insert(table.getSchema(), table.getName(), entityType, QueryService.GeometryFormat.WKB,
        featureSet.getFeatures().stream().map(feature -> getValues(feature, fields)).iterator(),
        CancellationService.noop());
    // The returned dataset is a view of the new table, named "Layer".
    return insertService.viewTableAsDataset(table.getSchema(), table.getName(), entityType,
        InsertService.DateFields.EXPAND, "Layer", CancellationService.noop());
  }

  /**
   * Each feature is one constant row, e.g. SELECT ? AS "a", ? AS "shape" UNION ALL SELECT ...;
   * with no features the query has no rows.
   */
  private DatasetJDBC importAsQuery(EntityType<FieldJDBC> entityType) {
    List<FieldJDBC> fields = entityType.getFields();
    Map<SQLParameterType, String> placeholders = sqlDialect.getSqlPlaceholders();
    // Each column is the dialect placeholder for the field's parameter type aliased to the quoted
    // internal name, so one row template fits every feature.
    String columns = fields.stream()
        .map(f -> placeholders.get(SQLParameterType.fromEsriType(f.getType())) + " AS " + sqlDialect.enquote(f.getInternalName()))
        .collect(Collectors.joining(", "));
    String row = sqlDialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", columns));
    List<Object> params = new ArrayList<>();
    List<String> rows = new ArrayList<>();
    for (Feature feature : featureSet.getFeatures()) {
      // Parameters are appended in feature order, so with 2 features and 3 fields there are 6
      // parameters and the first 3 bind to the first SELECT.
      rows.add(row);
      params.addAll(getValues(feature, fields));
    }
    String sql;
    if (rows.isEmpty()) {
      // One row's worth of nulls is bound to a single template, e.g. 3 nulls for 3 fields; the
      // always-false WHERE keeps the column names while yielding no rows.
      params.addAll(Collections.nCopies(fields.size(), null));
      sql = String.format("SELECT * FROM (%s) e WHERE 1 = 0", row);
    } else {
      sql = String.join(" UNION ALL ", rows);
    }
    List<String> columnNames = fields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
    // The column names are the internal names, the same ones used as aliases in the query.
    SourceSqlJDBC source = new SourceSqlJDBC(QuerySpecification.newInstance(sql, params), columnNames, null);
    // Marked STATIC, with the creation time taken from the current clock.
    return new DatasetJDBC.Builder()
        .withName("Layer")
        .withConnectorId(connector.getId())
        .withEntityTypes(Collections.singletonList(entityType))
        .withState(State.STATIC)
        .withCreated(Instant.now().toEpochMilli())
        .withSource(source)
        .build();
  }

  /**
   * The feature's values in field order: geometries as WKB, a missing attribute as null.
   */
  private static List<Object> getValues(Feature feature, List<FieldJDBC> fields) {
    List<Object> values = new ArrayList<>(fields.size());
    for (FieldJDBC field : fields) {
      // Geometry fields are recognised by type, not by name, so the feature's geometry fills any
      // field of type GEOMETRY.
      if (field.getType() == FieldType.GEOMETRY) {
        Geometry geometry = feature.getGeometry();
        values.add(geometry == null ? null : GeometryWkbUtils.toWkbGeometry(geometry));
      } else {
        // Attributes are looked up by the field's name rather than its internal name.
        values.add(feature.getAttributes().get(field.getName()));
      }
    }
    return values;
  }
}
