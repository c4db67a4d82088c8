/*
 * Describes the tables and columns of an Oracle database for a catalog service. It lists visible
 * tables and views and reads column types from the metadata of a zero-row query. For each geometry
 * column it reads one sample row to find the geometry type and spatial reference. When the
 * service's spatial type is ST_GEOMETRY, it also reads coded value domains and subtypes from the
 * XML item definitions in the SDE geodatabase views. getTableDetails builds the column list first,
 * because the index and primary key lookups that follow are filtered against those column names.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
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
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.Oracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.catalog.OracleColumn;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.SpatialReferenceSde;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import oracle.spatial.geometry.JGeometry;

public class OracleCatalogService extends AbstractCatalogService<OracleColumn> implements WithSubTypes<OracleColumn> {
  private static final Logger LOG = LoggerFactory.getLogger(OracleCatalogService.class);
  private static final String COLUMN_NAME = "COLUMN_NAME";
  private static final String INDEX_NAME = "INDEX_NAME";
  private static final String IS_UNIQUE = "IS_UNIQUE";
  /**
   * These lower-case labels still match the upper-case aliases in the geometry queries, because
   * JDBC column label lookup ignores case.
   */
  private static final String SRID = "srid";
  private static final String SRTEXT = "srtext";
  private static final String AUTH_NAME = "auth_name";
  private static final String AUTH_SRID = "auth_srid";
  private static final String GTYPE = "gtype";
  /**
   * Finds DomainInDataset relationships whose origin item name matches the bound schema.table
   * name, ignoring case; callers only test whether any row comes back.
   */
  private static final String CHECK_DOMAIN_IN_DATASET_SQL = "" +
      "SELECT reltypes.name AS type, " +
      "    origin_items.name AS origin_name, " +
      "    dest_items.name AS dest_name " +
      "FROM sde.gdb_items_vw origin_items," +
      "sde.GDB_ITEMRELATIONSHIPS_VW relationships," +
      "sde.GDB_ITEMS_VW dest_items," +
      "sde.GDB_ITEMRELATIONSHIPTYPES reltypes " +
      "WHERE origin_items.UUID = relationships.originid " +
      "AND dest_items.UUID = relationships.destid " +
      "AND relationships.type = reltypes.UUID " +
      "AND reltypes.name = 'DomainInDataset' " +
      "AND upper(origin_items.name) = upper(?)";
  /**
   * Expands the item's XML definition into one row per field with a non-empty DomainName, pairing
   * the field name with its domain name.
   */
  private static final String ATTRIBUTE_DOMAIN_SQL = "" +
      "SELECT " +
      "EXTRACTVALUE(fields.column_value, '/GPFieldInfoEx/Name') AS attributeName, " +
      "EXTRACTVALUE(fields.column_value, '/GPFieldInfoEx/DomainName') AS domainName " +
      "FROM sde.gdb_items_vw, " +
      "TABLE(XMLSEQUENCE(XMLType(Definition).Extract('/*/GPFieldInfoExs/GPFieldInfoEx[DomainName/text()!=\"\"]'))) fields " +
      "WHERE upper(Name) = upper(?)";
  /**
   * Same expansion as the domain query, but over every field, pairing each field name with its
   * FieldType.
   */
  private static final String ATTRIBUTE_FIELDTYPE_SQL = "" +
      "SELECT " +
      "EXTRACTVALUE(fields.column_value, '/GPFieldInfoEx/Name') AS attributeName, " +
      "EXTRACTVALUE(fields.column_value, '/GPFieldInfoEx/FieldType') AS fieldType " +
      "FROM sde.gdb_items_vw, " +
      "TABLE(XMLSEQUENCE(XMLType(Definition).Extract('/*/GPFieldInfoExs/GPFieldInfoEx'))) fields " +
      "WHERE upper(Name) = upper(?)";
  /**
   * Returns the Name of the field whose ModelName equals the SubtypeFieldName declared in the
   * feature class definition.
   */
  private static final String SUBTYPE_ATTRIBUTE_SQL = "" +
      "SELECT EXTRACTVALUE(xmltype(items.definition), '//GPFieldInfoEx[ModelName/text()=/DEFeatureClassInfo/SubtypeFieldName]/Name') AS attributeName " +
      "FROM sde.gdb_items_vw items " +
      "INNER JOIN sde.gdb_itemtypes itemtypes ON items.Type = itemtypes.UUID " +
      "WHERE upper(items.NAME) = upper(?)";
  /**
   * One row per subtype in the definition, giving its code and its display name.
   */
  private static final String SUBTYPE_CODE_VALUE_SQL = "" +
      "SELECT EXTRACTVALUE(fields.column_value, '/Subtype/SubtypeCode') AS Code, " +
      "EXTRACTVALUE(fields.column_value, '/Subtype/SubtypeName') AS Description " +
      "FROM sde.gdb_items_vw, " +
      "TABLE(XMLSEQUENCE(XMLType(Definition).Extract('/DEFeatureClassInfo/Subtypes/Subtype'))) fields " +
      "WHERE upper(Name) = upper(?)";
  /**
   * Has no bind parameter: ${subtypeName} and ${tableName} are template placeholders, one in the
   * XPath predicate and one in the WHERE literal, so they must be filled in before the query runs.
   */
  private static final String SUBTYE_DOMAINS_SQL = "" +
      "SELECT EXTRACTVALUE(fields.column_value, '/SubtypeFieldInfo/FieldName') AS attributeName, " +
      "EXTRACTVALUE(fields.column_value, '/SubtypeFieldInfo/DomainName') AS domainName " +
      "from sde.gdb_items_vw, " +
      "TABLE(XMLSEQUENCE(XMLType(Definition).Extract('/DEFeatureClassInfo/Subtypes/Subtype[SubtypeName/text()=\"${subtypeName}\"]/FieldInfos/SubtypeFieldInfo[DomainName/text()!=\"\"]'))) fields " +
      "WHERE upper(Name) = upper('${tableName}')";
  /**
   * Lists the name and code of each coded value in the domain whose item name matches the
   * parameter; it runs once for each domain-bearing column and is also passed on for subtypes.
   */
  private static final String CODE_VALUE_SQL = "" +
      "SELECT EXTRACTVALUE(CodedValues.COLUMN_VALUE, 'CodedValue/Name') AS Name, " +
      "EXTRACTVALUE(CodedValues.COLUMN_VALUE, 'CodedValue/Code') AS Code " +
      "FROM SDE.GDB_ITEMS_VW items " +
      "INNER JOIN SDE.GDB_ITEMTYPES itemtypes ON items.Type = itemtypes.UUID, " +
      "TABLE(XMLSEQUENCE(XMLType(Definition).Extract ('/GPCodedValueDomain2/CodedValues/CodedValue'))) CodedValues " +
      "WHERE upper(items.Name) = upper(?)";

  /**
   * Fixed at construction; ST_GEOMETRY changes table listing, turns on domain lookups and enables
   * the subtype field query.
   */
  private final SpatialType spatialType;

  /**
   * The base class gets an OracleRunner over the same data source that getPrimaryKeys later uses
   * directly, plus the Oracle identifier quoter.
   */
  public OracleCatalogService(DataSource dataSource, SpatialType spatialType, boolean hasWritePermission) {
    super(new OracleRunner(dataSource), dataSource, hasWritePermission, IdentifierEnquoterOracle.ENQUOTER);
    this.spatialType = spatialType;
  }

  /**
   * Reads column 1 of the sample row as an SDO geometry struct; this works because the SDO sample
   * query selects the geometry column first.
   */
  private static Optional<GeometryType> getGeometryType(ResultSet rs) throws SQLException {
    JGeometry jeom = OracleUtils.loadJGeom((Struct) rs.getObject(1));

    // points are loaded as is
    if (!jeom.isPoint()) {
      try {
        Oracle.checkInvalidGeometryTypes(jeom.getElemInfo());
      } catch (IllegalArgumentException e) {
        LOG.warn(e.getMessage());
        // return none if the geometry contains invalid type
        return Optional.empty();
      }
    }

    // A type code with no exact GeometryType match also gives empty.
    return Optional.ofNullable(Oracle.getGeometryTypePerfectMatch(jeom.getType()));
  }

  private static Optional<GeometryType> getSTGeometryType(ResultSet rs) throws SQLException {
    // GTYPE holds the name from sde.st_geometryType, such as "ST_Point".
    String gtype = rs.getString(GTYPE);
    return Optional.ofNullable(Oracle.getSTGeometryTypePerfectMatch(gtype));
  }

  /**
   * Returns Properties with "geometryType" and "spatialRef", or null when the geometry type or the
   * spatial reference cannot be found. rs.getInt returns 0 for SQL NULL, so srid and authSrid are
   * 0 when the LEFT JOIN found no reference row.
   */
  private static Properties getGeometryDetailsFromRecord(ResultSet rs, String dataType) throws SQLException {

    Properties details = new Properties();
    SpatialReference spatialReference = null;
    int srid = rs.getInt(SRID);
    String authName = rs.getString(AUTH_NAME);
    int authSrid = rs.getInt(AUTH_SRID);

    // This comparison ignores case; any type other than SDE.ST_GEOMETRY takes the SDO path.
    if (!"SDE.ST_GEOMETRY".equalsIgnoreCase(dataType)) {
      Optional<GeometryType> geometryType = getGeometryType(rs);
      if (geometryType.isEmpty()) {
        return null;
      }
      details.put("geometryType", geometryType.get());

      // get projection
      if (authName != null && authName.toLowerCase().contains(("EPSG").toLowerCase())) {
        spatialReference = SpatialReference.from(authSrid);
      }
      if (spatialReference == null && srid != 0) {
        spatialReference = SpatialReference.from(srid);
      }
      // WKT is the last resort when neither numeric id gave a reference.
      String srtext = rs.getString(SRTEXT);
      if (spatialReference == null && srtext != null) {
        spatialReference = SpatialReference.from(srtext);
      }

    } else {    // st_geometry

      Optional<GeometryType> geometryType = getSTGeometryType(rs);
      if (geometryType.isEmpty()) {
        return null;
      }
      details.put("geometryType", geometryType.get());

      // The ST_GEOMETRY path builds the reference from WKT only and never from the numeric ids.
      String srtext = rs.getString(SRTEXT);
      if (srtext != null) {
        spatialReference = SpatialReference.from(srtext);
      }
    }

    if (spatialReference != null) {
      // A missing or zero wkid gives a WKT-only reference with null ids. The database srid is kept
      // in both branches.
      if (spatialReference.getWkid() == null || spatialReference.getWkid() == 0) {
        details.put("spatialRef", new SpatialReferenceSde(null, null, spatialReference.getWkt(), srid));
      } else {
        details.put("spatialRef", new SpatialReferenceSde(spatialReference.getWkid(), spatialReference.getLatestWkid(), spatialReference.getWkt(), srid));
      }
      return details;
    }

    // Reached when the geometry type was found but no spatial reference could be built; the caller
    // then drops the column.
    return null;
  }

  /**
   * Opens its own connection from the data source and returns key columns as catalog column ids,
   * in the order the driver reports them.
   */
  private List<String> getPrimaryKeys(Table table, Set<String> validColumns) {
    try (Connection connection = dataSource.getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      // A null catalog leaves the search unnarrowed by catalog; the schema and table names are
      // passed exactly as stored on the Table.
      try (ResultSet resultSet = metaData.getPrimaryKeys(null, table.getSchema(), table.getName())) {
        List<String> keys = new ArrayList<>();
        while (resultSet.next()) {
          String columnName = resultSet.getString(COLUMN_NAME);
          CatalogId columnId = CatalogId.createColumn(table.getSchema(), table.getName(), columnName);
          if (validColumns.contains(columnId.getColumn())) {
            keys.add(columnId.getId());
          } else {
            // no primary key if it contains a column that is not among the table's valid columns
            return Collections.emptyList();
          }
        }
        return keys;
      }
    } catch (SQLException e) {
      // SQL failures are turned into the runner's own exception type.
      throw OracleRunner.toInsightsException(e);
    }
  }

  /**
   * Reads one row per (index, column) pair from the data dictionary and groups the columns by
   * index name. An index is kept only if every one of its columns is in columnByName.
   */
  private List<CatalogIndexInfo> getIndexInfo(Table table, Map<String, OracleColumn> columnByName) {
    Map<String, List<OracleColumn>> columnByIndex = new HashMap<>();
    Map<String, Boolean> indexUniqueness = new HashMap<>();
    Set<String> indexBlocklist = new HashSet<>();
    String sql = "" +
      "SELECT ai.index_name AS INDEX_NAME, " +
      "       CASE ai.index_type WHEN 'DOMAIN' THEN 'SPATIAL' ELSE 'ATTRIBUTE' END AS TYPE, " +
      "       CASE ai.uniqueness WHEN 'UNIQUE' THEN 1 ELSE 0 END AS IS_UNIQUE, " +
      "       uic.column_name AS COLUMN_NAME " +
      "FROM all_indexes ai " +
      "INNER JOIN ALL_IND_COLUMNS uic ON ai.table_name = uic.table_name AND ai.index_name = uic.index_name " +
      "       AND ai.owner = uic.index_owner AND ai.table_owner = uic.table_owner " +
      "WHERE ai.owner = ? AND ai.table_name = ?";
    List<Object> params = Arrays.asList(table.getSchema(), table.getName());
    sqlRunner.query(sql, params, rs -> {
      while (rs.next()) {
        // skip the index if at least one of its columns is not in columnByName
        String indexName = rs.getString(INDEX_NAME);
        if (indexBlocklist.contains(indexName)) {
          continue;
        }
        boolean isUnique = rs.getInt(IS_UNIQUE) == 1;
        String columnName = rs.getString(COLUMN_NAME);
        // Uniqueness is recorded for every row read, but only indexes still in columnByIndex are
        // looked up later.
        indexUniqueness.put(indexName, isUnique);
        OracleColumn column = columnByName.get(columnName);
        if (column != null) {
          columnByIndex.computeIfAbsent(indexName, k -> new ArrayList<>()).add(column);
        } else {
          indexBlocklist.add(indexName);
          columnByIndex.remove(indexName);
        }
      }
      return null;
    }, CancellationService.noop());
    List<CatalogIndexInfo> indexInfos = new ArrayList<>();
    for (Map.Entry<String, List<OracleColumn>> entry : columnByIndex.entrySet()) {
      IndexInfo.IndexType indexType;
      // SPATIAL only when every column is a geometry; the TYPE column computed by the SQL is not
      // read.
      if (entry.getValue().stream().allMatch(c -> c.getType() == FieldType.GEOMETRY)) {
        indexType = IndexInfo.IndexType.SPATIAL;
      } else {
        indexType = IndexInfo.IndexType.ATTRIBUTE;
      }
      List<String> columnIds = entry.getValue().stream().map(CatalogColumn::getId).collect(Collectors.toList());
      indexInfos.add(new CatalogIndexInfo(indexType, columnIds, indexUniqueness.get(entry.getKey()), entry.getKey()));
    }
    return indexInfos;
  }

  /**
   * Builds a one-row sample query for the column's geometry flavour. Quoted identifiers go into
   * the SQL text, while table and column names are bound for the metadata subquery.
   */
  private Properties getGeometryProperties(CatalogId catalogId, String dataType) {
    String sql = "";

    // Unlike the check in getGeometryDetailsFromRecord, this comparison is exact and
    // case-sensitive.
    if ("MDSYS.SDO_GEOMETRY".equals(dataType)) {

      // The LEFT JOIN keeps the row when no spatial reference matches, leaving the srid fields
      // NULL. ROWNUM = 1 limits the read to the first non-null geometry, so an empty table or an
      // all-null column returns no row.
      sql = new StringTemplate("SELECT a.${column}, cs.srid AS SRID, cs.auth_name AS AUTH_NAME, cs.srid AS AUTH_SRID, cs.wktext AS SRTEXT, " +
        "(SELECT DIMINFO FROM user_sdo_geom_metadata " +
        " WHERE TABLE_NAME = ? " +
        " AND COLUMN_NAME = ?) AS DIMINFO " +
        "FROM ${schema}.${table} a " +
        "LEFT JOIN  mdsys.cs_srs cs ON a.${column}.sdo_srid = cs.srid " +
        "WHERE  a.${column} IS NOT NULL " +
        "AND ROWNUM = 1")
        .put("schema", IdentifierEnquoterOracle.ENQUOTER.enquote(catalogId.getSchema()))
        .put("table", IdentifierEnquoterOracle.ENQUOTER.enquote(catalogId.getTable()))
        .put("column", IdentifierEnquoterOracle.ENQUOTER.enquote(catalogId.getColumn()))
        .build();

    } else if ("SDE.ST_GEOMETRY".equals(dataType)) {

      // gtype returns such as "ST_Point", "ST_MultiPoint", etc.

      sql = new StringTemplate("SELECT a.${column}, sde.st_geometryType(a.${column}) AS GTYPE, " +
        "cs.auth_srid AS SRID, cs.auth_name AS AUTH_NAME, cs.auth_srid AS AUTH_SRID, cs.srtext AS SRTEXT, " +
        "(SELECT COORD_DIMENSION FROM SDE.GEOMETRY_COLUMNS " +
        " WHERE F_TABLE_NAME = ? " +
        " AND F_GEOMETRY_COLUMN = ?) AS DIMINFO " +
        "FROM ${schema}.${table} a " +
        "LEFT JOIN  SDE.SPATIAL_REFERENCES cs ON sde.st_srid(a.${column}) = cs.auth_srid " +
        "WHERE  a.${column} IS NOT NULL " +
        "AND ROWNUM = 1")
        .put("schema", IdentifierEnquoterOracle.ENQUOTER.enquote(catalogId.getSchema()))
        .put("table", IdentifierEnquoterOracle.ENQUOTER.enquote(catalogId.getTable()))
        .put("column", IdentifierEnquoterOracle.ENQUOTER.enquote(catalogId.getColumn()))
        .build();

    } else {
      // Only the two geometry type names above are accepted.
      throw new IllegalArgumentException("type not supported");
    }

    // Bound in the order the placeholders appear in the subquery: table, then column.
    List<Object> params = Arrays.asList(catalogId.getTable(), catalogId.getColumn());
    return sqlRunner.query(sql, params, rs -> {
      // Only the first row is read; with no row the result is null and the column is dropped.
      if (rs.next()) {
        return getGeometryDetailsFromRecord(rs, dataType);
      }
      return null;
    }, CancellationService.noop());
  }

  /**
   * WHERE 1=0 returns no rows, but the result metadata still describes every column. Columns whose
   * type maps to no FieldType are skipped. A null domain map skips all domain lookups.
   */
  private List<OracleColumn> getColumnsForTable(Table table,
                                                Map<String, String> attributeDomainMap) {
    String sql = new StringTemplate("SELECT * FROM ${schema}.${table} WHERE 1=0")
      .put("schema", IdentifierEnquoterOracle.ENQUOTER.enquote(table.getSchema()))
      .put("table", IdentifierEnquoterOracle.ENQUOTER.enquote(table.getName()))
      .build();

    return sqlRunner.query(sql, rs -> {
      List<OracleColumn> columns = new ArrayList<>();
      ResultSetMetaData rsmd = rs.getMetaData();
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        String column = rsmd.getColumnName(i);
        CatalogId columnCatalogId = CatalogId.createColumn(table.getSchema(), table.getName(), column);

        String dataType = rsmd.getColumnTypeName(i);
        int sqlType = rsmd.getColumnType(i);
        int precision = rsmd.getPrecision(i);
        int scale = rsmd.getScale(i);
        FieldType fieldType = Oracle.getEsriFieldTypeForOracle(dataType, sqlType, precision, scale);
        if (fieldType != null) {
          CodedValueDomainDataset codedValueDomainDataset = null;
          // The lookup matches the column name from the result metadata exactly against the field
          // names taken from the definition XML.
          if (attributeDomainMap != null && attributeDomainMap.containsKey(column)) {
            String domainName = attributeDomainMap.get(column);
            // This runs one extra query per domain-bearing column, inside the outer result
            // callback.
            List<CodedValue> codedValues = sqlRunner.query(CODE_VALUE_SQL, Collections.singletonList(domainName),
                                                           resultSet -> SharedCatalogServiceUtil.getCVFromResultSet(fieldType, resultSet), CancellationService.noop());

            // A domain with no coded values is left off the column.
            codedValueDomainDataset = !codedValues.isEmpty() ? new CodedValueDomainDataset(domainName, codedValues) : null;
          }

          OracleColumn.Builder builder = new OracleColumn.Builder(columnCatalogId)
            .withDomain(codedValueDomainDataset)
            .withType(fieldType);

          // A geometry column is kept only when its properties resolve. Otherwise it is left out,
          // so a table whose only columns are unresolvable geometries ends in INVALID_TABLE.
          if (fieldType == FieldType.GEOMETRY) {
            Properties geometryProperties = getGeometryProperties(columnCatalogId, dataType);
            if (geometryProperties != null) {
              GeometryType geometryType = (GeometryType) geometryProperties.get("geometryType");
              SpatialReferenceSde sref = (SpatialReferenceSde) geometryProperties.get("spatialRef");
              // ignore column if spatial reference is not valid
              if (geometryType != null && sref != null) {
                Integer wkid = sref.getWkid();
                // Kept when the wkid is null (a WKT-only reference) or nonzero; a wkid of 0 drops
                // the column.
                if (wkid == null || wkid != 0) {
                  builder.withGeometryType(geometryType)
                    .withSpatialReference(sref)
                    .withSpatialType("MDSYS.SDO_GEOMETRY".equals(dataType) ? SpatialType.SDO_GEOMETRY : SpatialType.ST_GEOMETRY);
                  columns.add(builder.build());
                }
              }
            }
          } else {
            columns.add(builder.build());
          }
        }
      }

      // No usable column at all is an error that names schema.table.
      if (columns.isEmpty()) {
        throw Errors.INVALID_TABLE.exception("table", table.getSchema() + '.' + table.getName());
      }

      return columns;
    }, CancellationService.noop());
  }

  @Override
  public TableList<CatalogTable> getTables() {
    // Lists tables and views from all_catalog. Both exclusion placeholders are replaced with SQL
    // text built from the Oracle constant arrays.
    StringTemplate template = new StringTemplate(
      "SELECT owner, table_name " +
        "  FROM all_catalog t WHERE table_type IN ('TABLE', 'VIEW') " +
        "  AND owner NOT IN (${excluded_owners}) " +
        " AND ${excluded_tables}");

    // Entries are pasted into NOT IN (...) joined by ", ", so each must already be valid SQL
    // literal text.
    String excludedOwners = Arrays.stream(Oracle.EXCLUDE_OWNERS)
      .map(String::trim)
      .collect(Collectors.joining(", "));

    // Each entry becomes a NOT LIKE test, and the tests are joined with AND. Two entries x and y
    // give "table_name NOT LIKE x  AND  table_name NOT LIKE y".
    String hiddenTables = Arrays.stream(Oracle.EXCLUDE_TABLES)
      .map(String::trim)
      .map(s -> "table_name NOT LIKE " + s)
      .collect(Collectors.joining("  AND  "));

    String sql = template
      .put("excluded_tables", hiddenTables)
      .put("excluded_owners", excludedOwners)
      .build();

    // This clause is appended after the template is built and relies on the alias t from its FROM
    // clause.
    if (spatialType == SpatialType.ST_GEOMETRY) {
      // exclude registered tables by their object flags
      sql += " AND " +
        " NOT EXISTS (" +
        "        SELECT 1 FROM SDE.TABLE_REGISTRY  r" +
        "        WHERE t.table_name = r.table_name " +
        "         AND t.owner = r.owner " +
        "         AND ( " +
        "           ( BITAND (r.object_flags, 1048576)  > 0)" +
        "           OR (BITAND (r.object_flags, 8) > 0 AND BITAND (r.object_flags, 65536) = 0)" +
        "         )" +
        "   )";
    }

    return sqlRunner.query(sql, rs -> {
      List<CatalogTable> tables = new ArrayList<>();
      while (rs.next()) {
        String schema = rs.getString("OWNER");
        String table = rs.getString("TABLE_NAME");

        // && binds tighter than ||, so a row is skipped when it is an SDE geodatabase table in
        // schema sde, or an additional geodatabase table in any schema.
        if (spatialType == SpatialType.ST_GEOMETRY && ("sde".equalsIgnoreCase(schema) && GDBTablesUtils.isSdeGDBTable(table) || GDBTablesUtils.isAdditionalGDBTable(table)))
          continue;

        tables.add(new CatalogTable(schema, table));
      }
      return new TableList<>(tables);
    }, CancellationService.noop());
  }

  @Override
  public CatalogTableDetails<OracleColumn> getTableDetails(Table table) {
    List<OracleColumn> columns;
    if (spatialType == SpatialType.ST_GEOMETRY) {
      columns = getColumnsForSDETable(table);
    } else {
      columns = getColumnsForTable(table, null);
    }
    Map<String, OracleColumn> columnByName = columns.stream().collect(Collectors.toMap(CatalogColumn::getName, column -> column));
    List<CatalogIndexInfo> indexInfos = getIndexInfo(table, columnByName);
    List<String> keys = getPrimaryKeys(table, columnByName.keySet());
    return new CatalogTableDetails<>(keys, columns, indexInfos);
  }

  private List<OracleColumn> getColumnsForSDETable(Table table) {
    // Geodatabase item names are matched as schema.table, ignoring case inside the SQL.
    String fullyQualifiedTableName = table.getSchema() + "." + table.getName();

    // ResultSet::next is true as soon as one DomainInDataset relationship exists.
    boolean hasDomains = sqlRunner.query(CHECK_DOMAIN_IN_DATASET_SQL, Collections.singletonList(fullyQualifiedTableName), ResultSet::next, CancellationService.noop());

    // The domain map is always queried, but it is used only when the relationship check above
    // found a row.
    Map<String, String> attributeDomainMap = sqlRunner.query(ATTRIBUTE_DOMAIN_SQL, Collections.singletonList(fullyQualifiedTableName), resultSet -> {
      Map<String, String> attributeDomain = new HashMap<>();

      while (resultSet.next())
        attributeDomain.put(resultSet.getString(1), resultSet.getString(2));

      return attributeDomain;
    }, CancellationService.noop());

    return hasDomains ? getColumnsForTable(table, attributeDomainMap) : getColumnsForTable(table, null);
  }

  @Override
  public String getSubtypeField(Table table, Map<String, String> columnFieldNameMap) {
    // Subtype fields are looked up only for ST_GEOMETRY; otherwise there is no subtype field.
    if (spatialType == SpatialType.ST_GEOMETRY) {
      String fullyQualifiedTableName = table.getSchema() + "." + table.getName();
      return SharedCatalogServiceUtil.getSubtypeFieldName(sqlRunner, SUBTYPE_ATTRIBUTE_SQL, fullyQualifiedTableName, columnFieldNameMap);
    } else {
      return null;
    }
  }

  @Override
  public Collection<SubtypeDataset> getSubtypes(Table table, TableDetails<OracleColumn> tableDetails, Map<String, String> columnFieldNameMap) {
    String fullyQualifiedTableName = table.getSchema() + "." + table.getName();
    // Uses the same DomainInDataset check as column loading; without a relationship, no subtypes
    // are returned.
    boolean hasDomains = sqlRunner.query(CHECK_DOMAIN_IN_DATASET_SQL, Collections.singletonList(fullyQualifiedTableName), ResultSet::next, CancellationService.noop());

    if (hasDomains) {
      // Subtype codes and field types are gathered first, then passed with the domain and coded
      // value queries to build the collection.
      Map<Long, String> subtypesCodeValue = SharedCatalogServiceUtil.getSubtypesCodeValue(sqlRunner, SUBTYPE_CODE_VALUE_SQL, fullyQualifiedTableName);
      Map<String, String> attributeFieldTypeMap = SharedCatalogServiceUtil.getAttributeFieldType(sqlRunner, ATTRIBUTE_FIELDTYPE_SQL, fullyQualifiedTableName);
      return SharedCatalogServiceUtil.getSubtypesCollection(sqlRunner, SUBTYE_DOMAINS_SQL, CODE_VALUE_SQL, fullyQualifiedTableName, subtypesCodeValue, attributeFieldTypeMap, columnFieldNameMap);
    } else {
      return Collections.emptyList();
    }
  }

  public boolean validateSDOGeomMetadata(String tableName) {
    // True only when exactly one metadata row exists for the name as given; zero or several rows
    // give false.
    return sqlRunner.query("SELECT COUNT(*) FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ?", Collections.singletonList(tableName), resultSet -> resultSet.next() && resultSet.getInt(1) == 1, CancellationService.noop());
  }

  public boolean validateSTGeomMetada(String tableName, String columnName) {
    // True when at least one registration row matches the table and column name.
    return sqlRunner.query("SELECT * FROM \"SDE\".\"ST_GEOMETRY_COLUMNS\" WHERE TABLE_NAME = ? AND COLUMN_NAME = ?", Arrays.asList(tableName, columnName), ResultSet::next, CancellationService.noop());
  }

  public boolean isTableView(String tableName) {
    // Because LIKE is used, % or _ in the name act as wildcards.
    return sqlRunner.query("SELECT * FROM ALL_VIEWS WHERE VIEW_NAME LIKE ?", Collections.singletonList(tableName), ResultSet::next, CancellationService.noop());
  }

  @Override
  protected String queryWithLimit(String query, List<OracleColumn> columns, int limit) {
    // Wraps the query as a subquery and cuts it off by ROWNUM; a limit of 10 gives "SELECT * FROM
    // (q) t WHERE ROWNUM <= 10".
    return String.format("SELECT * FROM (%s) t WHERE ROWNUM <= %s", query, limit);
  }

  @Override
  public boolean columnExists(String schemaName, String tableName, String columnName) {
    // Names are matched exactly as stored in the data dictionary; true if any row exists.
    return sqlRunner.query("SELECT 1 FROM ALL_TAB_COLUMNS WHERE OWNER=? AND TABLE_NAME=? AND COLUMN_NAME=?",
      List.of(schemaName, tableName, columnName), ResultSet::next, CancellationService.noop());
  }

  @Override
  public boolean tableOrViewExists(String schemaName, String tableName) {
    // Checks tables and views in one query; schema and name are bound twice, in placeholder order.
    return sqlRunner.query("SELECT 1 FROM ALL_TABLES WHERE OWNER=? AND TABLE_NAME=? UNION SELECT 1 FROM ALL_VIEWS WHERE OWNER=? AND VIEW_NAME=?",
        List.of(schemaName, tableName, schemaName, tableName), ResultSet::next, CancellationService.noop());
  }
}
