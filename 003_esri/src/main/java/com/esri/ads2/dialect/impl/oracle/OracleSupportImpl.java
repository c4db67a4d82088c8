/*
 * Implements the Oracle dialect. It lists the tables a user can read, describes their columns and
 * indexes, maps Oracle column types to Esri field types, and runs histogram, time-series, box-plot
 * and count/extent queries. It also copies a feature layer into a new table. The database release
 * is read once per DataSource into a static cache, and it picks the function dialect and the query
 * assembler that every query builder here uses. Column metadata flows from fieldInfos through
 * createCatalogFieldInfo to defineGeometry, which drops geometry columns whose type or spatial
 * reference cannot be resolved. materialize clears the isWriteable flag while it runs, creates the
 * table, adds constraints and a spatial index, and drops the table if a later step fails.
 */
package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.EntityInfo;
import com.esri.ads2.GeometryField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.oracle.queries.FeatureServiceExtentQuery;
import com.esri.ads2.dialect.impl.oracle.queries.OracleFunctionsORA11;
import com.esri.ads2.dialect.impl.oracle.queries.OracleGeometryTypeSelectQuery;
import com.esri.ads2.dialect.impl.oracle.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.ads2.utils.WKBType;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.oracle.db.DBRelease;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import oracle.jdbc.driver.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKB;
import oracle.sql.TIMESTAMP;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Extends the shared SQL dialect with Oracle catalog queries and adds analytic and writeback
 * operations. Most public methods get their own connection through getConnection or the inherited
 * execute helpers; fieldInfos and geometryType work on a connection passed in by the caller.
 */
