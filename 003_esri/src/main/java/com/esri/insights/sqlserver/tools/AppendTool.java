/*
 * Writes client-supplied rows into an existing SQL Server table and then describes that table as a
 * new dataset. append converts each row value by its field's position: geometry JSON is parsed
 * into a Geometry, dates go through convertTimeValue, and nulls and other values pass through
 * unchanged. All rows are then sent in one batched INSERT. createFinalDataset rebuilds the field
 * list, computes an extent and creates a spatial index for each geometry field, picks the key
 * fields, and returns a static dataset that selects the whole table.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IndexService;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.tools.AppendToolBase;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Geoprocessing tool that appends supplied points and creates an analyzed layer
 */
public class AppendTool extends AppendToolBase {
  private final SQLServerSQLRunner sqlRunner;
  private final IndexService indexService;

  public AppendTool(
      SQLServerSQLRunner sqlRunner,
      AppendParameters appendParameters,
      String tableId,
      CreateTableResult tableResult,
      IndexService indexService) {
    super(appendParameters, tableId, tableResult);
    this.sqlRunner = sqlRunner;
    this.indexService = indexService;
  }

  /**
   * Row values must follow the order of fields, because conversions are chosen by column position
   * and the INSERT lists its columns in the same order.
   */
  public void append(List<BaseField> fields, String table) {
    // Collects the positions of geometry and date fields once, so that each row only needs set
    // lookups.
    Set<Integer> geoIndexSet = new HashSet<>();
    Set<Integer> dateIndexSet = new HashSet<>();
    for (int i = 0; i < fields.size(); i++) {
      BaseField field = fields.get(i);
      if (field.getType() == FieldType.GEOMETRY) {
        geoIndexSet.add(i);
      }
      if (field.getType() == FieldType.DATE) {
        dateIndexSet.add(i);
      }
    }
    // The statement is built once and reused for every row of the batch.
    String statement = getBatchStatement(table, fields);
    Iterator<List<?>> iterator = toolParams.getParams().getDataValues().iterator();
    List<List<Object>> batch = new ArrayList<>();
    while (iterator.hasNext()) {
      List<?> row = iterator.next();
      List<Object> values = new ArrayList<>();
      for (int i = 0; i < row.size(); i++) {
        if (row.get(i) == null) {
          values.add(null);
        } else if (geoIndexSet.contains(i)) {
          // Geometry values arrive as JSON strings and are parsed into Geometry objects. The
          // placeholder for these columns wraps them in STGeomFromWKB.
          Geometry geo = GeometryEngine.jsonToGeometry((String) row.get(i)).getGeometry();
          values.add(geo);
        } else if (dateIndexSet.contains(i)) {
          // Date values are normalized through the inherited convertTimeValue before they are
          // bound.
          values.add(convertTimeValue(row.get(i)));
        } else {
          values.add(row.get(i));
        }
      }
      batch.add(values);
    }
    // All rows go in one call, so the whole parameter list is held in memory first.
    sqlRunner.executeBatch(statement, batch);
  }

