/*
 * Reads PostgreSQL catalog metadata for the Insights catalog: it lists tables and materialized
 * views, and it builds column, key and index details for one table. For enterprise geodatabase
 * (SDE) databases it also reads coded-value domains and subtypes from the XML definitions in
 * sde.gdb_items. The spatialType given at construction picks the SDE or non-SDE path in listing,
 * column discovery and subtype lookup. Table details are built in a fixed order: columns first,
 * then primary keys and indexes, which are checked against those columns. Queries run through the
 * inherited sqlRunner, while JDBC metadata, geometry type and spatial reference lookups open their
 * own connections from the dataSource.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.metadata.TableList;
import com.esri.insights.api.metadata.WithSubTypes;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.AbstractCatalogService;
import com.esri.insights.catalog.CatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogIndexInfo;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connectors.GDBTablesUtils;
import com.esri.insights.connectors.SharedCatalogServiceUtil;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.OGCFunctionsPostGIS;
import com.esri.insights.connectors.postgresql.base.OGCFunctionsSDE;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.metadata.PostgreSQLColumn;
import com.esri.insights.sde.SpatialReferenceSde;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public class PostgreSQLCatalogService extends AbstractCatalogService<PostgreSQLColumn> implements WithSubTypes<PostgreSQLColumn> {
  private final static String COLUMN_NAME = "COLUMN_NAME";
  /**
   * Used with SharedCatalogServiceUtil to turn a schema.table pair into a database-qualified name,
   * which is the form matched against gdb_items names.
   */
  private final static String DB_SQL = "SELECT current_database();";
  /**
   * Returns one row per DomainInDataset relationship whose origin item name matches the parameter
   * case-insensitively, so callers only test whether any row exists.
   */
  private final static String CHECK_DOMAIN_IN_DATASET_SQL =
      "SELECT " +
          "reltypes.name AS type," +
          "origin_items.name AS origin_name, " +
          "dest_items.name AS dest_name " +
          "FROM sde.gdb_items AS origin_items," +
          "sde.gdb_itemrelationships AS relationships," +
          "sde.gdb_items AS dest_items," +
          "sde.gdb_itemrelationshiptypes AS reltypes " +
          "WHERE origin_items.UUID = relationships.originid " +
          "AND dest_items.UUID = relationships.destid " +
          "AND relationships.type = reltypes.UUID " +
          "AND reltypes.name = 'DomainInDataset' " +
          "AND origin_items.name ILIKE ?";

  /**
   * The two unnest calls in one select list expand in step, pairing the Nth field Name with the
   * Nth FieldType from the same definition XML.
   */
  private final static String ATTRIBUTE_FIELDTYPE_SQL =
      "SELECT unnest(cast(xpath('//GPFieldInfoExs/GPFieldInfoEx/Name/text()', definition) as text)::text[]) as attribute," +
      "unnest(cast(xpath('//GPFieldInfoExs/GPFieldInfoEx/FieldType/text()', definition) as text)::text[]) as fieldType " +
      "FROM sde.gdb_items WHERE sde.gdb_items.name ILIKE ?";
  /**
   * Selects the Name of the field whose ModelName equals the item's SubtypeFieldName, and [1]
   * keeps only the first match.
   */
  private final static String SUBTYPE_ATTRIBUTE_SQL =
      "SELECT (xpath('//GPFieldInfoEx[ModelName/text()=/DEFeatureClassInfo/SubtypeFieldName/text()]/Name/text()', definition))[1]::text as attribute_name " +
          "FROM sde.gdb_items WHERE sde.gdb_items.name ILIKE ?";
  /**
   * Pairs each subtype code, cast to Integer, with its subtype name by position.
   */
  private final static String SUBTYPE_CODE_VALUE_SQL =
      "SELECT unnest(cast(xpath('//Subtypes/Subtype/SubtypeCode/text()', definition) as text)::Integer[]) as code, " +
              "unnest(cast(xpath('//Subtypes/Subtype/SubtypeName/text()', definition) as text)::text[]) as name " +
              "FROM sde.gdb_items WHERE sde.gdb_items.name ILIKE ?";
  /**
   * Unlike the other queries, the subtype name and table name are ${} StringTemplate placeholders
   * rather than bind parameters, and only fields with a non-empty DomainName are returned.
   */
  private final static String SUBTYE_DOMAINS_SQL =
      "SELECT " +
          "unnest(cast(xpath('//Subtypes/Subtype[SubtypeName/text()=\"${subtypeName}\"]/FieldInfos/SubtypeFieldInfo[DomainName/text()!=\"\"]/*[self::FieldName]/text()',definition) as text)::text[]) as attributeName," +
          "unnest(cast(xpath('//Subtypes/Subtype[SubtypeName/text()=\"${subtypeName}\"]/FieldInfos/SubtypeFieldInfo[DomainName/text()!=\"\"]/*[self::DomainName]/text()',definition) as text)::text[]) as domainName " +
          "FROM sde.gdb_items WHERE sde.gdb_items.name ILIKE '${tableName}'";
  /**
   * Lists the name and code pairs of one coded-value domain, looked up by the domain's item name.
   */
  private final static String CODE_VALUE_SQL =
      "SELECT " +
              "unnest(CAST(xpath('//CodedValue/Name/text()',definition) AS text)::text[]) AS name," +
              "unnest(CAST(xpath('//CodedValue/Code/text()',definition) AS text)::text[]) AS code " +
              "FROM sde.gdb_items WHERE sde.gdb_items.name ILIKE ?";
  /**
   * Maps each field that has a non-empty DomainName to that domain name. getColumnsForSDETable
   * reads the result by column position.
   */
  private final static String ATTRIBUTE_DOMAIN_SQL =
      "SELECT unnest(cast(xpath('//GPFieldInfoExs/GPFieldInfoEx[DomainName/text()!=\"\"]/*[self::Name]/text()',definition) as text)::text[]) as attribute_name," +
              "unnest(cast(xpath('//GPFieldInfoExs/GPFieldInfoEx[DomainName/text()!=\"\"]/*[self::DomainName]/text()',definition) as text)::text[]) as domainName " +
              "FROM sde.gdb_items WHERE sde.gdb_items.name ILIKE ?";
  /**
   * Chooses between the SDE and non-SDE branches in getTables, getTableDetails and
   * getSubtypeField.
   */
  private final SpatialType spatialType;


  public PostgreSQLCatalogService(DataSource dataSource, SpatialType spatialType, boolean hasWritePermission) {
    // The runner and the direct connections share one dataSource, so both see the same database.
    super(new PostgreSQLRunner(dataSource), dataSource, hasWritePermission, IdentifierEnquoterPostgres.ENQUOTER);
    this.spatialType = spatialType;
  }

  /**
   * Returns the primary key as column ids, or an empty list if any key column is not among
   * validColumns. For example, if the key is (id, shape) and shape was dropped during column
   * discovery, the key is discarded as a whole.
   */
  private static List<String> getPrimaryKeys(DatabaseMetaData metaData, Table pgTable, Set<String> validColumns) throws SQLException {
    List<String> keys = new ArrayList<>();
    try (ResultSet resultSet = metaData.getPrimaryKeys(null, pgTable.getSchema(), pgTable.getName())) {
      boolean isValid = true;
      // The loop stops at the first key column that fails the check. The ids already added are
      // then thrown away by the isValid test below.
      while (resultSet.next() && isValid) {
        String columnName = resultSet.getString(COLUMN_NAME);
        CatalogId catalogId = CatalogId.createColumn(pgTable.getSchema(), pgTable.getName(), columnName);
        keys.add(catalogId.getId());
        // the key is only usable if every key column is one of the known columns
        isValid = validColumns.contains(columnName);
      }
      if (isValid) {
        return keys;
      } else {
        return Collections.emptyList();
      }
    }
  }

  /**
   * Groups JDBC index rows by index name into CatalogIndexInfo entries. An index is kept only if
   * every column it covers is in columnByName.
   */
  private static List<CatalogIndexInfo> getIndexInfo(DatabaseMetaData metaData, Table pgTable, Map<String, PostgreSQLColumn> columnByName) throws SQLException {
    Map<String, List<PostgreSQLColumn>> columnByIndex = new HashMap<>();
    Map<String, Boolean> indexUniqueness = new HashMap<>();
    Set<String> indexBlocklist = new HashSet<>();
    try (ResultSet rs = metaData.getIndexInfo(null, pgTable.getSchema(), pgTable.getName(), false, false)) {
      while (rs.next()) {
        String indexName = rs.getString("INDEX_NAME");
        // Once an index is blocklisted, its later rows are skipped, so a partly built entry cannot
        // come back.
        if (!indexBlocklist.contains(indexName)) {
          String columnName = rs.getString(COLUMN_NAME);
          boolean isUnique = !rs.getBoolean("NON_UNIQUE");
          // Uniqueness is overwritten on each row of the index, so the last row read decides it.
          indexUniqueness.put(indexName, isUnique);
          PostgreSQLColumn postgreSQLColumn = columnByName.get(columnName);
          if (postgreSQLColumn != null) {
            columnByIndex.computeIfAbsent(indexName, k -> new ArrayList<>()).add(postgreSQLColumn);
          } else {
            indexBlocklist.add(indexName);
            // Removing the partial entry matters when earlier columns of the same index were
            // already added.
            columnByIndex.remove(indexName);
          }
        }
      }
      List<CatalogIndexInfo> indexInfos = new ArrayList<>();
      for (Map.Entry<String, List<PostgreSQLColumn>> entry : columnByIndex.entrySet()) {
        // An index counts as SPATIAL only when all its columns are geometry. A mixed index such as
        // (shape, id) is ATTRIBUTE.
        IndexInfo.IndexType indexType = entry.getValue().stream().allMatch(c -> c.getType() == FieldType.GEOMETRY) ? IndexInfo.IndexType.SPATIAL : IndexInfo.IndexType.ATTRIBUTE;
        List<String> columnIds = entry.getValue().stream().map(CatalogColumn::getId).collect(Collectors.toList());
        indexInfos.add(new CatalogIndexInfo(indexType, columnIds, indexUniqueness.get(entry.getKey()), entry.getKey()));
      }
      return indexInfos;
    }
  }

  /**
   * Builds one PostgreSQLColumn per column whose JDBC type maps to a FieldType. Columns with
   * unknown types are skipped silently. A null attributeDomainMap means no domain lookup is done.
   */
  private List<PostgreSQLColumn> getColumnsForTable(DatabaseMetaData metaData, Table pgTable, Map<String, String> attributeDomainMap) throws SQLException {
    List<PostgreSQLColumn> columns = new ArrayList<>();
    try (ResultSet columnRs = metaData.getColumns(null, pgTable.getSchema(), pgTable.getName(), null)) {
      while (columnRs.next()) {
        String columnName = columnRs.getString("COLUMN_NAME");
        int sqlType = columnRs.getInt("DATA_TYPE");
        String typeName = columnRs.getString("TYPE_NAME");
        Optional<FieldType> typeIfExists = PostgreSQLTypeLookup.lookupFieldType(sqlType, typeName);
        if (typeIfExists.isPresent()) {
          FieldType type = typeIfExists.get();
          CodedValueDomainDataset codedValueDomainDataset = null;
          if (attributeDomainMap != null && attributeDomainMap.containsKey(columnName)) {
            String domainName = attributeDomainMap.get(columnName);
            // Runs one coded-value query per column that has a domain. An empty result leaves the
            // column without a domain.
            List<CodedValue> codedValues = sqlRunner.query(CODE_VALUE_SQL, Collections.singletonList(domainName), resultSet -> SharedCatalogServiceUtil.getCVFromResultSet(type, resultSet), CancellationService.noop());
            codedValueDomainDataset = !codedValues.isEmpty() ? new CodedValueDomainDataset(domainName, codedValues) : null;
          }
          // The domain found above is attached only to non-geometry columns.
          if (type == FieldType.GEOMETRY) {
            SpatialType spType = PostgreSQLTypeLookup.lookupSpatialExtensionType(typeName);
            // A geometry column is left out when its geometry type or spatial reference cannot be
            // found, for example when every row's geometry is null or empty.
            Optional<PostgreSQLColumn> geometryColumn = createSpatialField(pgTable, columnName, type, spType);
            geometryColumn.ifPresent(columns::add);
          } else {
            columns.add(new PostgreSQLColumn(new PostgreSQLColumn.Builder(CatalogId.createColumn(pgTable.getSchema(), pgTable.getName(), columnName)).withDomain(codedValueDomainDataset).withType(type)));
          }
        }
      }
      // A table with no usable columns is rejected rather than returned with an empty column list.
      if (columns.isEmpty()) {
        throw Errors.INVALID_TABLE.exception("table", pgTable.getSchema() + "." + pgTable.getName());
      }
    }
    return columns;
  }

  /**
   * Both lookups query the table's data, so the column's description depends on the first
   * non-null, non-empty row.
   */
  private Optional<PostgreSQLColumn> createSpatialField(Table pgTable, String columnName, FieldType type, SpatialType spatialType) throws SQLException {
    SpatialReferenceSde spatialReference = getSpatialReference(pgTable.getSchema(), pgTable.getName(), columnName, spatialType);
    GeometryType geometryType = getGeometryType(pgTable.getSchema(), pgTable.getName(), columnName, spatialType);
    if (geometryType != null && spatialReference != null) {
      return Optional.of(new PostgreSQLColumn(new PostgreSQLColumn.Builder(CatalogId.createColumn(pgTable.getSchema(), pgTable.getName(), columnName))
          .withGeometryType(geometryType)
          .withSpatialReference(spatialReference)
          .withSpatialType(spatialType)
          .withType(type)));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Reads the OGC geometry type name from one non-null, non-empty row, using SDE or PostGIS
   * function names. Returns null when no such row exists.
   */
  private GeometryType getGeometryType(String schema, String table, String columnName, SpatialType spatialType) throws SQLException {
    OGCFunctions OGCFunctions = spatialType == SpatialType.SDE ? OGCFunctionsSDE.INSTANCE : OGCFunctionsPostGIS.INSTANCE;
    // The positional %n$ indexes let the enquoted column appear twice: %3 is the type function
    // call, %4 is the emptiness test.
    String sql = String.format("select %3$s as geometry_type from %1$s where %2$s is not null and not %4$s limit 1",
        ENQUOTER.enquote(new CatalogTable(schema, table)),
        ENQUOTER.enquote(columnName),
        OGCFunctions.geometryType(ENQUOTER.enquote(columnName)),
        OGCFunctions.ST_IsEmpty(ENQUOTER.enquote(columnName)));
    try (Connection connection = dataSource.getConnection()) {
      try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
        if (resultSet.next()) {
          String geometryType = resultSet.getString("geometry_type");
          // The result depends on GeometryType.fromOgc recognising the returned name.
          return GeometryType.fromOgc(geometryType);
        }
      }
    }
    return null;
  }

  /**
   * Joins the first non-null, non-empty geometry's SRID to the SDE or PostGIS spatial reference
   * table. Returns null if the table has no such row. Spatial types other than SDE and PostGIS are
   * rejected.
   */
  @Nullable
  private SpatialReferenceSde getSpatialReference(String schema, String table, String column, SpatialType spatialType) throws SQLException {
    String template = "";
    if (spatialType == SpatialType.SDE) {
      template =
          "SELECT " +
              " srs.srid " +
              " , srs.organization as auth_name " +
              " , srs.cs_id as auth_srid " +
              " , srs.definition as srtext " +
              "from ${table} gc " +
              "join st_spatial_references srs " +
              "ON sde.ST_SRID(gc.${column}) = srs.srid " +
              "where gc.${column} is not null and " +
              "      not sde.ST_IsEmpty(gc.${column})" +
              "limit 1";
    } else if (SpatialType.isPostGIS(spatialType)) {
      template =
          "select srid, auth_name " +
              "  ,auth_srid " +
              "  ,srtext " +
              "from ${table} gc " +
              "  join spatial_ref_sys srs " +
              "    on ST_Srid(gc.${column}) = srs.srid " +
              "where gc.${column} is not null and " +
              "      not ST_IsEmpty(gc.${column}::geometry) " +
              "limit 1 ";
    } else {
      throw new IllegalStateException("cannot get spatial reference information for spatial type " + spatialType);
    }
    // Table and column are enquoted before substitution because the template inserts them as raw
    // SQL text.
    String sql = new StringTemplate(template)
        .put("table", ENQUOTER.enquote(schema) + "." + ENQUOTER.enquote(table))
        .put("column", ENQUOTER.enquote(column))
        .build();
    try (Connection connection = dataSource.getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          int srid = resultSet.getInt("srid");
          String auth = resultSet.getString("auth_name");
          int authSrid = resultSet.getInt("auth_srid");
          String srtext = resultSet.getString("srtext");
          SpatialReference generatedSR;
          // EPSG-registered systems are built from their authority code (for example auth_srid
          // 4326). Other systems are built from their WKT text.
          if ("EPSG".equals(auth)) {
            generatedSR = SpatialReference.from(authSrid);
          } else {
            generatedSR = SpatialReference.from(srtext);
          }
          // A missing or zero wkid keeps only the WKT and the database srid, so no well-known id
          // is reported.
          if (generatedSR.getWkid() == null || generatedSR.getWkid() == 0) {
            return new SpatialReferenceSde(null, null, generatedSR.getWkt(), srid);
          } else {
            return new SpatialReferenceSde(generatedSR.getWkid(), generatedSR.getLatestWkid(), generatedSR.getWkt(), srid);
          }
        }
      }
    }
    return null;
  }

  @Override
  public TableList<CatalogTable> getTables() {
    // Lists base tables, views and populated materialized views, then removes configured schemas
    // and tables and names matching the two unanchored regexes. '\$IN_*' drops any name containing
    // a literal $IN, and 'insights_gp_*' drops any name containing insights_gp.
    String templateStr =
        "select * from " +
            "(select table_schema " +
            " , table_name " +
            "from information_schema.tables " +
            "union " +
            "select schemaname  as table_schema, " +
            " matviewname as table_name " +
            "from pg_matviews " +
            "where ispopulated=true ) a " +
            "where table_schema not in (${excluded_schemas}) " +
            "  and table_name not in (${excluded_tables}) " +
            "  and table_name !~ '\\$IN_*' " +
            "  and table_name !~ 'insights_gp_*'";
    StringTemplate template = new StringTemplate(templateStr)
        .put("excluded_schemas", Settings.EXCLUDE_SCHEMAS.get())
        .put("excluded_tables", Settings.EXCLUDE_TABLES.get());
    String sql = template.build();
    // For SDE databases, names registered in sde.sde_table_registry with the tested object_flags
    // bit pattern are also excluded.
    if (spatialType == SpatialType.SDE) {
      sql += " and table_name NOT IN (SELECT table_name " +
          " FROM sde.sde_table_registry " +
          "  WHERE ((object_flags::bit (32) & 1048576::bit (32)) <> 0::bit (32)) " +
          "   OR ((object_flags::bit (32) & 8::bit (32)) <> 0::bit (32) " +
          "   AND (object_flags::bit (32) & 65536::bit (32)) = 0::bit (32)) )";
    }
    return sqlRunner.query(sql, rs -> {
      List<CatalogTable> tables = new ArrayList<>();
      while (rs.next()) {
        String schema = rs.getString("table_schema");
        String table = rs.getString("table_name");
        // we don't want to include additional gdb tables in the GDB
        if (spatialType == SpatialType.SDE && ("sde".equalsIgnoreCase(schema) && GDBTablesUtils.isSdeGDBTable(table) || GDBTablesUtils.isAdditionalGDBTable(table))) {
          continue;
        }
        tables.add(new CatalogTable(schema, table));
      }
      return new TableList<>(tables);
    }, CancellationService.noop());
  }

  @Override
  public CatalogTableDetails<PostgreSQLColumn> getTableDetails(Table table) {
    // One connection serves the column, key and index metadata calls, and it is closed before the
    // details are returned.
    try (Connection connection = dataSource.getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      List<PostgreSQLColumn> columns;
      if (spatialType == SpatialType.SDE) {
        columns = getColumnsForSDETable(table, metaData);
      } else {
        columns = getColumnsForTable(metaData, table, null);
      }
      // Keys and indexes are checked against this map, so columns skipped during discovery also
      // invalidate keys and indexes that use them.
      Map<String, PostgreSQLColumn> columnByName = columns.stream().collect(Collectors.toMap(CatalogColumn::getName, column -> column));
      List<String> keys = getPrimaryKeys(metaData, table, columnByName.keySet());
      List<CatalogIndexInfo> indexInfos = getIndexInfo(metaData, table, columnByName);
      return new CatalogTableDetails<>(keys, columns, indexInfos);
    } catch (SQLException e) {
      // SQL failures are wrapped into the connector's own exception type rather than propagated as
      // SQLException.
      throw PostgreSQLRunner.toInsightsException(e);
    }
  }

  /**
   * Resolves the database-qualified name once and uses it for both the domain-existence check and
   * the attribute-to-domain map.
   */
  private List<PostgreSQLColumn> getColumnsForSDETable(Table pgTable, DatabaseMetaData metaData) throws SQLException {
    String fullyQualifiedTableName = SharedCatalogServiceUtil.getFullyQualifiedTableName(sqlRunner, DB_SQL, pgTable);
    boolean hasDomains = sqlRunner.query(CHECK_DOMAIN_IN_DATASET_SQL, Collections.singletonList(fullyQualifiedTableName), ResultSet::next, CancellationService.noop());
    Map<String, String> attributeDomainMap = sqlRunner.query(ATTRIBUTE_DOMAIN_SQL, Collections.singletonList(fullyQualifiedTableName), resultSet -> {
      Map<String, String> attributeDomain = new HashMap<>();
      while (resultSet.next()) {
        attributeDomain.put(resultSet.getString(1), resultSet.getString(2));
      }
      return attributeDomain;
    }, CancellationService.noop());
    // The attribute-domain map is used only when the dataset has DomainInDataset relationships.
    // Otherwise no coded values are looked up.
    return hasDomains ? getColumnsForTable(metaData, pgTable, attributeDomainMap) : getColumnsForTable(metaData, pgTable, null);
  }

  @Override
  public String getSubtypeField(Table table, Map<String, String> columnFieldNameMap) {
    // Subtypes exist only in SDE geodatabases. Any other spatial type returns null without
    // querying.
    if (spatialType == SpatialType.SDE) {
      String fullyQualifiedTableName = SharedCatalogServiceUtil.getFullyQualifiedTableName(sqlRunner, DB_SQL, table);
      return SharedCatalogServiceUtil.getSubtypeFieldName(sqlRunner, SUBTYPE_ATTRIBUTE_SQL, fullyQualifiedTableName, columnFieldNameMap);
    }
    return null;
  }

  @Override
  public Collection<SubtypeDataset> getSubtypes(Table table, TableDetails<PostgreSQLColumn> tableDetails, Map<String, String> columnFieldNameMap) {
    // Unlike getSubtypeField, this does not check spatialType and queries the sde tables directly.
    String fullyQualifiedTableName = SharedCatalogServiceUtil.getFullyQualifiedTableName(sqlRunner, DB_SQL, table);
    boolean hasDomains = sqlRunner.query(CHECK_DOMAIN_IN_DATASET_SQL, Collections.singletonList(fullyQualifiedTableName), ResultSet::next, CancellationService.noop());
    // Subtype lookup is gated on DomainInDataset relationships existing. Without them an empty
    // collection is returned.
    if (hasDomains) {
      Map<Long, String> subtypesCodeValue = SharedCatalogServiceUtil.getSubtypesCodeValue(sqlRunner, SUBTYPE_CODE_VALUE_SQL, fullyQualifiedTableName);
      Map<String, String> attributeFieldTypeMap = SharedCatalogServiceUtil.getAttributeFieldType(sqlRunner, ATTRIBUTE_FIELDTYPE_SQL, fullyQualifiedTableName);
      return SharedCatalogServiceUtil.getSubtypesCollection(sqlRunner, SUBTYE_DOMAINS_SQL, CODE_VALUE_SQL, fullyQualifiedTableName, subtypesCodeValue, attributeFieldTypeMap, columnFieldNameMap);
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  protected String queryWithLimit(String query, List<PostgreSQLColumn> columns, int limit) {
    // Wraps the query as a subquery, for example "select a from b" with limit 10 becomes "SELECT *
    // FROM (select a from b) t LIMIT 10". The columns argument is not used.
    return String.format("SELECT * FROM (%s) t LIMIT %s", query, limit);
  }

  @Override
  public boolean columnExists(String schemaName, String tableName, String columnName) {
    // attnum > 0 excludes system columns and NOT attisdropped excludes dropped ones. Names are
    // compared exactly, with no case folding.
    String sql = """
        SELECT 1 FROM pg_attribute WHERE attrelid = (
            SELECT c.oid
            FROM pg_class c
            JOIN pg_namespace n ON n.oid = c.relnamespace
            WHERE
                n.nspname = ?
                AND c.relname = ?
            ) AND attname = ? AND NOT attisdropped AND attnum > 0""";
    return sqlRunner.query(sql, List.of(schemaName, tableName, columnName), ResultSet::next, CancellationService.noop());
  }

  @Override
  public boolean tableOrViewExists(String schemaName, String tableName) {
    // Materialized views are absent from information_schema.tables, hence the union with
    // pg_matviews. The schema and table are bound twice, once per branch.
    String sql = """
        SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME=? 
        UNION SELECT 1 FROM pg_matviews WHERE schemaname=? AND matviewname=?""";
    return sqlRunner.query(sql, List.of(schemaName, tableName, schemaName, tableName), ResultSet::next, CancellationService.noop());
  }
}
