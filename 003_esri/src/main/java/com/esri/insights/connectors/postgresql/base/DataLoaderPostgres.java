/*
 * Loads rows into a new PostgreSQL table by filling in the three steps the abstract loader leaves
 * open: create the table, build the insert statement, and index once loading ends. Column names
 * come from each field's internal name and are quoted with the PostgreSQL enquoter. Column types
 * come from DbType, using the field's type and spatial type. The insert lists its columns and its
 * value slots in the same field order, so values must be bound in that order.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.AbstractDataLoader;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public class DataLoaderPostgres extends AbstractDataLoader<PostgresField> {

  public DataLoaderPostgres(CatalogTable table, PostgreSQLRunner sqlRunner, List<PostgresField> fields,
                            List<PostgresField> keyFields, CancellationService cancellationService) {
    super(table, sqlRunner, fields, keyFields, cancellationService);
  }

  /**
   * The template always emits a PRIMARY KEY clause, so keyFields must not be empty. A geometry
   * field whose spatial type is neither PostGIS nor SDE makes DbType throw
   * IllegalArgumentException. For fields id (integer) and shape (geometry, POSTGIS) keyed on id,
   * the result is CREATE TABLE <t> (<id> integer,<shape> geometry, PRIMARY KEY (<id>)).
   */
  @Override
  protected void createTable() {

    String createTableSql = new StringTemplate("CREATE TABLE ${name} " +
            "(${fields}, PRIMARY KEY (${pk}))")
            .put("name", ENQUOTER.enquote(targetTable))
            .put("fields", fields.stream()
                    .map(f -> String.format("%s %s",
                            ENQUOTER.enquote(f.getInternalName()),
                            DbType.fromFieldType(f.getType(), f.getSpatialType())))
                    .collect(Collectors.joining(",")))
            .put("pk", keyFields.stream()
                    .map(f -> ENQUOTER.enquote(f.getInternalName()))
                    .collect(Collectors.joining(",")))
            .build();
    sqlRunner.execute(createTableSql, cancellationService);
  }

  /**
   * Each geometry field gets its own GiST index; other fields get none.
   */
  @Override
  protected void finishLoading() {
    for (PostgresField field : fields) {
      if (field.getType() == FieldType.GEOMETRY) {
        StringTemplate createStmt = new StringTemplate("CREATE INDEX ON ${tableName} USING GIST(${shapeFieldName})")
                .put("tableName", ENQUOTER.enquote(targetTable))
                .put("shapeFieldName", ENQUOTER.enquote(field.getInternalName()));

        sqlRunner.execute(createStmt.build(), cancellationService);
      }
    }
  }

  @Override
  protected String createInsertSql() {
    // For fields (id, shape) this yields INSERT INTO <t> (<id>,<shape>) VALUES (?,<WKB conversion
    // for shape's SRID>).
    String valuesSql = fields.stream()
            .map(f -> {
              // Geometry is converted on the server from WKB in the field's output SRID.
              if (f.getType() == FieldType.GEOMETRY) {
                // The extent and its spatial reference are read without null checks, so every
                // geometry field needs both here.
                SpatialReferenceSde outSR = f.getExtent().getSpatialReference();
                OGCFunctions ogcFunctions = PGUtils.getOgcFunctionsStrict(f.getSpatialType());
                return ogcFunctions.ST_GeometryFromWKB(outSR.getSdesrid());
              } else {
                return "?";
              }
            })
            .collect(Collectors.joining(","));

    String fieldsSql = fields.stream()
            .map(f -> ENQUOTER.enquote(f.getInternalName()))
            .collect(Collectors.joining(","));

    return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
            .put("name", ENQUOTER.enquote(targetTable))
            .put("fields", fieldsSql)
            .put("values", valuesSql)
            .build();


  }
}
