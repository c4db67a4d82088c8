/*
 * Implements the PostgreSQL/PostGIS SQL dialect. It picks a version-specific function registry,
 * runs catalog queries against pg_catalog and information_schema, builds analytic queries, and
 * writes new tables through materialize and bulk load. The PostGIS extension version is read once
 * per DataSource into a static cache during construction, and that version chooses the
 * FunctionDialect handed to the query builders. Several catalog paths first call isGeodatabase,
 * which looks for sde-owned tables in the sde schema, and switch table filters, spatial-reference
 * tables and OID rules on the answer. Both write paths create the table first and then add keys
 * and indexes, dropping the table if a later step fails.
 */
package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.GeometryField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.PropertySet;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.postgresql.copy.BulkCopyPostgreSQL;
import com.esri.ads2.dialect.impl.postgresql.copy.BulkRecordMetadataPostgreSQL;
import com.esri.ads2.dialect.impl.postgresql.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.postgresql.queries.EstimatedExtent;
import com.esri.ads2.dialect.impl.postgresql.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.dialect.impl.postgresql.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class PostgreSQLDialect extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport {
	
	/**
	 * Base registry, used for PostGIS 2.2 or an unknown version, and always used for type mapping
	 * and identifier quoting in the write paths.
	 */
	final FunctionDialect registry = new PostgreSQLFunctions();
	final FunctionDialect registry23 = new PostgreSQLFunctionsVersion23();
	final FunctionDialect registry24 = new PostgreSQLFunctionsVersion24();
	
	/**
	 * Raw extversion text of the postgis extension, or empty when the extension is absent or the
	 * lookup failed with a non-ADS cause; never null.
	 */
	final String postgisVersion;
	
	public PostgreSQLDialect(DataSource dataSource) {
		super(dataSource);
		
		String extensionVersion = "";
		try {
			// Served from the static cache, so only the first dialect built on a given DataSource
			// opens a connection to read the version.
			extensionVersion = releaseCache.get(dataSource);
		} catch (ExecutionException e) {
			// An ADSInternalException from the loader is rethrown; any other cause is dropped and
			// the version stays empty, which selects the base registry.
			Throwables.propagateIfInstanceOf(e.getCause(), ADSInternalException.class);
		}
		this.postgisVersion = extensionVersion;
	}
	
	/**
	 * The builder sets no expiry or size bound, so each DataSource keeps its cached version for
	 * the life of the class, even if PostGIS is upgraded later.
	 */
	private static LoadingCache<DataSource, String> releaseCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<DataSource, String>() {
				public String load(DataSource dataSource) throws Exception {
					String extensionVersion;
					try (Connection connection = dataSource.getConnection()) {
						extensionVersion = getPostGISVersion(connection);
					}
					return extensionVersion;
				}
				
				// Returns the extversion of the first postgis row, or "" when the extension is not
				// installed; a SQL failure becomes ADS_SQL_DATABASE_ERROR and reaches the
				// constructor through ExecutionException.
				private String getPostGISVersion(Connection connection) {
					String dbVersionQuery = "SELECT extversion \n" +
							"        FROM pg_catalog.pg_extension\n" +
							"        WHERE extname = 'postgis'\n";
					try (Statement statement = connection.createStatement();
						 ResultSet rs = statement.executeQuery(dbVersionQuery)
					) {
						if (rs.next()) {
							return rs.getString(1);
						}
						return "";
					} catch (SQLException e) {
						throw new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
					}
				}
			});
	
	@Override
	public ResultSet histogram(IFeatureLayer featureLayer,
							   IHistogramParameters histogramParameters) throws Exception {
		// Each analytic method builds a query object on the version-specific registry, assembles
		// it with a fresh PostgreSQL assembler and runs the SQL, returning the open ResultSet to
		// the caller.
		HistogramQuery query = new HistogramQuery(getFunctionDialectImpl(), histogramParameters, featureLayer);
		SQLPart sqlPart = query.assemble(getAssembler(featureLayer));
		return executeQuery(sqlPart);
	}
	
	@Override
	public ResultSet timeseries(IFeatureLayer featureLayer,
							    ITimeSeriesParameters timeSeriesParameters) throws Exception {
		// Unlike histogram and box plot, the time-series query receives only the layer's view, not
		// the layer itself.
		TimeSeriesQuery query = new TimeSeriesQuery(getFunctionDialectImpl(), timeSeriesParameters, featureLayer.getView());
		SQLPart sqlPart = query.assemble(getAssembler(featureLayer));
		return executeQuery(sqlPart);
	}
	
	@Override
	public ResultSet boxPlot(IFeatureLayer featureLayer,
								 IBoxPlotParameters boxPlotParameters) throws Exception {
		BoxPlotQuery query = new BoxPlotQuery(getFunctionDialectImpl(), boxPlotParameters, featureLayer);
		SQLPart sqlPart = query.assemble(getAssembler(featureLayer));
		return executeQuery(sqlPart);
	}
	
	/**
	 * The layer is ignored; every call returns a new assembler instance.
	 */
	@Override
	public IQueryAssembler getAssembler(IFeatureLayer featureLayer) {
		return new PostgreSQLQueryAssembler();
	}
	
	@Override
	public FunctionDialect getFunctionDialectImpl() {
		// Prefix match on the version text: "2.2.5" or "" picks the base registry, "2.3.1" picks
		// registry23, and anything else, such as "2.5.3", falls to registry24.
		if (postgisVersion.isEmpty() || postgisVersion.startsWith("2.2")) {
			return registry;
		} else if (postgisVersion.startsWith("2.3")) {
			return registry23;
		} else {
			return registry24;
		}
	}
	
	@Override
	protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection,
														 String entityCatalogId) throws SQLException {
		// The catalog id splits into schema and table; the first two parts are required.
		String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
		String schema = parts[0];
		String table = parts[1];
		Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
		// When the table exposes no supported fields, no index can qualify, so the catalog query
		// is skipped and an empty list returned.
		if (!MapUtils.isEmpty(fieldInfoMap)) {
			// Yields one row per indexed column of an ordinary table (relkind 'r'), with a flag
			// that is true when the column type is geometry or geography.
			String indexSQL = "select\t\n" +
					"    typ.typname in ('geometry','geography') as type,\n" +
					"    i.relname as index_name,\n" +
					"    a.attname as column_name,\n" +
					"    ix.indisunique as is_unique\n" +
					"from\n" +
					"    pg_class t,\n" +
					"    pg_class i,\n" +
					"    pg_namespace n,\n" +
					"    pg_index ix,\n" +
					"    pg_attribute a,\n" +
					"    pg_type typ\n" +
					"where\n" +
					"    t.oid = ix.indrelid\n" +
					"    and i.oid = ix.indexrelid\n" +
					"    and t.relnamespace = n.oid\n" +
					"    and a.attrelid = t.oid\n" +
					"    and a.attnum = ANY(ix.indkey)\n" +
					"    and a.atttypid = typ.oid\n" +
					"    and t.relkind = 'r'\n" +
					"    and n.nspname = ? \n" +
					"    and t.relname = ?\n" +
					"order by\n" +
					"    t.relname,\n" +
					"    i.relname;";
			try (PreparedStatement stmt = connection.prepareStatement(indexSQL)) {
				stmt.setString(1, schema);
				stmt.setString(2, table);
				try (ResultSet rs = stmt.executeQuery()) {
					Map<String, IIndexInfo> indexesByName = processResultSet(rs, fieldInfoMap, schema, table);
					return indexesByName.values();
				}
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Groups the per-column rows by index name into IndexInfo objects, then removes every index
	 * that touches any column outside the supported field map, so a partly supported index is
	 * never reported.
	 */
	private Map<String, IIndexInfo> processResultSet(ResultSet rs, Map<String, Object> fieldInfoMap, String schema, String table)
			throws SQLException {
		Map<String, IIndexInfo> indexesByName = new HashMap<>();
		Set<String> indexesWithUnsupportedFields = new HashSet<>();
		while (rs.next()) {
			// The boolean columns are compared with "t", their text form from the driver; JDBC
			// column labels are case-insensitive, so upper-case names match the lower-case
			// aliases.
			String type = ("t".equals(rs.getString("TYPE"))) ? "SPATIAL" : "ATTRIBUTE";
			String name = rs.getString("INDEX_NAME");
			String column = rs.getString("COLUMN_NAME");
			boolean isUnique = "t".equals(rs.getString("IS_UNIQUE"));
			column = column.trim();
			if (fieldInfoMap.containsKey(column)) {
				IndexInfo info;
				// A multi-column index returns several rows with one name; later rows only append
				// a field, so the type and uniqueness come from the first row seen.
				if (indexesByName.containsKey(name)) {
					info = (IndexInfo) indexesByName.get(name);
					info.addField(RelationalCatalogDelegate.createCatalogId(schema, table, column));
				} else {
					info = new IndexInfo(type, RelationalCatalogDelegate.createCatalogId(schema, table, column), name);
					info.setUnique(isUnique);
				}
				indexesByName.put(name, info);
			} else {
				// Example: index ix on (a, b) with b unsupported; row a creates ix, row b records
				// ix here, and the removal below drops ix entirely.
				indexesWithUnsupportedFields.add(name);
			}
		}
		indexesWithUnsupportedFields.forEach(indexesByName::remove);
		return indexesByName;
	}
	
	@Override
	public ResultSet geometryType(Connection connection,
								  ICatalogFieldInfo sourceField) {
		// Template whose $-placeholders are filled below; it returns the geometry type and
		// spatial-reference details of one non-null, non-empty row whose SRID is not 0.
		String sql = "SELECT ST_GEOMETRYTYPE($column) as type  " +
				", srs.$srid as srid  " +
				", srs.$auth as auth_name  " +
				", srs.$aSrid as auth_srid  " +
				", srs.$srtext as srtext " +
				"FROM $table t " +
				"LEFT JOIN $spatialRef srs ON ST_SRID(t.$column) = srs.srid " +
				"WHERE $column is not null " +
				"AND NOT ST_ISEMPTY($column)" +
				"AND ST_SRID($column) <> 0 " +
				"LIMIT 1";
		QualifyUtil qualifyUtil = new QualifyUtil(getFunctionDialectImpl());
		String qualifiedTable = qualifyUtil.fullTable(sourceField).SQL();
		String qualifiedColumn = qualifyUtil.catalogColumnName(sourceField).SQL();
		// st_geometry and its subtypes come from the sde storage model, whose references live in
		// st_spatial_references with different column names than PostGIS's spatial_ref_sys.
		boolean isGeodatabase = "st_geometry".equals(((IPropertySet) sourceField).getString("dataType")) ||
				PostgreSQLFunctions.SUB_GEOMETRY_TYPES.contains(((IPropertySet) sourceField).getString("dataType"));
		if (isGeodatabase) {
			sql = sql.replace("$column", qualifiedColumn)
					.replace("$srid", "srid")
					.replace("$auth", "organization")
					.replace("$aSrid", "cs_id")
					.replace("$srtext", "definition");
			sql = sql.replace("$spatialRef", "st_spatial_references");
		} else {
			// Every $column, including the one in the join condition, becomes the qualified column
			// cast to geometry.
			sql = sql.replace("$column", qualifiedColumn + "::geometry")
					.replace("$srid", "srid")
					.replace("$auth", "auth_name")
					.replace("$aSrid", "auth_srid")
					.replace("$srtext", "srtext");
			sql = sql.replace("$spatialRef", "spatial_ref_sys");
		}
		// The table placeholder is replaced last, after all column substitutions.
		sql = sql.replace("$table", qualifiedTable);
		return executeQuery(connection, new Expression(sql));
	}
	
	@Override
	public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName) {
		// Type mapping always goes through the base registry, whatever PostGIS version is
		// installed.
		return registry.toEsriType(nativeType, nativeTypeName);
	}
	
	@Override
	public ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details) {
		// A null SQL state becomes "" and falls to the generic error; only the three listed states
		// carry the driver's localized message as a detail.
		switch (StringUtils.defaultString(e.getSQLState())) {
			case "08001":
				return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage());
			case "3D000":
				return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage());
			case "28P01":
				return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage());
			default:
				return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
		}
	}
	
	@Override
	public Iterator<IEntityInfo> entityInfos() {
		// Throws ADS_SQL_INVALID_DB_RELEASE before any listing when the server or PostGIS version
		// is outside the supported ranges.
		checkDBVersion();
		boolean isGeodatabase = isGeodatabase();
		// Lists tables and views outside system and sde schemas, leaving out PostGIS and sde
		// metadata tables by name.
		String sql = "select table_schema as schema, table_name as table \n" +
				"from information_schema.tables\n" +
				"where table_schema not in ('sde' ,'pg_catalog', 'information_schema')\n" +
				"and table_type in ('BASE TABLE', 'VIEW')\n" +
				"and table_name not in ('sde_spatial_references', 'spatial_ref_sys', 'geography_columns', " +
				"                       'geometry_columns', 'raster_columns', 'raster_overviews');";
		try (Connection connection = getConnection();
			 Statement statement = connection.createStatement();
			 ResultSet rs = statement.executeQuery(sql)) {
			List<IEntityInfo> entities = new ArrayList<>();
			while (rs.next()) {
				String schema = rs.getString(1);
				String table = rs.getString(2);
				// In a geodatabase, sde helper tables matched by name are skipped as well.
				if (isGeodatabase && filterTable(table)) {
					continue;
				}
				IEntityInfo entity = new RelationalCatalogDelegate(this).createEntityInfo(schema, table);
				entities.add(entity);
			}
			return entities.iterator();
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}
	
	/**
	 * Opens a new connection and runs the probe on every call; true when at least one table owned
	 * by sde exists in the sde schema.
	 */
	private boolean isGeodatabase() {
		String gdbSQL = "select * from pg_tables where tableowner = 'sde' and schemaname = 'sde';";
		try (Connection connection = getConnection();
			 ResultSet rs = executeQuery(connection, new Expression(gdbSQL))) {
			return rs.next();
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}
	
	
	private boolean filterTable(String table) {
		// Case-insensitive and anchored only at the start: "a12" and "f5_extra" match through the
		// letter-plus-digits branch, while "roads" does not.
		String strPattern = "^([adfs]\\d+|SDE_AUX*|SDE_BLK*|SDE_BND*|SDE_RAS*)";
		Pattern p = Pattern.compile(strPattern, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(table);
		return m.find();
	}
	
	@Override
	public boolean verifyIsOIDField(IField field) {
		// In a geodatabase any integer field is accepted as the object id; otherwise the base
		// class decides.
		if (isGeodatabase() && field.getType() == esriFieldType.esriFieldTypeInteger)
			return true;
		return super.verifyIsOIDField(field);
	}
	
	@Override
	public IEntityInfo entityInfo(String entityCatalogId) {
		return getCatalogSupport().entityInfo(entityCatalogId);
	}
	
	@Override
	public String isWritable() throws Exception {
		// Lists non-system, non-temporary schemas on which the has_schema_privilege check passes
		// for the current user.
		String schemaOwnershipQuery = "select nspname from pg_catalog.pg_namespace\n" +
				"where has_schema_privilege(current_user, nspname, 'CREATE, USAGE') = 't' \n" +
				"and nspname not like 'pg_temp%' \n" +
				"and nspname not like 'pg_toast%'\n" +
				"and nspname not in ('pg_catalog','information_schema')";
		
		try (Connection connection = getConnection();
			 Statement statement = connection.createStatement();
			 ResultSet rs = statement.executeQuery(schemaOwnershipQuery)
		) {
			// Returns the name of the first such schema, or null when there is none.
			if (rs.next()) {
				return rs.getString(1);
			}
			return null;
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} catch (Exception e) {
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
		}
	}
	
	@Override
	public String materialize(IFeatureLayer featureLayer, String catalogId) throws Exception {
		// Set only once the table exists, so a failure inside createTable leaves nothing to drop.
		boolean isMaterialized = false;
		
		String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
		String schemaName = tableNameParts[0];
		String outputTableName = tableNameParts[1];
		try {
			createTable(featureLayer, schemaName, outputTableName);
			isMaterialized = true;
			QualifyUtil qualifyUtil = new QualifyUtil(registry);
			String oidFieldName = featureLayer.getObjectIdField().getName();
			// The OID column is made NOT NULL before the primary key is added on it.
			setOIDNotNull(schemaName, outputTableName, oidFieldName, qualifyUtil);
			createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(), qualifyUtil);
			if (featureLayer.getGeometryField() != null) {
				GeometryField geometryField = (GeometryField) featureLayer.getGeometryField();
				createSpatialIndex(schemaName, outputTableName, geometryField.getName(), qualifyUtil);
			}
			return catalogId;
		} catch (Exception e) {
			// Any later step that fails drops the half-built table; every error is then wrapped as
			// GENERAL_ERROR.
			if (isMaterialized)
				this.drop(catalogId);
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
		}
	}
	
	@Override
	public void drop(String entityId) throws Exception {
		
		QualifyUtil qualifyUtil = new QualifyUtil(registry);
		String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
		// The schema and table from the catalog id are quoted and joined with a dot.
		String dropTableQuery = "DROP TABLE " + qualifyUtil.combineWithDots(entity[0], entity[1]);
		execute(dropTableQuery);
	}
	
	@Override
	public void createIndex(String entityId, String[] fieldNames) throws Exception {
		QualifyUtil qualifyUtil = new QualifyUtil(registry);
		String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
		// The table name and joined field names are concatenated directly: table roads with fields
		// [a, b] gives "IDX_roadsa_b".
		String indexName = "IDX_" + entity[1] + StringUtils.join(fieldNames, "_");
		String createIndexQuery = "CREATE INDEX " + qualifyUtil.qualify(indexName) + " ON " +
				qualifyUtil.combineWithDots(entity[0], entity[1]) + " (";
		ArrayList<String> fieldNamesQualified = new ArrayList<>();
		for (String f : fieldNames) {
			fieldNamesQualified.add(qualifyUtil.qualify(f).SQL());
		}
		createIndexQuery += StringUtils.join(fieldNamesQualified, ", ");
		createIndexQuery += ")";
		execute(createIndexQuery);
	}
	
	@Override
	public void setPreparedStatementValue(Connection connection,
										  PreparedStatement statement,
										  StatementParameter parameter,
										  int index) throws SQLException {
		// Geometry values are exported to WKB with no export flags and bound as a binary stream
		// reading from the returned buffer; every other value uses the base binding.
		if (parameter.value instanceof Geometry) {
			OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
			OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);
			ByteBuffer byteBuffer = operatorExport.execute(0, (Geometry) parameter.value, null);
			ByteBufferBackedInputStream stream = new ByteBufferBackedInputStream(byteBuffer);
			statement.setBinaryStream(index, stream);
		} else {
			super.setPreparedStatementValue(connection, statement, parameter, index);
		}
	}
	
	@Override
	public Optional<Envelope> getEnvelope(IRelationalCatalogSupport rcSupport, String fieldCatalogId) throws Exception {
		// A field catalog id carries schema, table and column, in that order.
		String[] strings = RelationalCatalogDelegate.unescapeEntity(fieldCatalogId);
		String schema = strings[0];
		String table = strings[1];
		String column = strings[2];
		String dataType = null;
		// Reads a fresh version map; supportTableSample is true from server_version_num 90500
		// upward.
		boolean supportTableSample = findDBVersions().get("supportTableSample");
		Iterator<ICatalogFieldInfo> infos = rcSupport.fieldInfos(RelationalCatalogDelegate.createCatalogId(schema, table));
		while (infos.hasNext()) {
			ICatalogFieldInfo next = infos.next();
			// Scans every field of the table to find the stored data type of the requested column;
			// it stays null if no id matches.
			if (next.getCatalogId().equals(fieldCatalogId)) {
				dataType = ((PropertySet) next).getString("dataType");
			}
		}
		boolean isGeography = "geography".equals(dataType);
		// A geography column on a server without table sampling yields no envelope rather than
		// running the extent query.
		if (!supportTableSample && isGeography) {
			return Optional.empty();
		}
		
		EstimatedExtent extent;
		
		if (!supportTableSample) {
			// The flag passed to EstimatedExtent always equals supportTableSample.
			extent = new EstimatedExtent(schema, table, column, false);
		} else {
			extent = new EstimatedExtent(schema, table, column, true);
		}
		
		ResultSet rs = executeQuery(extent.extentOf());
		return EstimatedExtent.handleResultSet(rs);
	}
	
	private void createTable(IFeatureLayer featureLayer, String outputSchema, String outputTable) {
		// Selects all fields, and asks for geometry only when the layer has a geometry field.
		FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer).setOutFields("*");
		if (featureLayer.getGeometryField() != null) {
			builder.setReturnGeometry("true");
		} else {
			builder.setReturnGeometry("false");
		}
		IFeatureLayerParameters parameters = builder.build();
		MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parameters, outputSchema, outputTable);
		FeatureServiceSelectQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
		IQueryAssembler assembler = getAssembler(featureLayer);
		SQLPart sqlPart = flSelectQuery.assemble(assembler);
		execute(sqlPart);
	}
	
	private void setOIDNotNull(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil) {
		String notNullSQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
				" ALTER COLUMN " + qualifyUtil.qualify(oidFieldName) + " SET NOT NULL";
		execute(notNullSQL);
	}
	
	private void createOidIndex(String schemaName, String outputTableName, String oidFieldName,
								QualifyUtil qualifyUtil) {
		String primaryKeySQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
				" ADD PRIMARY KEY ( " + qualifyUtil.qualify(oidFieldName) + ")";
		execute(primaryKeySQL);
	}
	
	private void createSpatialIndex(String schemaName, String outputTableName, String geometryFieldName,
									QualifyUtil qualifyUtil) {
		// The index is named "<geometryField>_<table>" and uses GIST over the geometry column.
		String spatialIndexSQL = "CREATE INDEX " +
				qualifyUtil.qualify(geometryFieldName + "_" + outputTableName) + " ON " +
				qualifyUtil.combineWithDots(schemaName, outputTableName) + " USING GIST(" +
				qualifyUtil.qualify(geometryFieldName).SQL() + ")";
		execute(spatialIndexSQL);
	}
	
	private void setSrid(String schemaName, String outputTableName, String geometryFieldName, int srid) {
		// Calls the PostGIS UpdateGeometrySRID function; the srid is an int, so it is formatted as
		// a plain number.
		String setSridSQL = "SELECT UpdateGeometrySRID('%s', '%s', '%s', %s)";
		// names are embedded as string literals, so single quotes are doubled
		execute(String.format(setSridSQL, schemaName.replace("'", "''"), outputTableName.replace("'", "''"),
				geometryFieldName.replace("'", "''"), srid));
	}
	
	/**
	 * 
	 * Queries in one statement whether the PostgreSQL server version and the PostGIS
	 * extension version are supported, and whether the server supports table sampling.
	 * 
	 */
	private Map<String, Boolean> findDBVersions() {
		// The postgres subquery tests server_version_num against ranges, e.g. 90450 lies in
		// 90408..90500 so isSupportedDB is true; the postgis subquery compares extversion as text,
		// and the LEFT JOIN on 1 = 1 keeps the row when PostGIS is absent.
		String dbVersionQuery = "" +
				"SELECT  * \n" +
				"FROM (\n" +
				"\tSELECT\n" +
				"\t  current_setting('server_version_num')::numeric between 90312 and 90400 \n" +
				"\t\t  or current_setting('server_version_num')::numeric between 90408 and 90500\n" +
				"\t\t  or current_setting('server_version_num')::numeric >= 90503 as isSupportedDB,\n" +
				"          current_setting('server_version_num')::numeric >= 90500 as supportTableSample\n" +
				") postgres\n" +
				"LEFT JOIN (\n" +
				"\tSELECT extversion between '2.2' and '2.5' as isSupportedGIS \n" +
				"        FROM pg_catalog.pg_extension\n" +
				"        WHERE extname = 'postgis'\n" +
				") postgis on 1 = 1;";
		
		try (Connection connection = getConnection();
			 Statement statement = connection.createStatement();
			 ResultSet rs = statement.executeQuery(dbVersionQuery)
		) {
			if (rs.next()) {
				Map<String, Boolean> versionMap = new HashMap<>();
				versionMap.put("isSupportedDB", rs.getBoolean(1));
				versionMap.put("supportTableSample", rs.getBoolean(2));
				// With no postgis row the third column is NULL, getBoolean gives false and wasNull
				// gives true, so a database without PostGIS still counts as isSupportedGIS.
				versionMap.put("isSupportedGIS", rs.getBoolean(3) || rs.wasNull());
				return versionMap;
			}
			// An empty map is returned only if the query yields no row.
			return Collections.emptyMap();
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}
	
	private void checkDBVersion() {
		Map<String, Boolean> versionMap = findDBVersions();
		if (!versionMap.get("isSupportedDB") || !versionMap.get("isSupportedGIS")) {
			throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
		}
	}
	
	@Override
	public IBulkRecordMetadata getBulkRecordMetadata() {
		return new BulkRecordMetadataPostgreSQL();
	}
	
	/**
	 * Defaults to creating both the primary key and the spatial index.
	 */
	@Override
	public String loadData(IBulkRecordMetadata metadata, String catalogId, Iterator<Feature> featureSet, Optional<Envelope> extent) throws Exception {
		return loadData(metadata, catalogId, featureSet, extent, true, true);
	}
	
	@Override
	public String loadData(IBulkRecordMetadata metadata, String catalogId, Iterator<Feature> featureSet, Optional<Envelope> extent,
						   boolean createOidIndex, boolean createSpatialIndex) throws Exception {
		// Bulk copy is refused for geodatabases before any table is touched.
		if (isGeodatabase()) {
			throw new UnsupportedOperationException("Bulkcopy not implemented for Postgres Geodatabase yet");
		}
		String table = null;
		String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
		String outputSchemaName = tableNameParts[0];
		String outputTableName = tableNameParts[1];
		
		try {
			BulkCopyPostgreSQL bc = new BulkCopyPostgreSQL();
			// A non-null result means the table was created, which is what allows the cleanup
			// below to drop it.
			table = bc.loadData(metadata, outputSchemaName, outputTableName, this, featureSet);
			QualifyUtil qualifyUtil = new QualifyUtil(registry);
			boolean hasPrimaryKey = false;
			Optional<String> optFieldName = metadata.getOIDFieldName();
			final String fieldName = optFieldName.isPresent() ? optFieldName.get() : null;
			// The primary key is added only when the metadata names an OID field and the caller
			// asked for it.
			if (fieldName != null && createOidIndex) {
				createOidIndex(outputSchemaName, outputTableName, fieldName, qualifyUtil);
				hasPrimaryKey = true;
			}
			// set spatial index
			if (hasPrimaryKey && bc.hasGeometry(metadata) && createSpatialIndex) {
				
				// Of the columns whose database type name is geometry, case-insensitively, the
				// first supplies the SRID, which is applied to the named geo field before the
				// index is built.
				IColumnMetadata geocol = metadata.getColumns().stream().filter(col -> col.getDBTypeName().equalsIgnoreCase("geometry"))
						.findFirst().orElse(null);
				
				if (geocol != null) {
					setSrid(outputSchemaName, outputTableName, metadata.getGeoFieldName(), geocol.getSrid());
				}
				createSpatialIndex(outputSchemaName, outputTableName, metadata.getGeoFieldName(), qualifyUtil);
			}
		} catch (Exception ex) {
			if (table != null) {
				this.drop(RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName));
			}
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR, ex);
		}
		// Returns a catalog id rebuilt from the parsed schema and table, not the value bc.loadData
		// returned.
		return RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName);
	}
}
