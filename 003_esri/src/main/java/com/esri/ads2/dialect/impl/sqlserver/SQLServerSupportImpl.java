/*
 * Adapts the shared SQL dialect base to Microsoft SQL Server: it supplies the SQL Server function
 * registry and query assembler, runs analytic queries, lists catalog entities, writes tables back,
 * and maps driver errors to ADS error codes. Catalog listing first checks the server version, then
 * detects geodatabase system tables, and then removes internal and tool-support tables from the
 * base class's entity list. Materialize and loadData first create and fill a table, then make the
 * object ID column the clustered primary key, and only after that build a spatial index. On
 * failure they drop the half-built table and rethrow. Every piece of SQL built here passes
 * identifiers through a QualifyUtil backed by the same function registry.
 */
package com.esri.ads2.dialect.impl.sqlserver;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.EntityInfo;
import com.esri.ads2.GeometryField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.PropertySet;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.sqlserver.copy.BulkCopySQLServer;
import com.esri.ads2.dialect.impl.sqlserver.copy.BulkRecordMetadataSQLServer;
import com.esri.ads2.dialect.impl.sqlserver.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.EnvelopSample;
import com.esri.ads2.dialect.impl.sqlserver.queries.FeatureServiceExtentQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.SQLServerGeometryTypeSelectQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ExtentSplitter;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Implements the ADS dialect specific operations for a Microsoft SQL
 * Server database.
 *
 */
public class SQLServerSupportImpl extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport {

   /**
    * Any entity whose table name begins with this literal prefix is removed from entityInfos,
    * whether or not the database is a geodatabase; the comparison is case-sensitive.
    */
   private static final String MANAGED_PREFIX = "$IN_";
   /**
    * filterTable hides every table whose schema equals this name, ignoring case, but only when
    * checkGdb has found a geodatabase.
    */
   private static final String GDB_ADMIN = "SDE";
   /**
    * Matches a leading a, d, f, i or s, in either case. filterTable only asks whether the name
    * starts with one of these letters.
    */
   private static final Pattern gdbPattern = Pattern.compile("^[adfis]", Pattern.CASE_INSENSITIVE);
   /**
    * One registry per instance. It is returned as the function dialect, backs every QualifyUtil
    * built here and maps native column types to esriFieldType, so quoting and type mapping stay
    * consistent across calls.
    */
   private final FunctionDialect registry = new SQLServerFunctions();

   /**
    * Builds a new SQLServerSupportImpl using underlying datasource
    *
    * @param dataSource Underlying datasource
    */
   public SQLServerSupportImpl(DataSource dataSource) {
      super(dataSource);
   }

   @Override
   public FunctionDialect getFunctionDialectImpl() {
      return registry;
   }

   /**
    * The view argument is ignored and a new assembler is built on each call; geometryType depends
    * on this when it passes null.
    */
   @Override
   public IQueryAssembler getAssembler(IFeatureLayer view) {
      return new SQLServerQueryAssembler();
   }

   /**
    * Computes a count or extent for a layer by running one extent query and turning its single
    * result set into a CountOrExtent.
    */
   @Override
   public CountOrExtent countOrExtent(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
      // The query config is built from sanitized parameters, while the raw parameters are passed
      // to buildCountOrExtent below, so result building sees the caller's original options.
      final CountOrExtentConfig config = new CountOrExtentConfig(
            getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));

