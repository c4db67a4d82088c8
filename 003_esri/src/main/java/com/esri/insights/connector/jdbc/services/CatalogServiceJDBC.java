/*
 * Reads table, schema, column, index and primary-key metadata from a JDBC data source, mostly
 * through DatabaseMetaData. It also runs dialect-built SQL for configured schema lists, geometry
 * dimension and SRID lookups. getTableDetails opens one connection and calls getColumnsForTable
 * first; the resulting name-keyed column map then decides which index and primary-key rows
 * survive, so a column skipped there also loses its indexes and key entries. Methods that read
 * DatabaseMetaData open and close their own connection and rethrow SQLException through
 * InsightsException.propagate. The dialect decides which SQL types, spatial features and SQL
 * templates apply.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.core.geometry.Unit;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.metadata.TableList;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.catalog.AbstractCatalogService;
import com.esri.insights.catalog.CatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogIndexInfo;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.catalog.ColumnJDBC;
import com.esri.insights.connector.jdbc.catalog.GeometryColumnJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.sde.SpatialReferenceSde;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Interact with JDBC catalogs.
 */
public class CatalogServiceJDBC extends AbstractCatalogService<ColumnJDBC> {
  private static final Logger LOG = LoggerFactory.getLogger(CatalogServiceJDBC.class);
  /**
   * Column labels read from the result sets that DatabaseMetaData returns.
   */
  private static final String COLUMN_NAME = "COLUMN_NAME";
  private static final String DATA_TYPE = "DATA_TYPE";
  private static final String INDEX_NAME = "INDEX_NAME";
  private static final String NON_UNIQUE = "NON_UNIQUE";
  private static final String TYPE_NAME = "TYPE_NAME";
  private final SQLDialect sqlDialect;
  /**
   * Schemas whose tables and views getTables leaves out, matched exactly against the schema name
   * after a null schema has been turned into "".
   */
  private final List<String> excludedSchemas;

  /**
   * Create new catalog service
   *
   * @param dataSource          JDBC connection specification
   * @param hasWritePermission  true if the catalog connection has the possibility of getting write permission
   * @param sqlDialect          SQL dialect
   * @param excludedSchemas     schemas not to list
   */
  public CatalogServiceJDBC(DataSource dataSource, boolean hasWritePermission, SQLDialect sqlDialect,
                            List<String> excludedSchemas) {
    // The superclass receives a runner built over the same data source and dialect, plus the
    // dialect's identifier enquoter.
    super(new SQLRunnerJDBC(dataSource, sqlDialect), dataSource, hasWritePermission,
      sqlDialect.getIdentifierEnquoter());
    this.sqlDialect = sqlDialect;
    this.excludedSchemas = ListUtils.newList(excludedSchemas);
  }