public class OracleSupportImpl extends AbstractSQLDialect
    implements IAdvancedCapabilities, IWritebackSupport {

  /**
   * Shared prefix for the statements built by createIndex and by both spatial-index builders.
   */
  public static final String CREATE_INDEX = "CREATE INDEX ";

  /**
   * Default function dialect. It is also used for type mapping in getEsriFieldType and for
   * identifier quoting through QualifyUtil, whatever the release.
   */
  private final FunctionDialect registry = new OracleFunctions();
  /**
   * getFunctionDialectImpl returns this only when the cached release is ORACLE_RELEASE_11.
   */
  private final FunctionDialect registryORA11 = new OracleFunctionsORA11();

  /**
   * materialize clears this while it runs and restores it in its finally block; while it is false,
   * isWritable returns null. It is per instance, so other dialect objects are not affected.
   */
  private boolean isWriteable = true;
  /**
   * Prefix of managed output tables. materialize builds constraint names by removing this many
   * leading characters from the table name, and the listing query in entityInfos excludes names
   * that match 'T$IN_%'.
   */
  private static final String MANAGED_PREFIX = "T$IN_";
  /**
   * createIndex sizes its random index names from this: 27 random characters plus '_IX' make
   * exactly 30.
   */
  private static final int MAX_OBJECT_NAME_LENGTH = 30;
  /**
   * Used as the NUMBER precision when metadata reports 0, and as the precision that
   * verifyIsOIDField requires.
   */
  private static final int MAX_NUMERIC_PRECISION = 38;

  /**
   * Read from the static cache at construction. It stays null if the cache load failed with a
   * cause other than ADSInternalException, and in that case getFunctionDialectImpl falls back to
   * the default registry.
   */
  private DBRelease dbRelease;

  public OracleSupportImpl(DataSource dataSource) {
    super(dataSource);
    try {
      // The first dialect built for a DataSource opens one connection to read the version. Later
      // instances for the same DataSource get the cached value without a query.
      dbRelease = releaseCache.get(dataSource);
    } catch (ExecutionException e) {
      // Only an ADSInternalException cause is rethrown. Any other cause is swallowed and dbRelease
      // remains null.
      Throwables.propagateIfInstanceOf(e.getCause(), ADSInternalException.class);
    }
  }

  /**
   * Static and unbounded, keyed by the DataSource instance itself. A successful load is kept for
   * every later dialect built on that DataSource; a failed load is not stored, so the next
   * construction tries again.
   */
  private static LoadingCache<DataSource, DBRelease> releaseCache = CacheBuilder.newBuilder().build(new CacheLoader<DataSource, DBRelease>() {
    @Override
    public DBRelease load(DataSource dataSource) throws Exception {
      DBRelease release = null;
      // The connection is closed as soon as the version has been read. getDBRelease throws on
      // versions below 11.2 and on driver errors.
      try (Connection connection = dataSource.getConnection()) {
         release = getDBRelease(connection);
      }
      return release;
    }
  });
  /**
   * Matches a first character of a, d, f or s in either case. filterTable pairs it with a digits
   * check on the rest of the name.
   */
  private static Pattern gdbPattern = Pattern.compile("^[adfs]", Pattern.CASE_INSENSITIVE);
  @Override
  public FunctionDialect getFunctionDialectImpl() {
    // Any other release, including a null one, gets the default registry.
    if (dbRelease == DBRelease.ORACLE_RELEASE_11) {
      return registryORA11;
    }
    return registry;
  }

  @Override
  public IQueryAssembler getAssembler(IFeatureLayer featureLayer) {
    // A null layer yields an assembler with no view, which geometryType relies on for
    // catalog-level queries.
    if (featureLayer != null) {
      return new OracleQueryAssembler(dbRelease, featureLayer.getView());
    }
    return new OracleQueryAssembler(dbRelease, null);
  }

  @Override
  public Iterator<IEntityInfo> entityInfos() {
    // The geodatabase check runs once per listing, on its own connection, before the listing query
    // runs.
    boolean isGDB = checkGdb();
    List<IEntityInfo> filtered = new ArrayList<>();
    try (Connection connection = getConnection()) {
      // The first branch lists objects owned by the current user, excluding sequences, the listed
      // system owners and names that match the NOT LIKE patterns. The two UNION branches add
      // tables granted SELECT directly or through one of the user's roles. UNION also removes
      // duplicate owner/table pairs.
      String sqlStmt = "SELECT OWNER, table_name \n"
              + "  FROM (SELECT /*+ first_rows(100) */ OWNER, table_name\n"
              + "  FROM all_catalog\n"
              + "  WHERE table_name NOT LIKE '%BIN$%'\n"
              + "    AND table_name NOT LIKE 'S%_IDX$'\n"
              + "    AND table_name NOT LIKE 'S%_PX$'\n"
              + "    AND table_name NOT LIKE '%_IX1_%$'\n"
              + "    AND table_name NOT LIKE '%_RT$%'\n"
              + "    AND table_name NOT LIKE '%RT%$'\n"
              + "    AND table_name NOT LIKE '%XT_%$%'\n"
              + "    AND table_name NOT LIKE '%_SDOLAYER'\n"
              + "    AND table_name NOT LIKE '%_SDODIM'\n"
              + "    AND table_name NOT LIKE '%_SDOGEOM'\n"
              + "    AND table_name NOT LIKE '%_SDOINDEX'\n"
              + "    AND table_name NOT LIKE '%_F%$'\n"
              + "    AND table_name NOT LIKE '%_H%$'\n"
              + "    AND table_name NOT LIKE 'DR$%'\n"
              + "    AND table_name NOT LIKE 'T$IN_%'\n"
              + "    AND OWNER = USER\n"
              + "    AND table_type != 'SEQUENCE'\n"
              + "    AND owner NOT IN ('AURORA$JIS$UTILITY$','OSE$HTTP$ADMIN','QS','QS_CBADM',\n"
              + "                      'QS_CS' ,'QS_ES','QS_OS','QS_WS','WMSYS','XDB','WKSYS','OLAPSYS',\n"
              + "                      'RMAN', 'ODM','DMSYS','EXFSYS','WK_TEST','ODM_MRT',\n"
              + "                      'SYSMAN','SI_INFORMTN_SCHEMA','FLOWS_030000',\n"
              + "                      'FLOWS_FILES','APPQOSSYS', 'LBACSYS','OWBSYS','OWBSYS_AUDIT',\n"
              + "                      'SYS','SYSTEM','ORDSYS','PUBLIC''DBSNMP','DVSYS','AUDSYS',\n"
              + "                      'OJVMSYS','GSMADMIN_INTERNAL', 'OUTLN','ORDDATA',\n"
              + "                      'APEX_030200', 'APEX_040200','TSMSYS','MTSSYS', 'PERFSTAT',\n"
              + "                      'CTXSYS','MDSYS','SDE')\n"
              + "  UNION\n"
              + "  SELECT table_schema AS OWNER, table_name\n"
              + "  FROM all_tab_privs\n"
              + "  WHERE grantee = USER\n"
              + "    AND privilege = 'SELECT'  UNION\n"
              + "  SELECT table_schema AS OWNER, table_name\n"
              + "  FROM all_tab_privs\n"
              + "  WHERE grantee in\n"
              + "    ( SELECT granted_role\n"
              + "      FROM user_role_privs )\n"
              + "    AND privilege = 'SELECT')";

      try (PreparedStatement statement = connection.prepareStatement(sqlStmt); ResultSet rs = statement.executeQuery(sqlStmt)) {
        // Walk through the collection, generating a descriptor for each entity.
        RelationalCatalogDelegate rscDelegate = getCatalogSupport();
        // The two-element array is reused for every row. Its values are passed to createEntityInfo
        // before the next row overwrites them.
        String[] entry=new String[2];
        while (rs.next()) {
          entry[0] = rs.getString("OWNER");
          entry[1] = rs.getString("TABLE_NAME");
          // Names are filtered only when checkGdb found SDE.LAYERS; otherwise every returned row
          // becomes an entity.
          if (!isGDB || !filterTable(entry[1])) {
            EntityInfo entity = rscDelegate.createEntityInfo(entry[0], entry[1]);
            filtered.add(entity);

          }
        }
      }
    } catch (SQLException e) {
      // Converted without details, so error 942 also maps to the general database error here.
      throw convertSQLExceptionToADS(e);
    }
    // The whole listing is collected in memory before the iterator is returned, so the connection
    // is already closed when the caller iterates.
    return filtered.iterator();
  }

  @Override
  public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogramInfo) throws Exception {
    // Builds the query with the release-specific function dialect and the layer's assembler, then
    // returns the ResultSet from executeQuery directly.
    HistogramQuery query = new HistogramQuery(getFunctionDialectImpl(), histogramInfo, featureLayer);
    SQLPart histogramQuery = query.assemble(getAssembler(featureLayer));
    return executeQuery(histogramQuery);
  }

  @Override
  public ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters timeSeriesInfo) throws Exception {
    // Unlike histogram, this query takes the layer's view, so featureLayer must not be null.
    TimeSeriesQuery query = new TimeSeriesQuery(getFunctionDialectImpl(), timeSeriesInfo, featureLayer.getView());
    SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
    return executeQuery(querySqlPart);
  }

  @Override
  public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception {
    // Same pattern as timeseries: the box-plot query is built over the view, assembled with the
    // layer's assembler and executed.
    BoxPlotQueryBase query = new BoxPlotQueryBase(getFunctionDialectImpl(), boxPlotParameters, featureLayer.getView());
    SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
    return executeQuery(querySqlPart);
  }

  private boolean checkGdb() {
    // Finding a row for SDE.LAYERS in all_catalog is what turns on name filtering in entityInfos.
    String gdbQuery = "SELECT 1 FROM all_catalog WHERE owner = 'SDE' and table_name = 'LAYERS'";
    try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(gdbQuery); ResultSet rs = statement.executeQuery(gdbQuery);) {
      if (rs.next()) {
        return true;
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
    return false;
  }

  /**
   * Returns true for names to hide. The checks accumulate, so any single match hides the table.
   * Prefix checks use the upper-cased name, while the digit checks use the name as given.
   */
  private boolean filterTable(String table) {
    boolean bFilterTable = false; // by default don't filter the table.

    Matcher m = gdbPattern.matcher(table);
    boolean found = m.find();
    // Only a name made of A, D, F or S followed only by digits is filtered, e.g. "F12" and "A7".
    // "F" alone is kept, because isDigits of an empty string is
    // false.
    if (found && NumberUtils.isDigits(StringUtils.substring(table,1))) {
      bFilterTable = true;
    }
    String tbl = table.toUpperCase();
    // Example: 'sde_xml_idx5' becomes 'SDE_XML_IDX5' and is hidden.
    if (tbl.startsWith("SDE_XML_IDX") || tbl.startsWith("SDE_XML_DOC")) {
      bFilterTable = true;
    }
    if ( tbl.equals("SDE_LOGFILES") || tbl.equals("SDE_LOGFILE_DATA")) {
      bFilterTable = true;
    }
    if ( tbl.startsWith("SDE_AUX") || tbl.startsWith("SDE_BLK") 
        || tbl.startsWith("SDE_BND") || tbl.startsWith("SDE_RAS"))  {
      bFilterTable = true;
    }
    // Example: 'KEYSET_42' is hidden because '42' is all digits. 'KEYSET_' alone is kept because
    // its remainder is empty, and 'KEYSET_A1' is kept as well.
    if ( tbl.startsWith("KEYSET_") && NumberUtils.isDigits(StringUtils.substring(table,7)) ) {
      bFilterTable = true;
    }
    return bFilterTable;
  }

  /**
   * Calls dbms_utility.db_version and parses only the first two dot-separated numbers of the
   * returned version string.
   */
  public static DBRelease getDBRelease(Connection connection) {
    String rslQuery = "{call dbms_utility.db_version (?,?)}";
    try (CallableStatement cb = connection.prepareCall(rslQuery)) {
      cb.registerOutParameter(1, Types.VARCHAR);
      cb.registerOutParameter(2, Types.VARCHAR);
      cb.execute();
      String version = cb.getString(1);
      // Example: '11.2.0.4.0' gives release 11 and maintenance 2, so it passes. '11.1.0.7.0' gives
      // maintenance 1 and is rejected. '12.1.0.2.0' passes on the release number alone.
      String[] versionParts = version.split("\\.");
      int release = Integer.parseInt(versionParts[0]);
      int maintenance = Integer.parseInt(versionParts[1]);
      if (release < 11 || (release == 11 && maintenance < 2)) {
        // This runtime exception leaves the method unchanged, since only SQLException is caught
        // below. A part that is not numeric raises NumberFormatException, which is not caught here
        // either.
        throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
      }
      return DBRelease.getRelease(release);
    } catch (SQLException e) {
      // Driver errors, including a failure to prepare the call, become a database-error
      // ADSInternalException.
      throw new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }
  }

  @Override
  public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField) {
    // The assembler has no view. The result holds the column's geometry type in column 1, plus the
    // srid, auth_name, auth_srid and srtext columns that setSpatialReferenceAndDiminfo reads by
    // name.
    AbstractSelectQuery sqlQuery = new OracleGeometryTypeSelectQuery(getFunctionDialectImpl(), sourceField);
    SQLPart sqlPart = sqlQuery.assemble(getAssembler((IFeatureLayer) null));
    return executeQuery(connection, sqlPart);
  }

  @Override
  public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName) {
    // Uses the default registry for every release.
    return registry.toEsriType(nativeType, nativeTypeName);
  }

  @Override
  public void setPreparedStatementValue(Connection connection, PreparedStatement statement, StatementParameter parameter, int index) throws SQLException {
    // Esri geometries are exported to WKB, and the bytes are bound as a Blob created on the same
    // connection.
    if (parameter.value instanceof Geometry) {
      OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
      OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);
      ByteBuffer byteBuffer = operatorExport.execute(0, (Geometry) parameter.value, null);
      Blob blob = connection.createBlob();
      byte[] wkbGeom = byteBuffer.array();
      blob.setBytes(1, wkbGeom);
      statement.setBlob(index, blob);
    } else if (parameter.value instanceof JGeometry) {
      // JGeometry values are converted to a driver STRUCT. storeJS needs the Oracle connection, so
      // the JDBC wrapper is unwrapped first.
      JGeometry jGeom = (JGeometry) parameter.value;
      Object obj = null;
      try {
        obj = JGeometry.storeJS(connection.unwrap(OracleConnection.class), jGeom);
        statement.setObject(index, obj);
      } catch (Exception e) {
        // Any failure during conversion or binding is rethrown as a general error.
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
      }
    } else {
      // All other values use the base class binding.
      super.setPreparedStatementValue(connection, statement, parameter, index);
    }

  }

  @Override
  protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException {
    // The catalog id splits into schema and table. Index columns are matched by name against the
    // fields the catalog supports.
    String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
    String schema = parts[0];
    String table = parts[1];

    Map<String, IIndexInfo> indexesByName = new HashMap<>();

    //If there are no supported fields listed for this entity, then just get out right now... no index infos.
    Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
    // A null or empty field map returns an empty collection without querying any indexes.
    if (fieldInfoMap != null && !fieldInfoMap.isEmpty()) {
      // Returns one row per index column. Domain indexes are reported as SPATIAL and every other
      // type as ATTRIBUTE, with uniqueness given as 1 or 0.
      String indexSQL = "SELECT ai.index_name AS INDEX_NAME," +
                        "CASE ai.index_type WHEN 'DOMAIN' THEN 'SPATIAL' ELSE 'ATTRIBUTE' END AS TYPE, " +
                        "CASE ai.uniqueness WHEN 'UNIQUE' THEN 1 ELSE 0" +
                        "END AS IS_UNIQUE, uic.column_name AS COLUMN_NAME " +
                        "FROM all_indexes ai " +
                        "INNER JOIN ALL_IND_COLUMNS uic " +
                        "ON ai.table_name = uic.table_name AND " +
                        "ai.index_name = uic.index_name " +
                        "WHERE ai.owner = ? and ai.table_name = ?";
      try (PreparedStatement ps = connection.prepareStatement(indexSQL)) {
        ps.setString(1, schema);
        ps.setString(2, table);
        //track any index that contains a field we don't support, so we can remove it if the column is found.
        Set<String> indexesWithUnsupportedFields = new HashSet<>();
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            String type = rs.getString("TYPE");
            String name = rs.getString("INDEX_NAME");
            String column = rs.getString("COLUMN_NAME");
            boolean isUnique = rs.getInt("IS_UNIQUE") == 1;
            // The column name is trimmed so surrounding spaces do not prevent a match in the
            // supported-field map.
            column = column.trim();
            if (fieldInfoMap.containsKey(column)) {
              IndexInfo info;
              // Rows with the same index name are merged. The first supported column creates the
              // IndexInfo with its type and uniqueness; later columns only add their catalog ids.
              if (indexesByName.containsKey(name)) {
                info = (IndexInfo) indexesByName.get(name);
                info.addField(RelationalCatalogDelegate.createCatalogId(schema, table, column));
              } else {
                info = new IndexInfo(
                    type,
                    RelationalCatalogDelegate.createCatalogId(schema, table, column),
                    name
                );
                info.setUnique(isUnique);
              }
              indexesByName.put(name, info);
            } else {
              // Only the index name is recorded here. Removal waits until every row has been read,
              // so an index is dropped whether its unsupported column comes before or after its
              // supported ones.
              indexesWithUnsupportedFields.add(name);
            }
          }
          // Example: an index on supported column X and unsupported column Y is first built from
          // X, then removed because Y was seen.
          indexesWithUnsupportedFields.forEach(indexesByName::remove);
        }
      }
    }
    return indexesByName.values();
  }

  @Override
  public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId, Connection connection) {
    String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
    String owner = parts[0];
    String table = parts[1];
    // loop through all the columns... get the metadata for each.
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    // SELECT * is executed only so the column metadata can be read; no rows are fetched.
    String sqlstmt = "SELECT * FROM " + qualifyUtil.combineWithDots(owner, table);
    try (
        PreparedStatement desc = connection.prepareStatement(sqlstmt);
        ResultSet rstemp = desc.executeQuery()) {
      ResultSetMetaData rsmd = rstemp.getMetaData();

      int numColumns = rsmd.getColumnCount();
      List<ICatalogFieldInfo> fieldInfos = new ArrayList<>();
      // JDBC columns are numbered from 1. A column is kept only when its type maps to an Esri type
      // and, for geometry columns, when defineGeometry resolves its geometry type and spatial
      // reference.
      for (int i = 1; i <= numColumns; i++) {
        String sqlTypeName = rsmd.getColumnTypeName(i);
        CatalogFieldInfo catalogFieldInfo = createCatalogFieldInfo(rsmd, i, owner, table);
        if (catalogFieldInfo != null && defineGeometry(catalogFieldInfo, connection, sqlTypeName)) {
          fieldInfos.add(catalogFieldInfo);
        }
      }
      desc.close();
      return fieldInfos.iterator();
    } catch (SQLException e) {
      // Passing the catalog id lets error 942 become an invalid-entity error that names the
      // entity. Any other exception becomes a general error.
      throw convertSQLExceptionToADS(e, entityCatalogId);
    } catch (Exception e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }
  }

  /**
   * Non-geometry fields pass unchanged. For a geometry field it runs geometryType on the same
   * connection and fills geometryType, srid, spatialReference and possibly DIMINFO on the field.
   * Any IllegalArgumentException along the way, including an empty result, makes it return false,
   * so fieldInfos leaves the column out.
   */
  private boolean defineGeometry(CatalogFieldInfo catalogFieldInfo, Connection connection, String sqlTypeName) throws Exception {
    boolean validField = true;
    if (catalogFieldInfo.getType() == esriFieldType.esriFieldTypeGeometry) {
      try (ResultSet rs = geometryType(connection, catalogFieldInfo)) {
        if (rs.next()) {
          // SDO_GEOMETRY columns return a geometry Struct in column 1; ST_GEOMETRY columns return
          // a type name string.
          if (!sqlTypeName.contentEquals(OracleTypes.ST_GEOMETRY_TYPE)) {
            Struct struct = ((Struct) rs.getObject(1));
            if (struct == null) {
              throw new IllegalArgumentException("cannot determine geom type for null.");
            }
            JGeometry jGeom = JGeometry.loadJS(struct);
            // If not a point, lets evaluate element geometries
            if (!jGeom.isPoint()) {
              // A non-point geometry is rejected when any of its elements uses one of the
              // combinations that checkInvalidGeometryTypes lists.
              checkInvalidGeometryTypes(jGeom);
            }
            setGeometryTypePerfectMatch(catalogFieldInfo, jGeom);
          } else { // Its an ST_GEOMETRY
            String wkType = rs.getString(1);
            setGeometryFromWKT(catalogFieldInfo, wkType);
          }
          setSpatialReferenceAndDiminfo(catalogFieldInfo, sqlTypeName, rs);
          rs.close();
          super.closeCursor();
        } else {
          // No row means the geometry type cannot be determined, so the catch below marks the
          // field invalid.
          throw new IllegalArgumentException();
        }
      } catch (IllegalArgumentException e) {
        validField = false;
      }
    }
    return validField;
  }

  /**
   * Returns null for types that getEsriFieldTypeForOracle does not map, and fieldInfos skips
   * those. Numeric types keep scale and precision, strings and dates keep precision only, and the
   * rest keep neither. The JDBC type, table, schema, type name and column are stored as
   * properties; later code reads dataType from them in getGeometry and materialize.
   */
  private CatalogFieldInfo createCatalogFieldInfo(ResultSetMetaData rsmd, int i, String owner, String table) throws SQLException {
    String colName = rsmd.getColumnName(i);
    Integer sqlType = rsmd.getColumnType(i);
    Integer precision = rsmd.getPrecision(i);
    Integer scale = rsmd.getScale(i);
    String sqlTypeName = rsmd.getColumnTypeName(i);
    boolean isNull = false;

    // columnNullableUnknown is treated as not nullable here, the same as columnNoNulls.
    if (rsmd.isNullable(i) == ResultSetMetaData.columnNullable) {
      isNull = true;
    }

    esriFieldType esriType = getEsriFieldTypeForOracle(sqlTypeName, sqlType, precision, scale);
    if (esriType == null) {
      return null;
    }
    String catalogId = RelationalCatalogDelegate.createCatalogId(owner, table, colName);
    CatalogFieldInfo catalogFieldInfo;

    if (esriType == esriFieldType.esriFieldTypeDouble ||
        esriType == esriFieldType.esriFieldTypeSingle ||
        esriType == esriFieldType.esriFieldTypeInteger ||
        esriType == esriFieldType.esriFieldTypeSmallInteger) {

      catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colName, isNull, scale, precision);
    } else if (esriType == esriFieldType.esriFieldTypeString ||
        esriType == esriFieldType.esriFieldTypeDate) {
      catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colName, isNull, precision);

    } else {
      catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colName, isNull);
    }
    catalogFieldInfo.set("sqlType", String.valueOf(sqlType));
    catalogFieldInfo.set("sqlTable", table);
    catalogFieldInfo.set("sqlSchema", owner);
    catalogFieldInfo.set("dataType", sqlTypeName);
    catalogFieldInfo.set("sqlColumn", colName);
    return catalogFieldInfo;
  }

  /**
   * Tries, in order: the authority id when the authority name starts with EPSG or ST_GEOMETRY or
   * the authority id is 3857; then srid if it differs from the authority id; then the srtext
   * definition; then srid again. Each failed attempt is ignored, and the next one runs only while
   * the result is still null.
   */
  private void setSpatialReferenceAndDiminfo(CatalogFieldInfo catalogFieldInfo, String sqlTypeName, ResultSet rs) throws SQLException {
    SpatialReference spatialReference = null;
    int srid = rs.getInt("srid");
    String authName = rs.getString("auth_name");
    // A null authority name or an srid of 0 throws IllegalArgumentException, which defineGeometry
    // turns into an invalid field.
    if ((authName != null) && (srid != 0)) {
      int authSrid = rs.getInt("auth_srid");
      String srtext = rs.getString("srtext");

      // We give preference to "EPSG" coordinate systems and function coordinate systems.
      if (authName.startsWith("EPSG") || authName.startsWith("ST_GEOMETRY") || authSrid == 3857) {
        try {
          spatialReference = SpatialReference.create(authSrid);
        } catch (IllegalArgumentException e) {
          // do nothing, it just means we couldn't create the proper SR
        }
      }

      // Example: with authority 'EPSG', auth_srid 100 and srid 200, if create(100) fails then
      // create(200) is tried here. If both ids were 100, this step would be skipped.
      if (spatialReference == null && srid != authSrid) {
        try {
          spatialReference = SpatialReference.create(srid);
        } catch (IllegalArgumentException e) {
          // do nothing, it just means we couldn't create the proper SR
        }
      }

      if (spatialReference == null && srtext != null) {
        try {
          spatialReference = SpatialReference.create(srtext);
        } catch (IllegalArgumentException e) {
          // do nothing, it just means we couldn't create the proper SR
        }
      }

      // This last attempt repeats srid without the inequality test, so an srid equal to auth_srid
      // gets one more try after srtext. spatialReference can still be null and is then stored as
      // null.
      if (spatialReference == null) {
        try {
          spatialReference = SpatialReference.create(srid);
        } catch (IllegalArgumentException e) {
          // do nothing, it just means we couldn't create the proper SR
        }
      }
      // srid is stored even when no SpatialReference could be built.
      catalogFieldInfo.set("srid", String.valueOf(srid));
      catalogFieldInfo.set("spatialReference", spatialReference);
      // DIMINFO is read only for non-ST types, and only when the sixth result column is named
      // DIMINFO.
      if (!sqlTypeName.contentEquals(OracleTypes.ST_GEOMETRY_TYPE) &&
          rs.getMetaData().getColumnName(6).equals("DIMINFO")) {
        catalogFieldInfo.set("DIMINFO", rs.getArray("DIMINFO"));
      }
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * A gtype of 4, 8 or 9 throws. Any other gtype is looked up among the geomLookup keys. A miss
   * leaves geometryType unset without an error, while a hit whose name WKBType does not know
   * throws.
   */
  private void setGeometryTypePerfectMatch(CatalogFieldInfo catalogFieldInfo, JGeometry jGeom) {
    int gtype = jGeom.getType();
    // gtypes 4, 8 and 9 are not supported
    if (gtype != 4 &&
        gtype != 8 &&
        gtype != 9
        ) {
      Optional<Integer> perfectMatch = OracleTypes.geomLookup.keySet().stream().filter(s->s.equals(gtype)).findFirst();

      if (perfectMatch.isPresent()) {
        String wkType = OracleTypes.geomLookup.get(perfectMatch.get());
        WKBType wkbType = WKBType.get(wkType);
        if ( wkbType==null ) {
          throw new IllegalArgumentException();
        }
        String geometryType = wkbType.getEsriGeometryType();
        catalogFieldInfo.set("geometryType", geometryType);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Each loop pass skips the offset, reads the element type and the interpretation, and the loop's
   * own increment then moves to the next triplet. Example: for elem [1,1003,1,7,2003,1] it reads
   * (1003,1) and then (2003,1).
   */
  private void checkInvalidGeometryTypes(JGeometry jGeom) {
    int[] elem = jGeom.getElemInfo();
    // elem array is composed of triplets:
    // indexAddress, elemType, elemInterpretation
    for (int index=0; index < elem.length; index++) {
      index++;
      int elemType = elem[index];
      index++;
      int elemInterpretation = elem[index];
      // Matching any listed combination throws IllegalArgumentException, which makes
      // defineGeometry mark the field invalid.
      if (
            (elemType == 2 && elemInterpretation == 2) ||
            ((elemType == 1003 || elemType == 2003) && (elemInterpretation == 2 || elemInterpretation == 3 || elemInterpretation == 4)) ||
            ((elemType == 1003 || elemType == 2003) &&  elemInterpretation == 3) ||
            ((elemType == 1006 || elemType == 2006) && elemInterpretation > 1) ||
            (elemType == 1007 && ( elemInterpretation == 1 || elemInterpretation == 3 ))
        ) {
        throw new IllegalArgumentException();
      }
    }
  }

  /**
   * Used for ST_GEOMETRY columns: the type name string goes straight to WKBType, and an unknown
   * name throws.
   */
  private void setGeometryFromWKT(CatalogFieldInfo catalogFieldInfo, String wkType) {
    WKBType wkbType = WKBType.get(wkType);
    if (wkbType==null) {
      throw new IllegalArgumentException();
    }
    String geometryType = wkbType.getEsriGeometryType();
    catalogFieldInfo.set("geometryType", geometryType);
  }

  /**
   * Returns null for JDBC types outside the listed cases, and for struct types other than the two
   * SDO_GEOMETRY names and ST_GEOMETRY. SDO names are compared exactly, while ST_GEOMETRY is
   * compared ignoring case.
   */
  private static esriFieldType getEsriFieldTypeForOracle(String type, int sqlType, int precision, int scale) {
    esriFieldType esriType;
    switch (sqlType) {
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.SMALLINT:
        esriType = getEsriFieldTypeForOracleReal(precision, scale);
        break;
      case Types.VARCHAR:
      case Types.CHAR:
      case Types.ROWID:
      case Types.NVARCHAR:
      case Types.NCHAR:
        esriType = esriFieldType.esriFieldTypeString;
        break;
      case Types.DATE:
      case Types.TIMESTAMP:
        esriType = esriFieldType.esriFieldTypeDate;
        break;
      case 108:
      case Types.STRUCT:
        if (type.contentEquals(OracleTypes.MDSYS_SDO_GEOMETRY_TYPE) ||
            type.contentEquals(OracleTypes.PUBLIC_SDO_GEOMETRY_TYPE)) {
          // Also records the SDO spatial type in a static field of OracleTypes, which every
          // instance shares.
          OracleTypes.spatialType = OracleTypes.SpatialType.Sdo_Geometry;
          esriType = esriFieldType.esriFieldTypeGeometry;

        } else if (type.equalsIgnoreCase(OracleTypes.ST_GEOMETRY_TYPE)) {
          esriType = esriFieldType.esriFieldTypeGeometry;
        } else {
          return null;
        }
        break;
      default:
        return null;
    }
    return esriType;
  }

  /**
   * Examples: precision 4, scale 0 gives SmallInteger; 9,0 gives Integer; 38,0 gives Double, the
   * shape verifyIsOIDField expects; 6,2 gives Single; 7,2 gives Double. Scale -127 with precision
   * 22 gives Single, and with 23 gives Double. Any other negative scale gives Double.
   */
  private static esriFieldType getEsriFieldTypeForOracleReal(int precision, int scale) {
    esriFieldType esriType; // A scale of 0 means integer, -127 means float.
    if (0 == scale && precision < 5) {
      esriType = esriFieldType.esriFieldTypeSmallInteger;
    } else if (0 == scale && precision < 10) {
      esriType = esriFieldType.esriFieldTypeInteger;
    } else if ((scale > 0 && precision < 7) ||
        (-127 == scale && precision < 23)) {
      esriType = esriFieldType.esriFieldTypeSingle;
    } else {
      esriType = esriFieldType.esriFieldTypeDouble;
    }
    return esriType;
  }

  /**
   * Turns one result-set column into an Oracle column definition with a double-quoted name.
   * Returns null for unsupported types, and createTableEx rejects those.
   */
  String getDDLForColumn(int sqlType, String sqlTypeName, int precision, int scale, String typeClassName, int nullable, String columnName) {
    final String typeDecl;

    switch (sqlType) {
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.SMALLINT:
        // Example: a column whose Java class is Double with precision 126 becomes FLOAT(126).
        // Otherwise a precision of 0 becomes 38, so scale 0 gives NUMBER(38,0).
        if ("java.lang.Double".equals(typeClassName)) {
          typeDecl = "FLOAT(" + precision + ")";
        } else {
          typeDecl = "NUMBER(" + (precision > 0 ? precision : MAX_NUMERIC_PRECISION) + "," + scale + ")";
        }
        break;
      case Types.VARCHAR:
      case Types.CHAR:
      case Types.ROWID:
      case Types.NVARCHAR:
      case Types.NCHAR:
        // Example: a VARCHAR2 with precision 50 gives VARCHAR2(50 BYTE); a precision of 0 leaves
        // the bare type name.
        typeDecl = sqlTypeName + (precision > 0 ? "(" + precision + " BYTE)" : "");
        break;
      case Types.DATE:
      case Types.TIMESTAMP:
        if ("DATE".equals(sqlTypeName)) {
          // Oracle "DATE" type also includes a time component regardless of column name.
          typeDecl = "DATE";
        } else {
          // The reported scale becomes the fractional-second precision, e.g. scale 6 gives
          // TIMESTAMP(6).
          typeDecl = "TIMESTAMP(" + scale + ")";
        }
        break;
      case 108: // user types
      case Types.STRUCT:
        // Keeps the part after the first dot and quotes it, e.g. MDSYS.SDO_GEOMETRY becomes
        // "SDO_GEOMETRY". The type name must therefore contain a dot.
        typeDecl = "\"" + sqlTypeName.split("\\.")[1] + "\"";
        break;
      default:
        return null;
    }

    // Example: a non-nullable NUMBER column ID with precision 0 and scale 0 gives "ID"
    // NUMBER(38,0) NOT NULL ENABLE.
    return "\"" + columnName + "\" " + typeDecl + ((nullable == ResultSetMetaData.columnNoNulls) ? " NOT NULL ENABLE" : "");
  }

  @Override
  public ADSInternalException convertSQLExceptionToADS(SQLException e, String... details) {
    // Error 942 maps to an invalid-entity error only when a detail is given, with the first detail
    // used as the entity name. Everything else becomes a general database error.
    if (e.getErrorCode() == 942 && details.length > 0) {
      // query / dataset is invalid
      return new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, details[0]);
    } else {
      // ADS internal exception
      return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }
  }

  @Override
  public ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details) {
    // Map common connection errors to specific messages.
    switch (e.getErrorCode()) {
      // Only these three vendor codes get specific messages, and each carries the driver's
      // localized text. Any other code becomes the general database error.
      case 1017:
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage());
      case 17002:
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage());
      case 12514:
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage());
      default:
        return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }

  }

  @Override
  public Object getValue(ResultSet resultSet, int fieldIndex) throws SQLException {
    // The object is read first only to test its class. The value is then read again with
    // getTimestamp, so driver and JDBC timestamps both go through offsetEpoch the same way. A null
    // column is returned as null.
    Object col = resultSet.getObject(fieldIndex);
    if (col instanceof TIMESTAMP) {
      Timestamp d = resultSet.getTimestamp(fieldIndex);
      return ResultSetUtil.offsetEpoch(d.getTime());
    } else if (col instanceof Timestamp) {
      Timestamp d = resultSet.getTimestamp(fieldIndex);
      return ResultSetUtil.offsetEpoch(d.getTime());
    }
    return col;
  }

  @Override
  public byte[] getGeometry(ResultSet resultSet, int fieldIndex, IAbstractView view) throws Exception {
    // With no geometry field an empty array is returned; a null SDO value returns null.
    IGeometryField geometryField = view.getGeometryField();
    if (geometryField != null) {
      // check it its SDO or ST
      String sqlDataType = ((IPropertySet) geometryField.getFieldInfo()).getString("dataType");
      if (sqlDataType.equalsIgnoreCase(OracleTypes.ST_GEOMETRY_TYPE)) {
        return super.getGeometry(resultSet, fieldIndex, view);
      }

      // its SDOGEOMETRY.
      Struct struct = ((Struct) resultSet.getObject(fieldIndex));
      if (struct == null) {
        return null;
      }
      // The SDO Struct is decoded to a JGeometry and then re-encoded as WKB bytes.
      JGeometry jGeom = JGeometry.loadJS(struct);
      WKB wkb = new WKB();
      return wkb.fromJGeometry(jGeom);
    }
    return new byte[0];
  }

  /**
   * An OID field is a non-nullable NUMBER(38,0).
   */
  @Override
  public boolean verifyIsOIDField(IField field) {
    // A null nullability flag fails the check. The Double type comes from
    // getEsriFieldTypeForOracleReal, which maps precision 38 with scale 0 to Double.
    return field.getType() == esriFieldType.esriFieldTypeDouble &&
        field.getNullable() != null && !field.getNullable() &&
        field.getScale().intValue() == 0 && field.getPrecision().intValue() == MAX_NUMERIC_PRECISION;
  }

  @Override
  public IEntityInfo entityInfo(String entityCatalogId) {
    // Delegates to the catalog support with no Oracle-specific handling.
    return getCatalogSupport().entityInfo(entityCatalogId);
  }

  @Override
  public String isWritable() {
    // Returns null while materialize is running on this instance.
    if (!isWriteable) {
      return null;
    }
    String ownedSchema = null;
    // Otherwise returns the session's current schema name, or null if the query returns no row.
    String schemaOwnershipQuery = "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL";
    try (Connection connection = getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(schemaOwnershipQuery);) {
      if (rs.next()) {
        ownedSchema = rs.getString(1);
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    } catch (Exception e) {
      //noinspection ThrowableResultOfMethodCallIgnored
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }
    return ownedSchema;
  }

  @Override
  public String materialize(IFeatureLayer featureLayer, String catalogId) {
    // The catalog id names the output schema and table. The table name is expected to carry
    // MANAGED_PREFIX, because constraint names are built by removing that many leading characters.
    String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
    String schemaName = tableNameParts[0];
    String outputTableName = tableNameParts[1];

    boolean isMaterialized = false;
    try {
      // Cleared before any DDL runs and restored in finally, whatever the outcome.
      isWriteable = false;
      QualifyUtil qualifyUtil = new QualifyUtil(registry);
      createTable(featureLayer, schemaName, outputTableName);
      // Set only after the table exists, so the catch drops the table when a later step fails but
      // not when createTable itself fails.
      isMaterialized = true;

      // Add a not-null constraint and a primary key on the OBJECTID field
      String oidFieldName = featureLayer.getObjectIdField().getName();

      // Example: output table T$IN_ABC gets the constraints OIDCABC here and PKCABC in
      // createOidIndex.
      setOIDNotNull(schemaName, outputTableName, oidFieldName, qualifyUtil);

      // Adds the primary key on the object id column after the NOT NULL check is in place.
      createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(), qualifyUtil);

      // If its a geometry field, then look at the geo type and add in the SDO metadata
      // and a spatial index on the target table
      if (featureLayer.getGeometryField() != null) {
        // determine type of geom
        GeometryField geometryField = (GeometryField) featureLayer.getGeometryField();
        // The source field's dataType property, set by createCatalogFieldInfo, picks how the
        // spatial index is built. The source schema, table and column come from its catalog id.
        String geoDataType = geometryField.getFieldInfo().getString("dataType");
        String sourceID = geometryField.getFieldInfo().getCatalogId();
        String[] parts = RelationalCatalogDelegate.unescapeEntity(sourceID);
        String sourceSchema = parts[0];
        String sourceTable = parts[1];
        String sourceColumn = parts[2];
        if (StringUtils.equalsIgnoreCase(geoDataType, "MDSYS.SDO_GEOMETRY")) {
          createSpatialIndexSDO(schemaName, outputTableName, geometryField.getName(), qualifyUtil, sourceSchema, sourceTable, sourceColumn);
        } else if (StringUtils.equalsIgnoreCase(geoDataType, "SDE.ST_GEOMETRY")) {
          // If its an st_geometry, take the index grids from SDE.ST_GEOMETRY_INDEX of the source
          createSpatialIndexST(schemaName, outputTableName, geometryField.getName(), qualifyUtil, sourceSchema, sourceTable, sourceColumn);
        } else {
          // Any other geometry type aborts, and the catch drops the new table.
          throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not recognize data type of geometry field");
        }
      }
    } catch (Exception e) {
      if (isMaterialized) {
        drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
      }
      //noinspection ThrowableResultOfMethodCallIgnored
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    } finally {
      isWriteable = true;
    }
    // Returns the catalog id of the new table, which has no column part.
    return RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName);
  }

  @Override
  public void drop(String entityId) {
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
    // PURGE drops the table without keeping it in Oracle's recycle bin.
    String dropTableQuery = "DROP TABLE " + qualifyUtil.combineWithDots(entity[0], entity[1]) + " PURGE";
    execute(dropTableQuery);
    // Then deletes the current user's spatial metadata rows for the table name, with quotes in the
    // name doubled. The delete runs even for tables without a geometry column.
    String cleanGeoMetaQuery = "DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = '" + entity[1].replace("'", "''") + "'";
    execute(cleanGeoMetaQuery);
  }

  @Override
  public void createIndex(String entityId, String[] fieldNames) {
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    //IF NOT EXISTS unsupported
    String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
    // 27 random alphanumeric characters, upper-cased, plus '_IX' make a name of exactly
    // MAX_OBJECT_NAME_LENGTH, which is 30 characters.
    String indexName = RandomStringUtils.randomAlphanumeric(MAX_OBJECT_NAME_LENGTH - 3).toUpperCase() + "_IX";
    String createIndexQuery = CREATE_INDEX + qualifyUtil.qualify(indexName) + " ON " + qualifyUtil.combineWithDots(entity[0], entity[1]) + " (";
    ArrayList<String> fieldNamesQualified = new ArrayList<>();
    for (String f : fieldNames) {
      fieldNamesQualified.add(qualifyUtil.qualify(f).SQL());
    }
    createIndexQuery += StringUtils.join(fieldNamesQualified, ", ");
    createIndexQuery += ")";
    execute(createIndexQuery);
  }

  @Override
  public CountOrExtent countOrExtent(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
    // Parameters are sanitized before the config is built. The original object goes to
    // buildCountOrExtent, and sanitizeParameters may have changed that same object.
    CountOrExtentConfig config = new CountOrExtentConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));
    AbstractSelectQuery summarySelectQuery = new FeatureServiceExtentQuery(config);
    SQLPart sqlPart = summarySelectQuery.assemble(getAssembler(featureLayer));
    try (ResultSet resultSet = executeQuery(sqlPart)) {
      return ResultSetUtil.buildCountOrExtent(resultSet, parameters);
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }


  }

  /**
   * Selects all fields, returning geometry only if the layer has one. Without bind parameters, the
   * table is created directly with CREATE TABLE AS. With parameters, createTableEx defines the
   * table from a second query that returns no rows (where 1=2) and then fills it with a separate
   * INSERT.
   */
  private void createTable(IFeatureLayer featureLayer, String schemaName, String outputTableName) {
    FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer).setOutFields("*");
    if (featureLayer.getGeometryField() != null) {
      builder.setReturnGeometry("true");
    } else {
      builder.setReturnGeometry("false");
    }
    IFeatureLayerParameters parameters = builder.build();
    MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parameters);
    FeatureServiceSelectQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
    SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));

    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    CompoundExpression ce = new CompoundExpression();

    if (sqlPart.parameters().isEmpty()) {
      ce.append("CREATE TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " AS  ").append(sqlPart);
      execute(ce);
    } else {
      //CREATE table method
      FeatureLayerParameterBuilder createbuilder = new FeatureLayerParameterBuilder(featureLayer).setOutFields("*").setWhere("1=2");
      if (featureLayer.getGeometryField() != null) {
        createbuilder.setReturnGeometry("true");
      } else {
        createbuilder.setReturnGeometry("false");
      }
      IFeatureLayerParameters parametersDDL = createbuilder.build();
      MaterializeQueryConfig configDLL = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parametersDDL);
      FeatureServiceSelectQuery flSelectQueryDDL = new FeatureServiceMaterializeQuery(configDLL);
      createTableEx(flSelectQueryDDL.assemble(getAssembler(featureLayer)),qualifyUtil, sqlPart, schemaName, outputTableName);

    }
  }

  /**
   * The first step runs the query that returns no rows only to read its metadata, and builds one
   * column definition per result column. Any failure there, including an unsupported column type,
   * becomes a general error. The second step inserts the real query's rows; if that INSERT throws
   * ADSInternalException, the new table is dropped before the exception is rethrown.
   */
  private void createTableEx(SQLPart sqlPartDDL, QualifyUtil qualifyUtil, SQLPart sqlPart, String schemaName, String outputTableName) {
    try (ResultSet rs = executeQuery(sqlPartDDL)) {
      ResultSetMetaData md = rs.getMetaData();
      CompoundExpression ce = new CompoundExpression();
      ce.append("CREATE TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) + "(");
      for (int i = 1; i <= md.getColumnCount(); i++) {
        String colDDL = getDDLForColumn(md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), md.getColumnClassName(i), md.isNullable(i), md.getColumnName(i));
        if ( colDDL == null ) {
          throw new ADSInternalException(MessageCodes.GENERAL_ERROR,"Unsupported type if FS query result set.");
        }
        ce.append(colDDL);
        if (i < md.getColumnCount()) {
          // A separator is added only between columns, so there is no trailing comma.
          ce.append(",\n");
        }
      }
      ce.append(")");
      execute(ce);
    } catch (Exception e) {
      //noinspection ThrowableResultOfMethodCallIgnored
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }


    // Now execute actual query for inserting data from actual FS query
    try {
      CompoundExpression ce = new CompoundExpression();
      ce.append("INSERT INTO " + qualifyUtil.combineWithDots(schemaName, outputTableName) + "  ").append(sqlPart);
      execute(ce);
    } catch (ADSInternalException ex) {
      drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
      throw ex;
    }
  }

  /**
   * Adds a CHECK constraint that the object id is not null. Its name is OIDC followed by the table
   * name without its managed prefix; the column definition itself is not altered.
   */
  private void setOIDNotNull(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil) {
    String notNullSQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
        " ADD CONSTRAINT " + qualifyUtil.qualify("OIDC" + outputTableName.substring(MANAGED_PREFIX.length())) + " CHECK(" + qualifyUtil.qualify(oidFieldName) + " IS NOT NULL)";
    execute(notNullSQL);
  }

  /**
   * The primary key constraint is named PKC followed by the same prefix-stripped table name.
   */
  private void createOidIndex(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil) {
    String primaryKeySQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
        " ADD CONSTRAINT " + qualifyUtil.qualify("PKC" + outputTableName.substring(MANAGED_PREFIX.length())) + " PRIMARY KEY(" + qualifyUtil.qualify(oidFieldName) + ")";
    execute(primaryKeySQL);
  }

  /**
   * Copies the source column's DIMINFO and SRID from ALL_SDO_GEOM_METADATA into
   * USER_SDO_GEOM_METADATA under the new table and column names, and only then builds the index.
   * Oracle Spatial reads that metadata row when it creates a spatial index.
   */
  private void createSpatialIndexSDO(String schemaName, String outputTableName, String geometryFieldName, QualifyUtil qualifyUtil, String sourceSchema, String sourceTable, String sourceColumn) {
    String pattern = "INSERT INTO USER_SDO_GEOM_METADATA SELECT ''{0}'', ''{1}'', DIMINFO, SRID FROM ALL_SDO_GEOM_METADATA md WHERE md.TABLE_NAME=''{2}'' AND md.COLUMN_NAME=''{3}'' AND md.OWNER = ''{4}''";
    // In MessageFormat a doubled apostrophe produces one literal quote, so ''{0}'' becomes a
    // quoted value. Each argument also has its own quotes doubled for SQL, so A'B becomes 'A''B'.
    String updateMetaQuery = MessageFormat.format(pattern, outputTableName.replace("'", "''"), geometryFieldName.replace("'", "''"),
        sourceTable.replace("'", "''"), sourceColumn.replace("'", "''"), sourceSchema.replace("'", "''"));
    execute(updateMetaQuery);
    // create spatial index in target table
    String indexName = "IDX_SP_" + outputTableName;
    String spatialIndexSQL = CREATE_INDEX + qualifyUtil.qualify(indexName) + " ON " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " ("
        + qualifyUtil.qualify(geometryFieldName).SQL() + ") INDEXTYPE IS " + OracleTypes.SDO_INDEX;
    execute(spatialIndexSQL);
  }

  private void createSpatialIndexST(String schemaName, String outputTableName, String geometryFieldName, QualifyUtil qualifyUtil, String sourceSchema, String sourceTable, String sourceColumn) {
    try (Connection connection = getConnection()) {
      // Reads the three grid sizes recorded for the source ST_GEOMETRY column; they go into the
      // PARAMETERS clause of the new index.
      String sqlstmt = "SELECT b.grid.grid1,b.grid.grid2,b.grid.grid3 FROM sde.st_geometry_columns a, sde.st_geometry_index b WHERE a.geom_id = b.geom_id AND a.owner = ? AND a.table_name = ? and a.column_name = ?";
      String indexName = "IDX_SP_" + outputTableName;
      String spatialIndexSQL = CREATE_INDEX + qualifyUtil.qualify(indexName) + " ON " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " ("
          + qualifyUtil.qualify(geometryFieldName).SQL() + ") INDEXTYPE IS " + OracleTypes.ST_INDEX + getSpatialIndexSQL(connection, sqlstmt, sourceSchema, sourceTable, sourceColumn);
      execute(spatialIndexSQL);
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
  }

  /**
   * If the source column has no index row, all three grids stay 0. Example: grids 1000, 0 and 0
   * give PARAMETERS ('ST_GRIDS 1000.0 : 0.0 : 0.0'), because doubles print with a decimal part.
   */
  private String getSpatialIndexSQL(Connection connection, String sqlstmt, String sourceSchema, String sourceTable, String sourceColumn) throws SQLException {
    double grid1 = 0;
    double grid2 = 0;
    double grid3 = 0;
    ResultSet rs = null;
    try (PreparedStatement statement = connection.prepareStatement(sqlstmt)) {
      statement.setString(1, sourceSchema);
      statement.setString(2, sourceTable);
      statement.setString(3, sourceColumn);
      rs = statement.executeQuery();
      if (rs.next()) {
        grid1 = rs.getDouble(1);
        grid2 = rs.getDouble(2);
        grid3 = rs.getDouble(3);
      }
      statement.close();
    } catch (SQLException e) {
      // Errors from the grid query are converted without details.
      throw convertSQLExceptionToADS(e);
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    return " PARAMETERS ('ST_GRIDS " + grid1 + " : " + grid2 + " : " + grid3 + "')";
  }

  @Override
  public String getManagedPrefix() {
    return MANAGED_PREFIX;
  }

  @Override
  public int getMaxObjectNameLength() {
    return MAX_OBJECT_NAME_LENGTH;
  }

  /**
   * For an index-intersects filter with a polygon, it replaces the polygon in place with the
   * polygon's envelope and returns the same object, skipping the base class. The cast needs the
   * parameters to be a FeatureLayerParameters. All other cases go to the base class. Example: a
   * triangle (0,0), (4,0), (2,3) becomes the envelope from (0,0) to (4,3).
   */
  @Override
  protected IFeatureLayerParameters sanitizeParameters(IFeatureLayerParameters parameters) {
    // Update geometry to envelope if necessary.
    if (parameters.getGeometry() != null && parameters.getGeometry() instanceof Polygon && parameters.getSpatialRel().equalsIgnoreCase(SpatialOperators.esriSpatialRelIndexIntersects.name())) {
      Envelope envelope = new Envelope();
      Polygon polygon = (Polygon) parameters.getGeometry();
      polygon.queryEnvelope(envelope);
      ((FeatureLayerParameters) parameters).setGeometry(envelope);
      return parameters;
    }
    return super.sanitizeParameters(parameters);
  }

  /**
   * Tries the extent query first. Any SQLException from it triggers the SDE layers query, and only
   * a failure of that second query is reported. An empty Optional means the handler found no
   * extent.
   */
  @SuppressWarnings("Duplicates")
  @Override
  public Optional<Envelope> getEnvelope(IRelationalCatalogSupport rcSupport, String fieldCatalogId) throws Exception {
    String[] parts = RelationalCatalogDelegate.unescapeEntity(fieldCatalogId);
    String owner = parts[0];
    String table = parts[1];
    String field = parts[2];
    OracleExtentQueries oracleExtentQueries = new OracleExtentQueries(owner, table, field);
    try (ResultSet resultSet = executeQuery(oracleExtentQueries.extentOf())) {
      return Optional.ofNullable(OracleExtentQueries.handleExtentOf(resultSet).extent);
    } catch (SQLException e) {
      try (ResultSet resultSet = executeQuery(oracleExtentQueries.sdeLayers())) {
        return Optional.ofNullable(OracleExtentQueries.handleSDELayer(resultSet).extent);
      } catch (SQLException e1) {
        throw convertSQLExceptionToADS(e1);
      }
    }
  }


}
