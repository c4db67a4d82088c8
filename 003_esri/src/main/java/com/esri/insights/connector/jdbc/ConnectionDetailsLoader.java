/*
 * Guava CacheLoader that works out ConnectionDetails for a default schema, data source and SQL
 * dialect. It checks write permission in one of two ways: it runs a validation query that the
 * dialect supplies, or it tries to create a scratch table and always drops it afterwards. Key
 * equality covers all three inputs, so the cache reuses one result for equal keys instead of
 * probing the database again.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.utils.IdentifierGenerator;
import com.google.common.cache.CacheLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

public class ConnectionDetailsLoader extends CacheLoader<ConnectionDetailsLoader.Key, ConnectionDetails> {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectionDetailsLoader.class);

  @Override
  public ConnectionDetails load(Key key) throws Exception {
    boolean isSchemaRequired = key.dialect.supportCapability(Capabilities.REQUIRES_SCHEMA_IN_SQL);
    // A dialect that needs the schema in its SQL cannot write without one. So the database is not
    // contacted, and the result is no schema and no write permission.
    if (isSchemaRequired && key.defaultSchema == null) {
      return new ConnectionDetails(null, false);
    }

    SQLDialect dialect = key.dialect;
    DataSource dataSource = key.dataSource;

    boolean hasWritePermission;
    // The configured query is used only when a schema is known. Without a schema, or without that
    // clause, the table-creation probe runs, even with a null schema.
    if (key.defaultSchema != null && dialect.getSqlClauses().containsKey(SQLClause.VALIDATE_WRITE_PERMISSION)) {
      hasWritePermission = validateByConfiguredQuery(dialect, key.defaultSchema, dataSource);
    } else {
      hasWritePermission = validateByCreatingNewTable(dialect, key.defaultSchema, dataSource);
    }

    return new ConnectionDetails(key.defaultSchema, hasWritePermission);
  }

  private static boolean validateByConfiguredQuery(SQLDialect dialect, String defaultSchema, DataSource dataSource) {
    String validateSql = dialect.createSql(SQLClause.VALIDATE_WRITE_PERMISSION, Map.of("schema", defaultSchema));

    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(validateSql);
         ResultSet rs = statement.executeQuery()) {
      // Permission means the query returned at least one row. A SQL error here is rethrown, not
      // treated as missing permission.
      return rs.next();
    } catch (SQLException e) {
      LOG.info("unable to execute write permission sql", e);
      throw InsightsException.propagate(e);
    }
  }

  private static boolean validateByCreatingNewTable(SQLDialect dialect, String defaultSchema, DataSource dataSource) {
    // The random name is kept within the dialect's identifier length limit and carries its table
    // prefix.
    IdentifierGenerator generator = new IdentifierGenerator(dialect.getIdentifierSetting().getMaxLength());
    Table newTable = new CatalogTable(defaultSchema, generator.newRandomIdentifier(dialect.getIdentifierSetting()
                                                                                          .getTablePrefix()));

    // The new table is created from a constant query that selects 1 as a single quoted column
    // named col.
    String asSql = dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", String.format("1 AS %s", dialect
            .enquote("col"))));
    String createTableSql = dialect.createSql(SQLClause.CREATE_TABLE_AS, Map.of(
            "name", dialect.enquote(newTable),
            "sql", asSql
    ));

    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(createTableSql)) {
      statement.execute();
      return true;
    } catch (SQLException e) {
      LOG.info("no permission to create table", e);
      return false;
    } finally {
      // Runs whether creation succeeded or failed, so a table created here never outlives the
      // probe.
      dropTable(dialect, newTable, dataSource);
    }
  }

  private static void dropTable(SQLDialect dialect, Table table, DataSource dataSource) {
    String dropTableSql = dialect.createSql(SQLClause.DROP_TABLE, Map.of("name", dialect.enquote(table)));

    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(dropTableSql)) {
      statement.execute();
    } catch (SQLException e) {
      LOG.error("unable to drop table", e);
    }
  }

  /**
   * Cache key. The schema may be null (compared with Objects.equals), but equals calls
   * dialect.equals and dataSource.equals directly, so both must be non-null.
   */
  public static class Key {
    private final String defaultSchema;
    private final DataSource dataSource;
    private final SQLDialect dialect;


    public Key(String defaultSchema, DataSource dataSource, SQLDialect dialect) {
      this.defaultSchema = defaultSchema;
      this.dataSource = dataSource;
      this.dialect = dialect;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      Key key = (Key) o;
      return dialect.equals(key.dialect) &&
              Objects.equals(defaultSchema, key.defaultSchema) &&
              dataSource.equals(key.dataSource);
    }

    @Override
    public int hashCode() {
      return Objects.hash(dialect, defaultSchema, dataSource);
    }
  }
}