      AbstractSelectQuery summarySelectQuery = new FeatureServiceExtentQuery(config);
      SQLPart sqlPart = summarySelectQuery.assemble(getAssembler(featureLayer));
      // try-with-resources closes the result set here, unlike histogram, timeseries and boxPlot,
      // which hand an open result set back to the caller.
      try (ResultSet resultSet = executeQuery(sqlPart)) {
         return ResultSetUtil.buildCountOrExtent(resultSet, parameters);
      } catch (SQLException e) {
         throw convertSQLExceptionToADS(e);
      }
   }

   /**
    * Lists catalog entities after removing geodatabase internals, tables whose names carry the
    * managed prefix, and tables flagged by an extended property.
    */
   @Override
   public Iterator<IEntityInfo> entityInfos() {
      // Runs before any catalog query, so a server with an unsupported version fails with
      // ADS_SQL_INVALID_DB_RELEASE and returns no entities at all.
      checkDBVersion();

      final boolean isGDB = checkGdb();
      try {

         // Holds {schema, table} pairs read from the extended-properties query; getFiltered
         // compares every entity against each pair.
         final List<String[]> banned = new ArrayList<>();
         try(Connection connection = getConnection()) {

            //Exclude special tables containing information/annotations about other tables.
            String msTables
                  = "SELECT s.name AS SCHEMA_NAME,\n"
                  + "\to.name AS TABLE_NAME\n"
                  + "FROM sys.extended_properties p\n"
                  + "INNER JOIN sys.objects o ON o.object_id = p.major_id\n"
                  + "INNER JOIN sys.schemas s ON s.schema_id = o.schema_id\n"
                  + "WHERE p.minor_id = 0\n"
                  + "    AND p.class = 1\n"
                  + "    AND p.NAME = N'microsoft_database_tools_support'\n"
                  + "    AND o.type IN ('IT','S','U','V') ";

            String msTablesSQL;

            // In a geodatabase, the listed system tables are also left out of the
            // extended-property results. This changes only which rows are read as banned, not
            // which entities getFiltered drops by name rules.
            if (isGDB) {
               String msTablesGDB = "AND o.name NOT IN ('SDE_archives','SDE_logfile_pool','SDE_dbtune','dbtune',"
                     + "'SDE_server_config','SDE_version','SDE_spatial_references',"
                     + "'SDE_geometry_columns','SDE_layers','SDE_metadata','SDE_raster_columns',"
                     + "'SDE_table_registry','SDE_states','SDE_versions','SDE_mvtables_modified',"
                     + "'SDE_state_lineages','SDE_locators','SDE_xml_indexes','SDE_xml_index_tags',"
                     + "'SDE_xml_columns','SDE_column_registry','SDE_layer_stats','SDE_branches',"
                     + "'SDE_generate_guid','SDE_branch_tables_modified','SDE_multibranch_tables',"
                     + "'SDE_object_ids','SDE_layer_locks','SDE_state_locks','SDE_table_locks',"
                     + "'SDE_object_locks','SDE_process_information','SDE_tables_modified',"
                     + "'SDE_lineages_modified','GDB_ITEMRELATIONSHIPTYPES',"
                     + "'ST_SPATIAL_REFERENCE_SYSTEMS','ST_GEOMETRY_COLUMNS','GDB_REPLICALOG',"
                     + "'GDB_LOCKS','GDB_CONFLICTS','GDB_TABLES_LAST_MODIFIED','GDB_ITEMS',"
                     + "'GDB_ITEMRELATIONSHIPS','GDB_ITEMTYPES')";

               // The base query ends with a space after the closing parenthesis of its type list,
               // so appending the string that starts with AND still yields valid SQL.
               msTablesSQL = msTables + msTablesGDB;

            } else {
               msTablesSQL = msTables;
            }

            // Each row becomes one banned pair. Schema and table are compared exactly as SQL
            // Server returns them, so case differences will not match in getFiltered.
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(msTablesSQL)) {

               while (rs.next()) {
                  String[] entry = {
                     rs.getString("SCHEMA_NAME"), rs.getString("TABLE_NAME")
                  };

                  banned.add(entry);
               }
            }
         }

         // The connection used for the banned-list query is closed before the base class lists
         // entities, so the two steps do not share a connection.
         return getFiltered(isGDB, banned).iterator();
      } catch (SQLException e) {
         throw convertSQLExceptionToADS(e);
      }
   }

   /**
    * Copies the base class's full entity list and keeps each entity that no rule bans. Rules are
    * checked in turn and any single match is enough; for example, in a geodatabase, dbo.a12 is
    * dropped by filterTable even if it appears in no banned pair.
    */
   private List<IEntityInfo> getFiltered(boolean isGDB, final List<String[]> banned) {
      // Every element is cast to EntityInfo below so that the sqlSchema and sqlTable properties
      // can be read. This assumes the base class yields that concrete type.
      List<IEntityInfo> allEntities = Lists.newArrayList(super.entityInfos());
      List<IEntityInfo> filtered = new ArrayList<>();

      for (IEntityInfo iEntityInfo : allEntities) {
         EntityInfo e = (EntityInfo) iEntityInfo;
         boolean isBanned = false;
         // The geodatabase name rules apply only when checkGdb found a geodatabase; otherwise a
         // user table such as dbo.a12 stays listed.
         if (isGDB) {
            // check for default gdb schemas
            if (filterTable(e.getString("sqlSchema"), e.getString("sqlTable"))) {
               isBanned = true;
            }
         }

         if (e.getString("sqlTable").startsWith(MANAGED_PREFIX)) {
            isBanned = true;
         }

         for (String[] entry : banned) {
            // A table is dropped on an exact, case-sensitive match of schema and name from the
            // banned list.
            if (e.getString("sqlSchema").equals(entry[0]) && e.getString("sqlTable").equals(entry[1])) {
               isBanned = true;
            }
         }

         if (!isBanned) {
            filtered.add(iEntityInfo);
         }
      }
      return filtered;
   }

   /**
    * Builds a histogram query for the layer and returns its open result set; the caller must read
    * and close it.
    */
   @Override
   public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogramInfo) {
      HistogramQuery query = new HistogramQuery(getFunctionDialectImpl(), histogramInfo, featureLayer);
      SQLPart histogramQuery = query.assemble(getAssembler(featureLayer));
      return executeQuery(histogramQuery);
   }

   /**
    * Assembles the time-series query against the layer's view with the extra true flag, and
    * returns the open result set for the caller to close.
    */
   @Override
   public ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters timeSeriesInfo) {
      TimeSeriesQuery query = new TimeSeriesQuery(getFunctionDialectImpl(), timeSeriesInfo, featureLayer.getView());
      SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
      return executeQuery(querySqlPart);
   }

   /**
    * Same path as timeseries but with a box-plot query; the result set is returned open and is not
    * closed here.
    */
   @Override
   public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception {
      BoxPlotQuery query = new BoxPlotQuery(getFunctionDialectImpl(), boxPlotParameters, featureLayer.getView());
      SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
      return executeQuery(querySqlPart);
   }

   /**
    * Returns the caller's default schema name when that login holds ALTER permission on it, and
    * null otherwise. Callers can use the name as the target schema for writeback.
    */
   @Override
   public String isWritable() throws Exception {
      String ownedSchema = null;
      // HAS_PERMS_BY_NAME returns 1 only when the permission is held, so without ALTER the WHERE
      // clause removes the only row and ownedSchema stays null.
      String schemaOwnershipQuery = "SELECT SCHEMA_NAME()"
            + " WHERE  HAS_PERMS_BY_NAME(SCHEMA_NAME(), 'SCHEMA', 'ALTER') = 1";

      try {
         try (final Connection connection = getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(schemaOwnershipQuery)) {
            if (rs.next()) {
               ownedSchema = rs.getString(1);
            }
         }
         return ownedSchema;
      } catch (SQLException e) {
         throw convertSQLExceptionToADS(e);
      } catch (Exception e) {
         throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
      }
   }

   /**
    * Creates a physical table from the layer's query at the schema and table encoded in catalogId.
    * It then makes the object ID column NOT NULL and the clustered primary key, and indexes the
    * geometry column. The steps run in that order; if any of them fails, the table is dropped and
    * the error rethrown.
    */
   @Override
   public String materialize(IFeatureLayer featureLayer, String catalogId) {
      // The catalog ID decodes to at least schema and table; the first two parts name the output
      // table.
      final String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
      final String schemaName = tableNameParts[0];
      final String outputTableName= tableNameParts[1];

      try {
         // create table  
         createTable(featureLayer, schemaName, outputTableName);

         QualifyUtil qualifyUtil = new QualifyUtil(registry);

         // The OID column's declared type is read back from the newly created table, so
         // createTable must have succeeded before this lookup.
         String oidFieldName = featureLayer.getObjectIdField().getName();
         String oidFieldDataType = getFieldDataType(catalogId, oidFieldName);
         // SQL Server cannot put a primary key on a nullable column, so the OID column is made NOT
         // NULL before createOidIndex adds the key.
         setOIDNotNull(schemaName, outputTableName, oidFieldName, oidFieldDataType, qualifyUtil);      
         createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(), qualifyUtil);

         // A layer without a geometry field gets only the primary key, and no spatial index is
         // attempted.
         if (featureLayer.getGeometryField() != null) {
            GeometryField geometryField = (GeometryField) featureLayer.getGeometryField();
            String geoDataType = geometryField.getFieldInfo().getString("dataType");
            // For the geometry type, SQL Server needs a bounding box for the index, so the
            // full-world extent of the field's spatial reference is used rather than the data's
            // own extent. This avoids scanning the new table.
            if (StringUtils.equalsIgnoreCase(geoDataType, "geometry")) {
               // in case of geometry we use the extent of the srs to calculate the index 
               SpatialReference sr = geometryField.getSpatialReference();
               Envelope2D env2d = sr.getFullWorldExtent();
               Envelope env = new Envelope(env2d.xmin, env2d.ymin,env2d.xmax, env2d.ymax);
               createSpatialIndexGeometry(schemaName, outputTableName, geometryField.getName(), qualifyUtil, Optional.of(env));
            } else if (StringUtils.equalsIgnoreCase(geoDataType, "geography")) {
               createSpatialIndexGeography(schemaName, outputTableName, geometryField.getName(), qualifyUtil);
            } else {
               // Any geometry data type other than geometry or geography is rejected. The catch
               // block below then drops the table that was already created.
               throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not recognize data type of geometry field");
            }
         }         

      }  catch (Exception e) {
         // drop uses IF OBJECT_ID, so this cleanup also works when failure came before the table
         // existed.
         drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
         throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e); 
      }
      return RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName);
   }

   /**
    * Runs a materialize query that selects all fields, and geometry only when the layer has a
    * geometry field, into the named output table.
    */
   private void createTable(IFeatureLayer featureLayer, String schemaName, String outputTableName) {
      FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer).setOutFields("*");
      if (featureLayer.getGeometryField() != null) {
         builder.setReturnGeometry("true");
      } else {
         builder.setReturnGeometry("false");
      }
      // The parameters are built here from the layer itself, so the output table holds every
      // field; no caller filters are applied.
      IFeatureLayerParameters parameters = builder.build();
      final MaterializeQueryConfig config = new MaterializeQueryConfig(
            getFunctionDialectImpl(), featureLayer, parameters, schemaName, outputTableName);

      FeatureServiceSelectQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
      SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
      execute(sqlPart);
   }

   /**
    * Adds a clustered primary key on the OID column, named PK followed by the table name. For
    * example, table Parcels gets constraint PKParcels. A duplicate or null OID value, or an
    * existing constraint of that name, makes the ALTER fail.
    */
   private void createOidIndex(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil) {
      String primaryKeySQL = "ALTER TABLE " 
            + qualifyUtil.combineWithDots(schemaName, outputTableName)
            + " ADD CONSTRAINT " 
            + qualifyUtil.qualify("PK" + outputTableName)
            + " PRIMARY KEY CLUSTERED ("
            + qualifyUtil.qualify(oidFieldName) 
            + ");";
      execute(primaryKeySQL);
   }

   /**
    * Redeclares the OID column with its own type plus NOT NULL. The word identity is removed from
    * the type name because ALTER COLUMN cannot declare an identity.
    */
   private void setOIDNotNull(String schemaName, String outputTableName, String oidFieldName, String oidDataTypeName,
         QualifyUtil qualifyUtil) {

      // The replacement is case-sensitive and removes only the word itself. For example, "int
      // identity" becomes "int ", and the statement reads "ALTER COLUMN oid int  NOT NULL".
      String oidDataType = oidDataTypeName.replace("identity", "");
      String notNullSQL = "ALTER TABLE " 
            + qualifyUtil.combineWithDots(schemaName, outputTableName)
            + " ALTER COLUMN "
            + qualifyUtil.qualify(oidFieldName) 
            + "\n"
            + oidDataType
            + " NOT NULL";
      execute(notNullSQL);
   }

   /**
    * Samples an envelope for one spatial column, identified by a three-part schema, table and
    * column catalog ID. The column's dataType is looked up first so that the sampler can build the
    * right query for it.
    */
   @Override
   public Optional<Envelope> getEnvelope(IRelationalCatalogSupport rcSupport, String fieldCatalogId) throws Exception {
      String[] strings = RelationalCatalogDelegate.unescapeEntity(fieldCatalogId);
      String schema = strings[0];
      String table = strings[1];
      String column = strings[2];

      // Lists all fields of the owning table and picks the one whose catalog ID equals the
      // argument exactly. If several match, the last one wins; if none do, dataType stays null and
      // is passed on as null.
      Iterator<ICatalogFieldInfo> infos = rcSupport.fieldInfos(RelationalCatalogDelegate.createCatalogId(schema, table));
      String dataType = null;
      while (infos.hasNext()) {
         ICatalogFieldInfo next = infos.next();
         if (next.getCatalogId().equals(fieldCatalogId)) {
            dataType = ((PropertySet) next).getString("dataType");
         }
      }

      FunctionDialect functionDialectImpl = getFunctionDialectImpl();
      EnvelopSample sampler = new EnvelopSample(functionDialectImpl, new QualifyUtil(functionDialectImpl), schema, table, column, dataType);
      // The sampled result set is handed straight to handleResultSet; its closing is left to that
      // method.
      return EnvelopSample.handleResultSet(executeQuery(sampler.generate()));
   }

   /**
    * Builds a geography spatial index named field_table, for example Shape_Parcels. SQL Server
    * geography indexes take no bounding box, so none is computed, unlike
    * createSpatialIndexGeometry.
    */
   private void createSpatialIndexGeography(String schemaName, String outputTableName, String geometryFieldName,
         QualifyUtil qualifyUtil) { 
      String spatialIndexSQL = "CREATE SPATIAL INDEX " 
            + qualifyUtil.qualify(geometryFieldName + "_" + outputTableName) 
            + " ON "
            + qualifyUtil.combineWithDots(schemaName, outputTableName) 
            + " (" + qualifyUtil.qualify(geometryFieldName) 
            + ")\nUSING "
            + " GEOGRAPHY_AUTO_GRID \nWITH (CELLS_PER_OBJECT = 16)";
      execute(spatialIndexSQL);
   }

   /**
    * Builds a geometry spatial index, which in SQL Server requires an explicit bounding box. The
    * box comes from the given extent if one is present; otherwise it is computed from the stored
    * data by getBoundingBox.
    */
   private void createSpatialIndexGeometry(String schemaName, String outputTableName,
         String geometryFieldName, QualifyUtil qualifyUtil, Optional<Envelope> extent){

      Double[] bbox;

      // The box is ordered xmin, ymin, xmax, ymax, matching the BOUNDING_BOX clause below. For
      // example, an extent of -180,-90 to 180,90 produces "BOUNDING_BOX =(-180.0, -90.0, 180.0,
      // 90.0)".
      if (extent.isPresent()) {
         Envelope envelope = extent.get();
         bbox = new Double[] { envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax() };
      } else {
         bbox  = getBoundingBox(schemaName, outputTableName, geometryFieldName, qualifyUtil);         
      }

      // A null box means getBoundingBox read no row; in that case no index is created and the
      // error below is thrown instead.
      if ( bbox != null  && bbox.length == 4) {
         String spatialIndexSQL = "CREATE SPATIAL INDEX " 
               + qualifyUtil.qualify(geometryFieldName + "_" + outputTableName) 
               + " ON "
               + qualifyUtil.combineWithDots(schemaName, outputTableName)
               + " (" + qualifyUtil.qualify(geometryFieldName) 
               + ")\nUSING GEOMETRY_AUTO_GRID"
               + "\nWITH (BOUNDING_BOX =(" + StringUtils.join(bbox, ", ") + "),\nCELLS_PER_OBJECT = 16)";

         execute(spatialIndexSQL);
      } else {
         throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
               "Could not get bounding box of geometry column");
      }     
   }  

   /**
    * Computes the data's extent with an aggregate query. It reads the first and third vertices of
    * the aggregate envelope polygon as the minimum and maximum corners, and returns null when no
    * row comes back.
    */
   private Double[] getBoundingBox(String schemaName, String outputTableName,
         String geometryFieldName, QualifyUtil qualifyUtil) {

      Double[] bbox = null;

      // The aggregate runs in an inner select so that the outer select can pull the two corner
      // coordinates from the one resulting shape.
      String boundingBoxSQL = "SELECT\n"
            + "  geo.STPointN(1).STX AS xmin,\n"
            + "  geo.STPointN(1).STY AS ymin,\n"
            + "  geo.STPointN(3).STX AS xmax,\n"
            + "  geo.STPointN(3).STY AS ymax \n"
            + "FROM ("
            + "\nSELECT geometry::EnvelopeAggregate(" 
            + qualifyUtil.qualify(geometryFieldName)
            + ") as geo\n  FROM "
            + qualifyUtil.combineWithDots(schemaName, outputTableName)
            + " ) A";
      try {
         try (final Connection connection = getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(boundingBoxSQL)) {          
            // The aggregate yields at most one row; if more came back, the last row would
            // overwrite the earlier ones.
            while(rs.next()){
               bbox = new Double[] {rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4)};
            }
         }          
         return bbox;
      } catch (SQLException e) {
         throw convertSQLExceptionToADS(e);
      } catch (Exception e) {
         throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
      }
   }

   /**
    * Drops the user table named by the catalog ID's schema and table parts, and does nothing when
    * no such table exists, so it can be used as cleanup after a partial failure.
    */
   @Override
   public void drop(String entityId) {
      QualifyUtil qualifyUtil = new QualifyUtil(registry);
      String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);

      // %1$s appears twice, so one qualified name fills both the existence check and the DROP. The
      // 'U' argument limits the check to user tables, so a view of that name is left alone.
      String dropTableTemplate = "IF OBJECT_ID('%1$s', 'U') IS NOT NULL DROP TABLE %1$s;";
      String dropTableQuery = String.format(dropTableTemplate, qualifyUtil.combineWithDots(entity[0], entity[1]));

      execute(dropTableQuery);
   }

   /**
    * Creates a plain index over the given fields in the given order, naming it after the fields.
    * Creating the same field set twice on one table fails because the name is reused.
    */
   @Override
   public void createIndex(String entityId, String[] fieldNames) {
      QualifyUtil qualifyUtil = new QualifyUtil(registry);
      String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);

      // For example, fields {"city", "zip"} give the index name IDX_city_zip, over the columns
      // (city, zip) with each name qualified.
      String indexName = "IDX_" + StringUtils.join(fieldNames, "_");
      String createIndexQuery = "CREATE INDEX " 
            + qualifyUtil.qualify(indexName) 
            + " ON " 
            + qualifyUtil.combineWithDots(entity[0], entity[1])
            + " (";
      ArrayList<String> fieldNamesQualified = new ArrayList<>();
      for (String f : fieldNames) {
         fieldNamesQualified.add(qualifyUtil.qualify(f).SQL());
      }
      createIndexQuery += StringUtils.join(fieldNamesQualified, ", ");
      createIndexQuery += ")";
      execute(createIndexQuery);
   }


   // --- Private helper methods ----------

   private boolean checkGdb() {
      // Reports a geodatabase when a SDE_layers table exists in the dbo or sde schema. The answer
      // decides whether entityInfos applies filterTable and the extra system-table exclusions.
      try {
         try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            String gdbQuery = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES "
                  + "\nWHERE  TABLE_NAME = 'SDE_layers'"
                  + " AND (TABLE_SCHEMA = 'dbo' OR TABLE_SCHEMA = 'sde')" ;        
            try (ResultSet rs = statement.executeQuery(gdbQuery)) {
               return rs.next();
            }
         }         
      } catch (SQLException e) {
         throw convertSQLExceptionToADS(e);
      }
   }

   /**
    * Filter if the table is an internal table supporting geodatabase functionality
    *
    * @param owner Schema Owner of table to filter
    * @param table Table to filter
    * @return Filter value
    */
   private boolean filterTable(String owner, String table) {
      // Each check below can only set the result to true, so the checks work as a logical OR and
      // their order does not change the outcome.
      boolean bFilterTable = false;
      // Tables owned by SDE can be filtered directly
      if (owner.equalsIgnoreCase(GDB_ADMIN)) {
         return true;
      }

      // check for one-letter prefixes followed by digits
      Matcher m = gdbPattern.matcher(table);
      boolean found = m.find();

      // A name is filtered when it starts with one of the listed letters and everything after its
      // first character is a non-empty run of digits, e.g. "A42". A one-letter name is kept
      // because its empty remainder does not count as digits.
      if (found && NumberUtils.isDigits(StringUtils.substring(table, 1))) {
         bFilterTable = true;
      }

      // prefix of table name 
      // XML document index
      String tbl = table.toUpperCase();

      // These prefix and name tests use the upper-cased name, so they ignore case; for example,
      // sde_xml_idx5 matches.
      if (tbl.startsWith("SDE_XML_IDX") || tbl.startsWith("SDE_XML_DOC")) {
         bFilterTable = true;
      }

      // XML logfile and custom xml logfile
      if (tbl.equals("SDE_LOGFILES") || tbl.equals("SDE_LOGFILE_DATA")) {
         bFilterTable = true;
      }

      if (tbl.startsWith("SDE_AUX")
            || tbl.startsWith("SDE_BLK")
            || tbl.startsWith("SDE_BND")
            || tbl.startsWith("SDE_RAS")) {
         bFilterTable = true;
      }

      // The prefix test ignores case, but the digit test reads the original name from index 7. For
      // example, keyset_123 is filtered, while KEYSET_ alone or KEYSET_x1 is kept.
      if (tbl.startsWith("KEYSET_") && NumberUtils.isDigits(StringUtils.substring(table, 7))) {
         bFilterTable = true;
      }

      return bFilterTable;
   }

   /**
    * Check if the database version is supported by ADS
    */
   private void checkDBVersion() {
      // Rejects servers whose product major version is below 11, except when the edition reports
      // exactly "SQL Azure". That edition skips the version check.
      try {
         try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            String dbVersionQuery = "SELECT CAST(SERVERPROPERTY('edition') "
                  + "AS NVARCHAR(50)), CAST(SERVERPROPERTY('productversion') AS NVARCHAR(50))";
            try (ResultSet rs = statement.executeQuery(dbVersionQuery)) {
               rs.next();
               // Check if we are working with SQL Azure
               String edition = rs.getString(1);
               // Only the edition text "SQL Azure" matches exactly; any other edition string goes
               // through the version check.
               if (!"SQL Azure".equals(edition)) {
                  String dbVersion = rs.getString(2);
                  String[] versionParts = dbVersion.split("\\.");
                  // The major version is the text before the first dot. For example,
                  // "10.50.1600.1" gives 10 and throws ADS_SQL_INVALID_DB_RELEASE, while
                  // "11.0.2100.60" gives 11 and passes.
                  int major = Integer.parseInt(versionParts[0]);
                  if (major < 11) {
                     throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
                  }
               }
            }
         }         
      } catch (SQLException e) {
         throw convertSQLExceptionToADS(e);
      }
   }

   /**
    * Runs the geometry-type probe on the caller's connection, so it runs in that connection's
    * session, and the result set is returned open.
    */
   @Override
   public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField) {
      AbstractSelectQuery sqlQuery = new SQLServerGeometryTypeSelectQuery(getFunctionDialectImpl(), sourceField);
      SQLPart sqlPart = sqlQuery.assemble(getAssembler(null));
      return executeQuery(connection, sqlPart);
   }

   /**
    * Native type codes and names are mapped by the same registry used for SQL generation.
    */
   @Override
   public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName) {
      return registry.toEsriType(nativeType, nativeTypeName);
   }

   /**
    * Binds a Geometry parameter as a WKB blob and passes every other value type to the base class.
    */
   @Override
   public void setPreparedStatementValue(Connection connection, PreparedStatement statement,
         StatementParameter parameter, int index) throws SQLException {
      if (parameter.value instanceof Geometry) {
         OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
         OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);
         Geometry geomParam = (Geometry) parameter.value;
         // An envelope is first densified into a geometry by ExtentSplitter.simpleDensify before
         // export, so the WKB holds that densified shape rather than the envelope as given.
         if (parameter.value instanceof Envelope) {
            geomParam = ExtentSplitter.simpleDensify((Envelope) parameter.value);
         }
         // Exports with export flags 0 and no progress tracker; the backing array of the buffer is
         // then used as the WKB bytes.
         ByteBuffer byteBuffer = operatorExport.execute(0, geomParam, null);
         Blob blob = connection.createBlob();
         byte[] wkbGeom = byteBuffer.array();
         // Blob positions in JDBC start at 1, so the bytes are written from the start of the blob.
         blob.setBytes(1, wkbGeom);
         statement.setBlob(index, blob);
      } else {
         super.setPreparedStatementValue(connection, statement, parameter, index);
      }
   }

   /**
    * Collects the attribute and spatial indexes of a table or view, grouped by index name into
    * IndexInfo objects with one field catalog ID per column. Any index that touches a column
    * missing from the supported-field map is left out entirely.
    */
   @Override
   protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException {
      String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
      String schema = parts[0];
      String table = parts[1];

      Map<String, IIndexInfo> indexesByName = new HashMap<>();

      Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
      // A null or empty supported-field map skips the query, and the method returns an empty
      // collection.
      if (fieldInfoMap != null && !fieldInfoMap.isEmpty()) {
         // The UNION covers indexes on tables and on indexed views. Included columns are kept only
         // for index types 5 to 7, so other non-key columns do not become index fields.
         String indexSQL = "SELECT\n"
               + "  I.name as INDEX_NAME,\n"
               + "  CASE I.type_desc\n"
               + "    WHEN 'SPATIAL' THEN 'SPATIAL'\n"
               + "    ELSE 'ATTRIBUTE'\n"
               + "  END AS TYPE,\n"
               + "  col.name AS COLUMN_NAME,\n"
               + "  I.is_unique AS IS_UNIQUE\n"
               + "FROM sys.indexes I\n"
               + "INNER JOIN sys.index_columns ic\n"
               + "  ON I.object_id = ic.object_id\n"
               + "  AND I.index_id = ic.index_id\n"
               + "INNER JOIN sys.columns col\n"
               + "  ON ic.object_id = col.object_id\n"
               + "  AND ic.column_id = col.column_id\n"
               + "INNER JOIN sys.tables t\n"
               + "  ON I.object_id = t.object_id\n"
               + "INNER JOIN sys.schemas s\n"
               + "  ON s.schema_id = t.schema_id\n"
               + "WHERE s.name = ? AND t.name = ? AND (ic.is_included_column = 0 OR I.type BETWEEN 5 AND 7)\n"
               + "UNION\n"
               + "SELECT  I.name as INDEX_NAME,\n"
               + "CASE I.type_desc    WHEN 'SPATIAL' THEN 'SPATIAL' ELSE 'ATTRIBUTE' END AS TYPE,\n"
               + "col.name AS COLUMN_NAME,\n"
               + "I.is_unique AS IS_UNIQUE\n"
               + "FROM sys.indexes I\n"
               + "INNER JOIN sys.index_columns ic\n"
               + "  ON I.object_id = ic.object_id\n"
               + "  AND I.index_id = ic.index_id\n"
               + "INNER JOIN sys.columns col\n"
               + " ON ic.object_id = col.object_id\n"
               + "  AND ic.column_id = col.column_id\n"
               + "INNER JOIN sys.views v\n"
               + "  ON I.object_id = v.object_id\n"
               + "INNER JOIN sys.schemas s\n"
               + "  ON s.schema_id = v.schema_id\n"
               + "WHERE  s.name = ? AND v.name = ? AND (ic.is_included_column = 0 OR I.type BETWEEN 5 AND 7)";
         
         // Parameters 1 and 2 bind the table branch and 3 and 4 bind the view branch, both with
         // the same schema and name.
         try (PreparedStatement ps = connection.prepareStatement(indexSQL)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ps.setString(3, schema);
            ps.setString(4, table);  
            // there are conditions where SQL server allows indexes on segmented geometry or geography columns
            // ADS does not support that
            Set<String> indexesWithUnsupportedFields = new HashSet<>();
            try (ResultSet rs = ps.executeQuery()) {
               while (rs.next()) {
                  String type = rs.getString("TYPE");
                  String name = rs.getString("INDEX_NAME");
                  String column = rs.getString("COLUMN_NAME");
                  // The uniqueness flag is read on every row but applied only when an index is
                  // first seen; later columns of that index keep the first row's value.
                  boolean isUnique = rs.getInt("IS_UNIQUE") == 1;
                  // Column names may be returned with surrounding spaces
                  column = column.trim();
                  // Check if column is supported (not a geometry column, etc.)
                  if (fieldInfoMap.containsKey(column)) {
                     IndexInfo info;
                     // A multi-column index arrives as one row per column, so later rows add a
                     // field to the IndexInfo already stored under that name.
                     if (indexesByName.containsKey(name)) {
                        info = (IndexInfo) indexesByName.get(name);
                        info.addField(RelationalCatalogDelegate.createCatalogId(schema, table, column));
                     } else {
                        info = new IndexInfo(type, RelationalCatalogDelegate.createCatalogId(schema, table, column), name);
                        info.setUnique(isUnique);
                     }
                     indexesByName.put(name, info);
                  } else {
                     // The name is recorded, and the index is removed only after all rows are
                     // read. Removing it now would let a later row for a supported column recreate
                     // it.
                     indexesWithUnsupportedFields.add(name);
                  }
               }
               // remove any indexes on unsupported fields
               indexesWithUnsupportedFields.forEach(indexesByName::remove);
            } // ResultSet
         }
      }
      return indexesByName.values();
   }

   /**
    * Maps a query failure to an ADS exception. Only driver error code 0 with SQLState HY008
    * becomes ADS_SQL_QUERY_TIMEOUT, carrying the driver message; every other case becomes
    * ADS_SQL_DATABASE_ERROR. The details argument is not used.
    */
   @Override
   public ADSInternalException convertSQLExceptionToADS(SQLException e, String... details) {
      if (e.getErrorCode() == 0) {
         if ("HY008".equals(e.getSQLState())) {
            return new ADSInternalException(MessageCodes.ADS_SQL_QUERY_TIMEOUT, e, e.getLocalizedMessage());
         }
         return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
      }
      return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
   }

   /**
    * Maps a connection failure by driver error code, carrying the driver message for known cases:
    * code 0 with SQLState 08S01 becomes invalid host, 4060 becomes invalid database name, and
    * 18456 becomes invalid credentials. Every other code, including 0 with another state, becomes
    * ADS_SQL_DATABASE_ERROR.
    */
   @Override
   public ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details) {
      switch (e.getErrorCode()) {
         case 0:
            if ("08S01".equals(e.getSQLState())) {
               return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage());
            }
            return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
         case 4060:
            return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage());
         case 18456:
            return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage());
         default:
            return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
      }

   }

   /**
    * Looks up a single entity through the catalog support directly, so the filtering in
    * entityInfos does not apply here.
    */
   @Override
   public IEntityInfo entityInfo(String entityCatalogId) {
      return getCatalogSupport().entityInfo(entityCatalogId);
   }

   /**
    * Returns a new metadata object on each call, so bulk loads do not share metadata state.
    */
   @Override
   public IBulkRecordMetadata getBulkRecordMetadata() {
      return new BulkRecordMetadataSQLServer();
   }

   /**
    * Loads data with both the OID primary key and the spatial index turned on.
    */
   @Override
   public String loadData(IBulkRecordMetadata metadata, String catalogId, Iterator<Feature> featureSet,
         Optional<Envelope> extent) throws Exception {
      return loadData(metadata, catalogId, featureSet, extent, true, true);
   }  

   /**
    * Bulk-copies features into a new table, then optionally adds the OID primary key and a spatial
    * index. On failure after the copy returned, the table is dropped and the error wrapped.
    */
   @Override
   public String loadData(IBulkRecordMetadata metadata, String catalogId, Iterator<Feature> featureSet,
         Optional<Envelope> extent, boolean createOidIndex, boolean createSpatialIndex) throws Exception {
      String table = null;

      String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
      final String outputSchemaName = tableNameParts[0];
      final String outputTableName = tableNameParts[1];

      try {  
         BulkCopySQLServer bc = new BulkCopySQLServer();
         // The copy call receives this dialect instance. table stays null if the copy throws,
         // which tells the catch block that no cleanup drop is needed.
         table = bc.loadData(metadata, outputSchemaName, outputTableName ,this, featureSet);

         QualifyUtil qualifyUtil = new QualifyUtil(registry);
         boolean hasPrimaryKey = false;

         Optional<String> optFieldName = metadata.getOIDFieldName();
         String fieldName = optFieldName.isPresent() ? optFieldName.get() : null;

         // Without an OID field name from the metadata, or with createOidIndex false, no primary
         // key is added, and the spatial index is then skipped too.
         if (fieldName != null && createOidIndex) {
            createOidIndex(outputSchemaName, outputTableName, fieldName, qualifyUtil);
            hasPrimaryKey = true;
         } 
         // SQL Server allows a spatial index only on a table with a clustered primary key, so the
         // index is attempted only after createOidIndex succeeded here.
         if (hasPrimaryKey && bc.hasGeometry(metadata) && createSpatialIndex) {
            // Geography columns get an auto-grid index without a box. Geometry columns use the
            // given extent, or the data's own extent when it is empty.
            if (bc.isGeography(metadata)) {
               createSpatialIndexGeography(outputSchemaName, outputTableName, metadata.getGeoFieldName(), qualifyUtil);
            } else {   
               createSpatialIndexGeometry(outputSchemaName, outputTableName, metadata.getGeoFieldName(), qualifyUtil, extent);
            }
         }
      } catch (Exception ex) {
         // Index failures also reach this drop, so a table that was loaded but could not be
         // indexed is removed as well.
         if (table != null) {
            drop(RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName));
         }
         throw new ADSInternalException(MessageCodes.GENERAL_ERROR, ex);
      }
      return RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName);
   }

   /**
    * Overwrites the SRID of the shape column on every row of the table; the statement has no WHERE
    * clause, so all rows change.
    */
   @Override
   public void updateSRID(String entityId, String shapeField, Integer newSRID) {
      QualifyUtil qualifyUtil = new QualifyUtil(registry);
      String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
      // newSRID is formatted with %s into the SQL text rather than bound as a parameter. For
      // example, 4326 yields "SET [Shape].STSrid = 4326;" when qualify brackets names.
      String updateSQL = String.format("UPDATE %s SET %s.STSrid = %s;",
            qualifyUtil.combineWithDots(entity[0], entity[1]), qualifyUtil.qualify(shapeField), newSRID);
      execute(updateSQL);
   }
}