  /**
   * List tables within database
   *
   * @return tables
   * @throws InsightsException if anything goes wrong
   */
  @Override
  public TableList<CatalogTable> getTables() {
    // The connection is closed by try-with-resources only after queryTables has read every row.
    try (Connection connection = dataSource.getConnection()) {
      return new TableList<>(queryTables(connection));
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  private List<CatalogTable> queryTables(Connection connection) throws SQLException {
    DatabaseMetaData dbmd = connection.getMetaData();

    String[] types = {"TABLE", "VIEW"};

    List<CatalogTable> tables = new ArrayList<>();

    // The catalog is the connection's current one, a null schema pattern matches any schema, and
    // "%" matches every table name, so only the type filter and the checks below narrow the list.
    try (ResultSet rs = dbmd.getTables(connection.getCatalog(), null, "%", types)) {
      while (rs.next()) {
        String table = rs.getString("TABLE_NAME");
        String schema = rs.getString("TABLE_SCHEM");
        // Drivers without schemas report null here; mapping it to "" gives the exclusion check and
        // CatalogId a non-null value.
        schema = schema == null ? "" : schema;

        // Be selective
        if (excludedSchemas.contains(schema) ||
          table.startsWith(sqlDialect.getIdentifierSetting().getTablePrefix())) {
          // A row is dropped when its schema is excluded or its name begins with the dialect's
          // configured table prefix.
          continue;
        }

        CatalogId catalogId = CatalogId.createTable(schema, table);
        tables.add(new CatalogTable(catalogId));
      }
    }
    return tables;
  }

  @Override
  public List<String> getSchemas() {
    // A LIST_SCHEMAS clause in the dialect configuration takes precedence over the driver's own
    // schema listing.
    if (sqlDialect.getSqlClauses().containsKey(SQLClause.LIST_SCHEMAS)) {
      return getSchemasFromConfiguredQuery();
    }
    return getSchemasFromDriver();
  }

  private List<String> getSchemasFromConfiguredQuery() {
    // The clause is rendered with no parameters and run with a no-op cancellation service; the
    // first column of every row becomes one schema name.
    return sqlRunner.query(sqlDialect.createSql(SQLClause.LIST_SCHEMAS, Map.of()),
      rs -> {
        List<String> schemas = new ArrayList<>();
        while (rs.next()) {
          schemas.add(rs.getString(1));
        }
        return schemas;
      },
      CancellationService.noop());
  }

  private List<String> getSchemasFromDriver() {
    try (Connection connection = dataSource.getConnection()) {
      var metaData = connection.getMetaData();
      try (ResultSet rs = metaData.getSchemas()) {
        List<String> schemas = new ArrayList<>();
        while (rs.next()) {
          // Column 1 of the driver's schema result set is TABLE_SCHEM under the JDBC metadata
          // contract.
          schemas.add(rs.getString(1));
        }
        return schemas;
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public CatalogTableDetails<ColumnJDBC> getTableDetails(Table table) {
    // The catch always throws, so the value returned below is never this null.
    CatalogTableDetails<ColumnJDBC> catalogTableDetails = null;
    try (Connection connection = dataSource.getConnection()) {

      // Columns must be read first: the index and primary-key lookups keep only entries whose
      // column names appear in this map.
      Map<String, ColumnJDBC> columnByName = getColumnsForTable(connection, table);
      List<CatalogIndexInfo> indexInfos = getIndexInfo(connection, table, columnByName);
      List<String> keys = getPrimaryKeys(connection, table, columnByName.keySet());

      catalogTableDetails = new CatalogTableDetails<>(keys, columnByName.values(), indexInfos);
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
    return catalogTableDetails;
  }

  private Map<String, ColumnJDBC> getColumnsForTable(Connection connection, Table table) throws SQLException {
    // LinkedHashMap keeps columns in the order the driver reports them.
    Map<String, ColumnJDBC> columns = new LinkedHashMap<>();
    DatabaseMetaData dbmd = connection.getMetaData();

    // A blank schema is passed as null so the driver does not filter on schema; the table name is
    // passed as a pattern.
    try (ResultSet rs = dbmd.getColumns(connection.getCatalog(),
      table.getSchema().isBlank() ? null : table.getSchema(), table.getName(), null)) {
      while (rs.next()) {
        String columnName = rs.getString(COLUMN_NAME);
        // With a null schema the same table name in several schemas can yield repeated column
        // names; the first row for a name wins.
        if (columns.containsKey(columnName)) {
          continue;
        }

        CatalogId columnCatalogId = CatalogId.createColumn(table.getSchema(), table.getName(), columnName);
        String sqlTypeName = rs.getString(TYPE_NAME);
        int sqlTypeNumber = rs.getInt(DATA_TYPE);
        Optional<FieldType> fieldType = getFieldType(sqlTypeName, sqlTypeNumber);
        // A column is skipped when the dialect rejects its type name or neither type mapping
        // yields a field type.
        if (!sqlDialect.supportsType(sqlTypeName) || fieldType.isEmpty()) {
          continue;
        }
        if (fieldType.get() == FieldType.GEOMETRY) {
          if (!sqlDialect.supportSpatial()) {
            continue; // geometry is not supported by the database. ignore this column.
          }
          // The geography flag comes from the dialect's parameter type for the SQL type name, not
          // from the JDBC type number.
          boolean isGeography = sqlDialect.getFieldType(sqlTypeName) == SQLParameterType.GEOGRAPHY;

          // Assume later third party library inspects the capability.
          // We just omit the columns that are not compatible with our library.
          Optional<SpatialReferenceSde> sref = getSpatialReference(columnName, table);
          // The column is added only if the SRID query resolves to a spatial reference, its unit
          // is not angular or the dialect supports angular-unit references, and the geometry-type
          // query returns a type; otherwise it is left out without any error.
          sref.ifPresent(spatialReferenceSde -> {
            Unit.UnitType srUnit = spatialReferenceSde.toCoreSpatialReference().getUnit().getUnitType();
            if (srUnit != Unit.UnitType.Angular || sqlDialect.supportCapability(Capabilities.SUPPORT_ANGULAR_UNIT_SPATIAL_REFERENCE_SYSTEMS)) {
              getGeometryType(columnName, table).ifPresent(type ->
                columns.put(columnName, new GeometryColumnJDBC.Builder(columnCatalogId)
                  .withGeometryType(type)
                  .withGeography(isGeography)
                  .withSpatialReference(spatialReferenceSde)
                  .build())
              );
            }
          });
          // Geometry columns never fall through to the plain builder, even when they were omitted
          // above.
          continue;
        }
        ColumnJDBC newColumn = new ColumnJDBC.Builder<>(columnCatalogId).withType(fieldType.get()).build();
        columns.put(columnName, newColumn);
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
    return columns;
  }

  private Optional<FieldType> getFieldType(String sqlTypeName, int sqlTypeNumber) {
    Optional<FieldType> fieldType = FieldJDBC.getEsriFieldType(sqlDialect, sqlTypeName);
    // prefer the dialect's mapping of the type name, fall back to the JDBC type number
    return fieldType.or(() -> FieldJDBC.getEsriFieldType(sqlTypeNumber));
  }

  private List<CatalogIndexInfo> getIndexInfo(Connection connection, Table table,
                                              Map<String, ColumnJDBC> columnByName) throws SQLException {
    // Both maps are filled by up to two getIndexes calls and are keyed by index name.
    Map<String, Boolean> indexUniqueness = new HashMap<>();
    Map<String, List<ColumnJDBC>> columnByIndex = new HashMap<>();

    // The first lookup uses dialect-quoted names; an SQLException from it propagates to the
    // caller.
    getIndexes(connection, sqlDialect.enquote(table.getName()), sqlDialect.enquote(table.getSchema()), columnByName, columnByIndex, indexUniqueness);

    if (columnByIndex.isEmpty()) {
      // try again with un-quoted table and schema names
      try {
        // The retry runs only when the quoted lookup found no usable index; any failure here is
        // logged at debug level and the index list may come back empty.
        getIndexes(connection, table.getName(), table.getSchema(), columnByName, columnByIndex, indexUniqueness);
      } catch (Exception e) {
        LOG.debug("Attempt to make a JDBC metadata call with un- qualified table/schema names", e);
      }
    }

    List<CatalogIndexInfo> indexInfos = new ArrayList<>();
    for (Map.Entry<String, List<ColumnJDBC>> entry : columnByIndex.entrySet()) {
      List<String> columnIds = entry.getValue().stream().map(CatalogColumn::getId).collect(Collectors.toList());
      // An index is SPATIAL only when every one of its columns has type GEOMETRY: an index on
      // (shape) is SPATIAL, one on (shape, id) is ATTRIBUTE.
      IndexInfo.IndexType indexType = entry.getValue().stream().allMatch(c -> c.getType() == FieldType.GEOMETRY) ?
        IndexInfo.IndexType.SPATIAL :
        IndexInfo.IndexType.ATTRIBUTE;
      indexInfos.add(new CatalogIndexInfo(
        indexType,
        columnIds,
        indexUniqueness.get(entry.getKey()),
        entry.getKey())
      );
    }
    return indexInfos;
  }

  private static void getIndexes(Connection connection,
                                 String tableName,
                                 String schemaName,
                                 Map<String, ColumnJDBC> columnByName,
                                 Map<String, List<ColumnJDBC>> columnByIndex,
                                 Map<String, Boolean> indexUniqueness) throws SQLException {
    DatabaseMetaData dbmd = connection.getMetaData();
    // A null catalog, unique=false (all indexes, not only unique ones) and approximate=false are
    // passed to the driver.
    try (ResultSet rs = dbmd.getIndexInfo(null, schemaName, tableName, false, false)) {
      // The blacklist is local to each call, so the unquoted retry starts with an empty one.
      Set<String> indexBlacklist = new HashSet<>();
      while (rs.next()) {
        String indexName = rs.getString(INDEX_NAME);
        // JDBC reports table-statistics rows with a null INDEX_NAME; those and blacklisted indexes
        // are skipped.
        if (indexName == null || indexName.isBlank() || indexBlacklist.contains(indexName)) {
          continue;
        }
        // NON_UNIQUE is inverted, so false in the driver row means a unique index.
        boolean isUnique = !rs.getBoolean(NON_UNIQUE);
        String columnName = rs.getString(COLUMN_NAME);
        indexUniqueness.put(indexName, isUnique);
        ColumnJDBC column = columnByName.get(columnName);
        if (column != null) {
          columnByIndex.computeIfAbsent(indexName, k -> new ArrayList<>()).add(column);
        } else {
          // an index over an unknown column is dropped entirely
          indexBlacklist.add(indexName);
          // Removing the entry discards columns added by earlier rows of the same index, and the
          // blacklist stops later rows re-adding them: for an index on (a, b) where b is unknown,
          // a is added, then b's row removes the whole entry.
          columnByIndex.remove(indexName);
        }
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Unlike the column lookup, the schema is passed to the driver unchanged even when blank; only
   * keys whose column is in validColumns are kept, returned as CatalogId ids.
   */
  private static List<String> getPrimaryKeys(Connection connection, Table table, Set<String> validColumns) throws SQLException {
    DatabaseMetaData metaData = connection.getMetaData();
    try (ResultSet resultSet =
           metaData.getPrimaryKeys(connection.getCatalog(), table.getSchema(), table.getName())
    ) {
      List<String> keys = new ArrayList<>();
      while (resultSet.next()) {
        String columnName = resultSet.getString(COLUMN_NAME);

        CatalogId columnId = CatalogId.createColumn(table.getSchema(), table.getName(), columnName);
        if (validColumns.contains(columnId.getColumn())) {
          keys.add(columnId.getId());
        }
      }
      return keys;
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  protected String queryWithLimit(String query, List<ColumnJDBC> columns, int limit) {
    // Column names are enquoted by the dialect and joined with ", ", so columns a and b become the
    // quoted forms of a and b separated by a comma and space in the LIMIT template.
    String columnSql = columns.stream()
      .map(Column::getName)
      .map(sqlDialect::enquote)
      .collect(Collectors.joining(", "));
    return sqlDialect.createSql(SQLClause.LIMIT, Map.of(
      "columns", columnSql,
      "source", query,
      "limit", limit
    ));
  }

  @Override
  public boolean columnExists(String schemaName, String tableName, String columnName) {
    try (Connection connection = dataSource.getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      // The column name is passed as a pattern, and any matching row counts as existing; a blank
      // schema becomes null.
      try (ResultSet resultSet = metaData.getColumns(connection.getCatalog(), schemaName.isBlank() ? null : schemaName, tableName, columnName)) {
        if (resultSet.next()) {
          return true;
        }
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
    return false;
  }

  @Override
  public boolean tableOrViewExists(String schemaName, String tableName) {
    try (Connection connection = dataSource.getConnection()) {
      String[] types = {"TABLE", "VIEW"};
      DatabaseMetaData metaData = connection.getMetaData();
      // Restricted to tables and views; a blank schema becomes null so any schema matches.
      try (ResultSet resultSet = metaData.getTables(connection.getCatalog(), schemaName.isBlank() ? null : schemaName,
        tableName, types)
      ) {
        if (resultSet.next()) {
          return true;
        }
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
    return false;
  }

  /**
   * Find the type of geometry of a given column and table.
   *
   * @param column field name
   * @param table  table or view
   * @return geometry type if exists
   */
  public Optional<GeometryType> getGeometryType(String column, Table table) {
    String sql = sqlDialect.createSql(SQLClause.GEOMETRY_TYPE, Map.of(
      "shape", enquoter.enquote(column),
      "source", enquoter.enquote(table)
    ));
    // Only the first column of the first row is read; no rows gives an empty result.
    return sqlRunner.query(sql, rs -> {
      if (rs != null && rs.next()) {
        // Dimension maps as 0 to POINT, 1 to POLYLINE, 2 to POLYGON and 3 to MULTIPOINT; any other
        // value gives an empty result.
        int dimension = rs.getInt(1);
        if (dimension == 0) {
          return Optional.of(GeometryType.POINT);
        } else if (dimension == 1) {
          return Optional.of(GeometryType.POLYLINE);
        } else if (dimension == 2) {
          return Optional.of(GeometryType.POLYGON);
        } else if (dimension == 3) {
          return Optional.of(GeometryType.MULTIPOINT);
        } else {
          return Optional.empty();
        }
      }
      return Optional.empty();
    }, CancellationService.noop());
  }

  private Optional<SpatialReferenceSde> getSpatialReference(String column, Table table) {
    String sql = sqlDialect.createSql(SQLClause.SRID, Map.of(
      "shape", enquoter.enquote(column),
      "source", enquoter.enquote(table)
    ));
    return sqlRunner.query(sql, rs -> {
      if (rs != null && rs.next()) {
        int wkid = rs.getInt(1);
        // The queried value is resolved through SpatialReference.from; a null result gives an
        // empty Optional.
        SpatialReference sref = SpatialReference.from(wkid);

        if (sref != null) {
          // The resolved WKID, latest WKID and WKT are kept together with the raw value the query
          // returned.
          return Optional.of(new SpatialReferenceSde(
            sref.getWkid(),
            sref.getLatestWkid(),
            sref.getWkt(),
            wkid)
          );
        }
      }
      return Optional.empty();
    }, CancellationService.noop());
  }
}