  /**
   * Creates dataset from the table that has been created in database
   *
   * @param keyFieldNames   list of field names to use as key fields
   * @param flds            list of feature layer fields
   * @param table           table name
   * @param receiver        receiver used when creating the spatial index
   * @return the dataset backed by the table
   */
  @Override
  protected SqlServerDataset createFinalDataset(
      List<String> keyFieldNames,
      List<BaseField> flds,
      String table,
      ResultReceiver receiver) {
    List<SqlServerField> fieldsToLoad = new ArrayList<>();
    Iterator<BaseField> fields = flds.iterator();
    while (fields.hasNext()) {
      BaseField f = fields.next();
      // Non-geometry fields are copied into SqlServerField with their name, type, internal name,
      // alias, role, child fields and format.
      if (!f.getType().equals(FieldType.GEOMETRY)) {
        SqlServerField field =
            new SqlServerField.Builder(f.getName(), f.getType())
                .withInternalName(f.getInternalName())
                .withAlias(f.getAlias())
                .withRole(f.getRole())
                .withChildFields(f.getChildFields())
                .withFormat(f.getFormat())
                .build();
        fieldsToLoad.add(field);
      } else {
        /*get srid from the locator field and use it in calculating extent*/
        SpatialReference spatialReferenceFromLocator = f.getExtent().getSpatialReference();
        // The SRID comes from the geometry field's own extent reference, so the stored extent uses
        // the same reference the INSERT placeholders used.
        SpatialReferenceSqlServer outSR = new SpatialReferenceSqlServer(spatialReferenceFromLocator.getWkid(),
            spatialReferenceFromLocator.getLatestWkid(), spatialReferenceFromLocator.getWkt());
        // The extent is computed by reading the table's current geometry rows, so it covers
        // whatever has been inserted when this runs. A display field set on the input field is
        // kept; otherwise getDisplayFieldName picks one from all fields.
        SqlServerField field =
            new SqlServerField.Builder(f.getName(), FieldType.GEOMETRY)
                .withInternalName(f.getInternalName())
                .withAlias(f.getAlias())
                .withGeometryType(f.getGeometryType())
                .withSqlServerType(SqlServerType.GEOMETRY)
                .withExtent(getGeometryExtentSqlServer(table, f.getInternalName(), outSR))
                .withDisplayField(
                    f.getDisplayField() != null ? f.getDisplayField() : getDisplayFieldName(flds))
                .withDrawingInfo(f.getDrawingInfo())
                .build();
        fieldsToLoad.add(field);
        // A spatial index is created on the table for each geometry field, using the receiver
        // passed in.
        indexService.newSpatialIndex(table, field, receiver);
      }
    }
    String sqlQuery = "select * from " + SqlServer.quoted(table);
    // A field is a key if its name appears in keyFieldNames or if its type is OID, so an OID
    // column is a key even when it is not listed.
    List<SqlServerField> keyFields =
        fieldsToLoad.stream()
            .filter(f -> keyFieldNames.contains(f.getName()) || f.getType().equals(FieldType.OID))
            .collect(Collectors.toList());
    List<SqlServerField> datasetFields = Lists.newArrayList(fieldsToLoad);
    // One entity type holds all fields, with the key-field names as its keys.
    EntityType<SqlServerField> entityType =
        new EntityType<>(
            keyFields.stream().map(Field::getName).collect(Collectors.toList()), datasetFields);
    // The dataset reads the whole table with SELECT * and is stamped with the current epoch
    // milliseconds as its creation time.
    return new SqlServerDataset.Builder()
        .withName("Layer")
        .withConnectorId(tableResult.getConnectorId())
        .withEntityTypes(Collections.singletonList(entityType))
        .withQuerySpec(QuerySpecification.newInstance(sqlQuery))
        .withState(State.STATIC)
        .withCreated(Instant.now().toEpochMilli())
        .build();
  }

  /** create batch statement with variable placeholders as 1st step to update table */
  protected String getBatchStatement(String table, List<BaseField> fields) {
    // Each geometry field gets a geometry::STGeomFromWKB(?, srid) placeholder using the SRID of
    // that field's extent reference, and every other field gets a plain "?". For fields (name,
    // shape) this gives "?,geometry::STGeomFromWKB(?, srid)".
    String vals = fields
            .stream()
            .map(f -> {
              if (f.getType() == FieldType.GEOMETRY) {
                SpatialReferenceSqlServer outSR = new SpatialReferenceSqlServer(f.getExtent().getSpatialReference());
                return String.format("geometry::STGeomFromWKB(?, %s)", outSR.getDatabaseSRID());
              } else {
                return "?";
              }
            })
            .collect(Collectors.joining(","));

    // Column names are quoted internal names, in the same order as the placeholders.
    String flds = fields.stream()
            .map(f -> SqlServer.quoted(f.getInternalName()))
            .collect(Collectors.joining(","));
    return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
            .put("name", SqlServer.quoted(table))
            .put("fields", flds)
            .put("values", vals)
            .build();
  }

  /**
   * calculate extent for geom column
   * */
  private ExtentSqlServer getGeometryExtentSqlServer(String targetTable,
      String geomFieldInteralName, SpatialReferenceSqlServer sr) {
      // Selects only the geometry column of the whole table, which ExtentService uses to compute
      // the extent in the given spatial reference.
      String query = new StringTemplate("SELECT ${col} FROM ${table}")
          .put("col", SqlServer.quoted(geomFieldInteralName))
          .put("table", SqlServer.quoted(targetTable))
          .build();
    ExtentService extentService = new ExtentService(sqlRunner);
    return extentService.calculateExtent(query, geomFieldInteralName, sr);
  }
}
