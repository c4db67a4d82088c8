/*
 * Creates a PostgreSQL table for uploaded data. It picks a randomly named target table and turns
 * field names into unique unquoted identifiers. It then builds a CREATE TABLE statement with
 * quoted names, mapped column types and a primary key, and executes it. One data source backs both
 * the runner used to pick the table name and the connection that runs the statement.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.Errors;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DbType;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.tools.CreateTableToolBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class CreateTableTool extends CreateTableToolBase {
  private static final Logger LOG = LoggerFactory.getLogger(CreateTableTool.class);
  private final DataSource dataSource;
  private final SpatialType spatialType;
  private final PostgreSQLRunner sqlRunner;

  public CreateTableTool(DataSource postgresDatasource, SpatialType spatialType, CreateTableParameters createTableParameters, String connectorId) {
    super(createTableParameters, connectorId);
    this.dataSource = postgresDatasource;
    this.spatialType = spatialType;
    this.sqlRunner = new PostgreSQLRunner(dataSource);
  }

  @Override
  protected CatalogTable generateTargetTable() {
    // The runner gives table generation database access, and generated names start with the
    // createtable_ prefix.
    return PGUtils.generateRandomTable(sqlRunner, "createtable_");
  }

  @Override
  protected String generateInternalName(String name, Set<String> usedInternalNames) {
    return PostgresIdentifierUtils.getValidUnescapedFieldName(name, usedInternalNames);
  }

  @Override
  public String createTableSql(CatalogTable targetTable, Collection<BaseField> fields, Collection<String> keyFields) {
    // Each column is the enquoted internal name, a space, then the type from sqlFieldType; columns
    // keep the collection's order and are joined by commas without spaces, as are the primary key
    // columns.
    return new StringTemplate("CREATE TABLE ${name} (${fields}, PRIMARY KEY (${pk}))")
        .put("name", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
        .put("fields", fields.stream().map(f -> String.format("%s %s", IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()), sqlFieldType(f)))
            .collect(Collectors.joining(",")))
        .put("pk", keyFields.stream().map(IdentifierEnquoterPostgres.ENQUOTER::enquote).collect(Collectors.joining(",")))
        .build();
  }

  private String sqlFieldType(BaseField f) {
    // The mapping also takes the connector's spatial type, so the same geometry field can get a
    // different column type depending on how this tool was constructed.
    DbType sqlType = DbType.fromFieldType(f.getType(), spatialType);
    // SDE geometries are stored as raw bytes
    if (sqlType == DbType.GEOMETRY_SDE) {
      return "bytea";
    }
    return sqlType.toString();
  }

  @Override
  public void createTable(String tableSql) {
    // Try-with-resources closes the statement and the connection even when execute throws.
    try (Connection connection = dataSource.getConnection(); PreparedStatement ps = connection.prepareStatement(tableSql)) {
      ps.execute();
    } catch (Exception e) {
      LOG.error("Creating table failed ", e);
      // Only this PostgreSQL message text maps to the column-limit error; every other failure
      // becomes UPLOAD_FAILED.
      if (e.getMessage().contains("ERROR: tables can have at most 1600 columns")) {
        throw Errors.UPLOAD_TABLE_MAX_COLUMNS.exception();
      } else {
        throw Errors.UPLOAD_FAILED.exception();
      }
    }
  }
}
