/*
 * Answers describe, query, bin-generation and renderer requests for one layer of a service
 * definition held as JSON, reading the rows through JDBC from a relational data store. Each public
 * method finds the layer in the service JSON and borrows a connection through InitializerWrapper.
 * It then gets a spatial dialect for the database product name and version, checks and normalizes
 * the request parameters, and hands the SQL work to the dialect, returning its JSON. Table, input
 * and output spatial references are resolved from wkt, latestWkid or wkid entries. Query geometry
 * is simplified, can be buffered, and is projected into the table's reference before use. query
 * and generateBins turn auto-commit off for the call and restore it before closing the connection.
 */
package com.esri.insights;

import com.esri.arcgis.bds.aggregation.util.GeoHashUtils;
import com.esri.common.renderer.RendererUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorGeodesicBuffer;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.utils.MetadataUtil_10_5;
import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.Initializer;
import com.esri.sds.core.RestFeatureLayerResource;
import com.esri.sds.core.UnsupportedUriException;
import com.esri.sds.core.util.SDSQueryResultProvider;
import com.esri.sds.core.util.Units;
import com.esri.sds.core.util.Util;
import com.esri.sds.core.util.WebUtil;
import com.esri.sds.util.JSONFormat;
import com.esri.sds.util.JSONUtilities;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.XSSPrevention;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a single layer id of one parsed service definition. All database access goes through the
 * connection that relationalDataStoreService hands out, and all lookups go through
 * initializerWrapper.
 */
public class SDSFeatureLayer_10_5 extends WorkspaceFeatureLayer implements
		ISDSFeatureLayer {
	/**
	 * Holds the message texts for errors and log lines. Keys such as CAPABILITY_NOT_SET or
	 * UNKNOWN_LATEST_WKID are filled in with MessageFormat.
	 */
	private static ResourceBundle rb = ResourceBundle
			.getBundle("com.esri.sds.messages");
	/**
	 * The logger is named after RestFeatureLayerResource, not this class, so the level and
	 * handlers set for that name govern every log line written here.
	 */
	private static Logger theLogger = Logger
			.getLogger(RestFeatureLayerResource.class.getName());
	/**
	 * Parsed once in the constructor and shared with initializerWrapper. Every method sees the
	 * same object, so changes that describe makes to nested layer or timeInfo objects remain for
	 * later calls.
	 */
	protected final JSONObject service;
	protected final InitializerWrapper initializerWrapper;

	/**
	 * serviceDefinition must be JSON object text; the JSONObject constructor throws JSONException
	 * otherwise, before the wrapper is built. datasetId and layerId go to the base class.
	 */
	public SDSFeatureLayer_10_5(String serviceDefinition, String datasetId,
			int layerId,
			RelationalDataStoreServiceBase relationalDataStoreService) {
		super(datasetId, layerId);
		service = new JSONObject(serviceDefinition);
		initializerWrapper = new InitializerWrapper(service, relationalDataStoreService);

		this.relationalDataStoreService = relationalDataStoreService;
	}
	
	/**
	 * Kept so describe can pass the data store to MetadataUtil_10_5. The wrapper holds its own
	 * reference to the same store for connections.
	 */
	private RelationalDataStoreServiceBase relationalDataStoreService;

	/**
	 * Adapts the Initializer-style lookups the query code expects to this single service and data
	 * store. Spatial references and projections go to Initializer's static helpers. Services and
	 * connections come from the fields, and the tid, service name, layer and credential arguments
	 * are not consulted.
	 */
	public static class InitializerWrapper {
		private final JSONObject service;
		private final RelationalDataStoreServiceBase relationalDataStoreService;
		/**
		 * Copied from Initializer.defaultMaxRecordCount when the wrapper is constructed, so later
		 * changes to that static value do not reach an existing wrapper.
		 */
		public int defaultMaxRecordCount = Initializer.defaultMaxRecordCount;

		public InitializerWrapper(JSONObject service, RelationalDataStoreServiceBase relationalDataStoreService) {
			this.service = service;
			this.relationalDataStoreService = relationalDataStoreService;
		}


		protected ProjectionTransformation getProjectionTransformation(
				SpatialReference inSpRef, SpatialReference tableSpRef) {
			return Initializer.getProjectionTransformation(inSpRef, tableSpRef);
		}

		public SpatialReference getSpatialReference(String wkt) {
			return Initializer.getSpatialReference(wkt);
		}

		/**
		 * Ignores the product name, version and geometry field and returns a new
		 * CustomSDSDialectProvider_10_5 on every call. generateBins casts the resulting dialect to
		 * CustomSDSDialect and depends on this.
		 */
		public SpatialDialectProvider getSpatialDialectProvider(
				String databaseProductName, String databaseProductVersion,
				JSONObject geometryField) {
			return new CustomSDSDialectProvider_10_5();
		}

		public SpatialReference getSpatialReference(int outsr) {
			return Initializer.getSpatialReference(outsr);
		}

		/**
		 * Returns the service object given at construction whatever tid and serviceName are, so
		 * every caller works on the same shared JSON.
		 */
		protected JSONObject getService(String tid, String serviceName) {
			return service;
		}

		/**
		 * Each call asks the data store for a connection and unwraps its internalConnection. The
		 * callers in this class close it in their finally blocks.
		 */
		protected Connection getConnection(String tid, JSONObject service,
				int layerId) {
			return relationalDataStoreService.getConnection().internalConnection;
		}
  

		public Connection getConnection(String tid, JSONObject service) {
			return relationalDataStoreService.getConnection().internalConnection;
		}
		

		/**
		 * Not supported in this class: any call throws NotImplementedException. describe calls it
		 * on its live-data path.
		 */
		public void editService(String tid, String featureServiceName,
				JSONObject service) {
			throw new NotImplementedException("editService");
		}


		/**
		 * datasourceName, login and password are not used; the result is the same data store
		 * connection that the other getters return.
		 */
		public Connection getAdminConnection(String tid, String datasourceName, String login,
				String password) {
			return relationalDataStoreService.getConnection().internalConnection;
		}
	}

	/**
	 * Builds a public description of the layer from a copy of its JSON, adds record-count limits,
	 * and refreshes time and spatial extents from the database when the layer has live time data.
	 * With returnUpdates set, the full description is replaced by an object holding only id and
	 * timeExtent.
	 */
	@Override
	public JSONObject describe(String tid, String featureServiceName,
			int layerId, Boolean returnUpdates) throws Exception {
		JSONObject describeResult = null;
		Connection conn = null;
		try {
			// Null counts as false. The auto-unboxing below needs a non-null value.
			returnUpdates = (returnUpdates == null) ? false : returnUpdates
					.booleanValue();

			JSONObject service = initializerWrapper
					.getService(tid, featureServiceName);
			// An unknown layer id ends the call before any connection is opened, so the finally
			// block has nothing to close.
			JSONObject layer = Util.findLayer(service, layerId);
			if (layer == null) {
				throw new UnsupportedUriException();
			}

			conn = initializerWrapper.getConnection(tid, service, layerId);
			DatabaseMetaData dbmd = conn.getMetaData();
			String databaseProductName = dbmd.getDatabaseProductName();
			String databaseProductVersion = dbmd.getDatabaseProductVersion();
			// The dialect comes from Util here, not from the wrapper's provider as in query, and
			// it is not checked for null before use.
			SpatialDialect dialect = Util.getSpatialDialect(
					databaseProductName, databaseProductVersion, layer);
			// A deep copy made by round-tripping through text, so the removals below strip keys
			// from the response only and not from the shared service definition.
			describeResult = new JSONObject(layer.toString());
			describeResult.remove("adminLayerInfo");
			describeResult.remove("ogcGeometryType");

			// Each field loses its admin and SQL type keys. getJSONArray throws JSONException if
			// the layer has no fields array.
			JSONArray fields = describeResult.getJSONArray("fields");
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				field.remove("adminFieldInfo");
				field.remove("sqlType");
				field.remove("sqlTypeCode");
				field.remove("typeName");
				// length survives only for string, date, GlobalID, GUID, XML and OID fields,
				// compared without regard to case. For example, an esriFieldTypeInteger field
				// loses its length entry and an esriFieldTypeString field keeps it.
				if (!(field.getString("type")
						.equalsIgnoreCase("esriFieldTypeString"))
						&& !(field.getString("type")
								.equalsIgnoreCase("esriFieldTypeDate"))
						&& !(field.getString("type")
								.equalsIgnoreCase("esriFieldTypeGlobalID"))
						&& !(field.getString("type")
								.equalsIgnoreCase("esriFieldTypeGUID"))
						&& !(field.getString("type")
								.equalsIgnoreCase("esriFieldTypeXML"))
						&& !(field.getString("type")
								.equalsIgnoreCase("esriFieldTypeOID")))
					field.remove("length");
			}

			// Record limits come from Util.getMaxRecordCount for the standard and tile kinds.
			// maxRecordCountFactor falls back to 1 when the layer does not set it.
			describeResult.put("standardMaxRecordCount", Util
					.getMaxRecordCount(dialect, "standard", service, layerId));
			describeResult.put("tileMaxRecordCount", Util.getMaxRecordCount(
					dialect, "tile", service, layerId));
			describeResult.put("maxRecordCountFactor",
					layer.optInt("maxRecordCountFactor", 1));

			// With org.json, JSONObject.NULL.equals(null) is true, so this test accepts only a
			// timeInfo that is present and is not JSON null.
			if ((layer.has("timeInfo"))
					&& (!layer.get("timeInfo").equals(null))) {
				JSONObject timeInfo = layer.getJSONObject("timeInfo");
				if (timeInfo.optBoolean("hasLiveData", false)) {
					if (timeInfo.has("startTimeField")) {

						// endTimeField is passed only when it is present and not JSON null;
						// otherwise the dialect gets null. The found extent is written into the
						// layer's own timeInfo, so it persists in the service, and that timeInfo
						// then replaces the copy in describeResult.
						JSONArray timeExtent = dialect.discoverTimeExtent(
								conn,
								Util.getTableName(layer),
								timeInfo.getString("startTimeField"),
								((timeInfo.has("endTimeField"))
										&& (!timeInfo.get("endTimeField")
												.equals(null)) ? timeInfo
										.getString("endTimeField") : null),
								Util.getQueryDefinition(layer));
						if (timeExtent != null) {
							timeInfo.put("timeExtent", timeExtent);
							describeResult.put("timeInfo", timeInfo);
						}
					}
					// Only entries of type Layer get a spatial refresh. The new extent goes into
					// the shared layer, not into describeResult, which was copied earlier, so this
					// response still carries the previous extent.
					if (layer.getString("type")
							.equalsIgnoreCase("Layer")) {
						JSONObject extent = dialect.discoverSpatialExtent(
								conn,
								Util.getTableName(layer),
								Util.getGeometryFieldName(layer),
								layer.getJSONObject("extent")
										.getJSONObject("spatialReference"));
						if (extent != null) {
							layer.put("extent", extent);
						}
					}
					// Runs only for live-data layers. It collects metadata into the shared service
					// and then hands that service to editService.
					MetadataUtil_10_5 metadataUtil = new MetadataUtil_10_5(
							service, relationalDataStoreService);
					metadataUtil.collectMetadata(tid, service);
					initializerWrapper.editService(tid, featureServiceName, service);
				}
			}
			// Discards the full description built above. The result becomes empty, or holds only
			// id and timeExtent when a start time field exists and the dialect found an extent.
			if (returnUpdates) {
				describeResult = new JSONObject();

				if ((layer.has("timeInfo"))
						&& (!layer.get("timeInfo").equals(null))) {
					JSONObject timeInfo = layer.getJSONObject("timeInfo");
					if (timeInfo.has("startTimeField")) {

						// conn was opened at the top of the try block, so this branch normally
						// reuses that connection.
						if (conn == null) {
							conn = initializerWrapper.getConnection(tid, service,
									layerId);
						}

						JSONArray timeExtent = dialect.discoverTimeExtent(
								conn,
								Util.getTableName(layer),
								timeInfo.getString("startTimeField"),
								((timeInfo.has("endTimeField"))
										&& (!timeInfo.get("endTimeField")
												.equals(null)) ? timeInfo
										.getString("endTimeField") : null),
								Util.getQueryDefinition(layer));
						if (timeExtent != null) {
							timeInfo.put("timeExtent", timeExtent);
							describeResult.put("id", layer.getInt("id"));
							describeResult.put("timeExtent", timeExtent);
						}
					}
				}
			}
		} finally {
			// describe never changes auto-commit, so closing is the only cleanup.
			if (conn != null) {
				conn.close();
			}
		}
		return describeResult;
	}

	/**
	 * Runs a feature query. It normalizes every optional parameter, rejects unsupported
	 * combinations, resolves the spatial references and query geometry, then chooses exactly one
	 * dialect call in this order: LOD aggregation, count or extent only, ids only, or a full
	 * feature or statistics query.
	 */
	@Override
	public JSONObject query(String tid, String featureServiceName, int layerId,
			String userName, Boolean adminOrOwner, String objectIds,
			String where, String sqlFormat, String time, String geometry,
			String geometryType, String inSR, String spatialRel,
			String outFields, Boolean returnGeometry,
			String maxAllowableOffset, String geometryPrecision, String outSR,
			String gdbVersion, Boolean returnDistinctValues,
			Boolean returnIdsOnly, Boolean returnCountOnly,
			String orderByFields, String groupByFieldsForStatistics,
			String outStatistics, Boolean returnZ, Boolean returnM,
			String resultOffset, String resultRecordCount,
			Boolean returnExtentOnly, String distance, String units,
			String inputGeohash, Integer lod, String lodType,
			Boolean returnClusters, String clusterParameters,
			String resultType, String format) throws Exception {
		// Start time for the FIND_TOOK timing log written before the return.
		long start = System.currentTimeMillis();
		Connection conn = null;
		// Defaults to true so that, if getAutoCommit fails after the connection is opened, the
		// finally block still has a value to restore.
		boolean autoCommit = true;
		try {
			JSONObject service = initializerWrapper.getService(tid,
					featureServiceName);
			if (service == null) {
				throw new UnsupportedUriException();
			}
			// A blank user name becomes a fixed anonymous name. It is later set to null when no
			// creator filtering applies.
			userName = WebUtil.isBlank(userName) ? "Esri_Anonymous" : userName;
			adminOrOwner = (adminOrOwner == null) ? false : adminOrOwner
					.booleanValue();
			objectIds = WebUtil.isBlank(objectIds) ? null : objectIds;
			where = WebUtil.isBlank(where) ? null : where;
			// The text none, in any case, counts as absent. For example NONE gives null and
			// standard is kept; any other kept value is rejected later if a where clause is
			// present.
			sqlFormat = WebUtil.isBlank(sqlFormat) ? null
					: !"none".equalsIgnoreCase(sqlFormat) ? sqlFormat : null;
			time = WebUtil.isBlank(time) ? null : time;
			geometry = WebUtil.isBlank(geometry) ? null : geometry;
			// Defaults applied here: geometryType envelope, spatialRel intersects, returnGeometry
			// true, lodType geohash, resultType none and format json. Blank strings become null
			// and null Booleans become false.
			geometryType = WebUtil.isBlank(geometryType) ? "esriGeometryEnvelope"
					: geometryType;
			inSR = WebUtil.isBlank(inSR) ? null : inSR;
			spatialRel = WebUtil.isBlank(spatialRel) ? "esriSpatialRelIntersects"
					: spatialRel;
			outFields = WebUtil.isBlank(outFields) ? null : outFields;
			returnGeometry = (returnGeometry == null) ? true : returnGeometry
					.booleanValue();
			maxAllowableOffset = WebUtil.isBlank(maxAllowableOffset) ? null
					: maxAllowableOffset;
			geometryPrecision = WebUtil.isBlank(geometryPrecision) ? null
					: geometryPrecision;
			outSR = WebUtil.isBlank(outSR) ? null : outSR;
			gdbVersion = WebUtil.isBlank(gdbVersion) ? null : gdbVersion;
			returnDistinctValues = (returnDistinctValues == null) ? false
					: returnDistinctValues.booleanValue();
			returnIdsOnly = (returnIdsOnly == null) ? false : returnIdsOnly
					.booleanValue();
			returnCountOnly = (returnCountOnly == null) ? false
					: returnCountOnly.booleanValue();
			orderByFields = WebUtil.isBlank(orderByFields) ? null
					: orderByFields;
			groupByFieldsForStatistics = WebUtil
					.isBlank(groupByFieldsForStatistics) ? null
					: groupByFieldsForStatistics;
			outStatistics = WebUtil.isBlank(outStatistics) ? null
					: outStatistics;
			returnZ = (returnZ == null) ? false : returnZ.booleanValue();
			returnM = (returnM == null) ? false : returnM.booleanValue();
			resultOffset = WebUtil.isBlank(resultOffset) ? null : resultOffset;
			resultRecordCount = WebUtil.isBlank(resultRecordCount) ? null
					: resultRecordCount;
			returnExtentOnly = (returnExtentOnly == null) ? false
					: returnExtentOnly.booleanValue();
			distance = WebUtil.isBlank(distance) ? null : distance;
			units = WebUtil.isBlank(units) ? null : units;
			inputGeohash = WebUtil.isBlank(inputGeohash) ? null : inputGeohash;
			lod = (lod == null) ? null : lod;
			lodType = WebUtil.isBlank(lodType) ? "geohash" : lodType;
			returnClusters = (returnClusters == null) ? false : returnClusters
					.booleanValue();
			clusterParameters = WebUtil.isBlank(clusterParameters) ? null
					: clusterParameters;
			resultType = WebUtil.isBlank(resultType) ? "none" : resultType;
			format = WebUtil.isBlank(format) ? "json" : format;

			JSONObject layer = Util.findLayer(service, layerId);
			if (layer == null) {
				throw new UnsupportedUriException();
			}
			String layerName = Util.getLayerName(layer);
			JSONObject fieldInfos = Util.getFieldInfos(layer);
			JSONObject queryResult = null;
			// With no filter or aggregation input at all, not even objectIds or lod, the result is
			// an empty JSON object and no connection is opened. A request with only
			// returnCountOnly set therefore also gets an empty object.
			if ((objectIds == null) && (where == null) && (time == null)
					&& (geometry == null) && (outStatistics == null)
					&& (inputGeohash == null) && (lod == null)) {
				queryResult = new JSONObject();
				return queryResult;
			}
			// The current auto-commit mode is saved before being turned off, and the finally block
			// puts it back before closing.
			conn = initializerWrapper.getConnection(tid, service, layerId);
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);

			Set<String> layerCapabilities = Util.getLayerCapabilities(layer);
			// Admins and owners skip the Query capability check; everyone else needs Query in the
			// layer capabilities.
			if ((!(adminOrOwner)) && (!(layerCapabilities.contains("Query")))) {
				throw new JavaSDSException(SDSErrorCodes.CAPABILITY_NOT_SET
						.getCode(), MessageFormat.format(
						rb.getString("CAPABILITY_NOT_SET"), "Query"), null);
			}

			DatabaseMetaData dbmd = conn.getMetaData();
			String databaseProductName = dbmd.getDatabaseProductName();
			String databaseProductVersion = dbmd.getDatabaseProductVersion();

			JSONObject geometryField = Util.getGeometryField(layer);
			// The provider is built from database metadata and the geometry field. A null dialect
			// means the table or column is not supported.
			SpatialDialectProvider dialectProvider = initializerWrapper
					.getSpatialDialectProvider(databaseProductName,
							databaseProductVersion, geometryField);
			SpatialDialect dialect = dialectProvider.getDialect();
			if (dialect == null) {
				throw new JavaSDSException(
						SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN
								.getCode(), rb
								.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"),
						null);
			}

			// A where clause is allowed only with the standard SQL format. It must pass
			// isSqlWhereClauseValid, and the version returned by validateSqlWhereClause is the one
			// used from here on.
			if (where != null) {
				if ((sqlFormat != null)
						&& (!(sqlFormat.equalsIgnoreCase("standard")))) {
					throw new JavaSDSException(
							SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
							MessageFormat.format(
									rb.getString("OPTION_NOT_ENABLED"),
									new Object[] {
											"useStandardizedQueries",
											"sqlFormat == \"native\"" }), null);
				}

				if (!(dialect.isSqlWhereClauseValid(conn, where))) {
					throw new JavaSDSException(
							SDSErrorCodes.WHERE_INVALID.getCode(),
							rb.getString("WHERE_INVALID"), null);
				}
				where = dialect.validateSqlWhereClause(conn, where);
			}

			String objectIdFieldName = Util.getObjectIdFieldName(layer);
			String globalIdFieldName = Util.getGlobalIdFieldName(layer);
			String geometryFieldName = Util.getGeometryFieldName(layer);

			// Ids-only answers need an object id field, and a spatial filter needs a geometry
			// field.
			if ((returnIdsOnly) && (objectIdFieldName == null)) {
				throw new JavaSDSException(
						SDSErrorCodes.TABLE_HAS_NO_OBJECTID.getCode(), rb
								.getString("TABLE_HAS_NO_OBJECTID"), null);
			}
			if ((geometry != null) && (geometryFieldName == null)) {
				throw new JavaSDSException(
						SDSErrorCodes.SPATIAL_QUERY_NO_GEOM_FIELD.getCode(),
						rb.getString("SPATIAL_QUERY_NO_GEOM_FIELD"), null);
			}
			// outStatistics cannot be combined with objectIds.
			if ((outStatistics != null) && (objectIds != null)) {
				throw new JavaSDSException(
						SDSErrorCodes.INCOMPATIBLE_QUERY_PARAMETERS.getCode(),
						MessageFormat.format(rb
								.getString("INCOMPATIBLE_QUERY_PARAMETERS"),
								new Object[] { "outStatistics", "objectIds" }),
						null);
			}
			// A statistics request with no other filter gets the where clause TRUE, so the dialect
			// receives a condition that every row meets. lod is not part of this test.
			if ((objectIds == null) && (where == null) && (time == null)
					&& (geometry == null) && (outStatistics != null)
					&& (inputGeohash == null)) {
				where = "TRUE";
			}

			// Statistics need supportsStatistics, groupByFieldsForStatistics needs outStatistics,
			// and distinct values or orderByFields need supportsAdvancedQueries.
			if ((outStatistics != null) && (!(Util.supportsStatistics(layer)))) {
				throw new JavaSDSException(
						SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
						MessageFormat.format(rb
								.getString("OPTION_NOT_ENABLED"),
								new Object[] { "outStatistics",
										"supportsStatistics" }), null);
			}

			if ((outStatistics == null)
					&& (groupByFieldsForStatistics != null)) {
				throw new JavaSDSException(
						SDSErrorCodes.GBF_FOR_STATISTICS_ISSUE.getCode(), rb
								.getString("GBF_FOR_STATISTICS_ISSUE"), null);
			}

			if ((returnDistinctValues)
					&& (!(Util.supportsAdvancedQueries(layer)))) {
				throw new JavaSDSException(
						SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
						MessageFormat.format(rb
								.getString("OPTION_NOT_ENABLED"),
								new Object[] { "returnDistinctValues",
										"supportsAdvancedQueries" }), null);
			}

			if ((orderByFields != null)
					&& (!(Util.supportsAdvancedQueries(layer)))) {
				throw new JavaSDSException(
						SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
						MessageFormat.format(rb
								.getString("OPTION_NOT_ENABLED"),
								new Object[] { "orderByFields",
										"supportsAdvancedQueries" }), null);
			}

			JSONObject advancedQueryCapabilities = Util
					.getAdvancedQueryCapabilities(layer);

			// lod is accepted only when the advanced query capabilities set supportsLod; a missing
			// flag counts as false.
			if ((lod != null)
					&& (!(advancedQueryCapabilities.optBoolean("supportsLod")))) {
				throw new JavaSDSException(
						SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
						MessageFormat.format(rb
								.getString("OPTION_NOT_ENABLED"),
								new Object[] { "lod", "supportsLod" }), null);
			}

			// True when the provider lists geopoint or geoshape among its spatial types. Such
			// dialects refuse pagination on aggregated queries even when the
			// supportsPaginationOnAggregatedQueries flag, which counts as true when absent, would
			// allow it.
			boolean isElasticsearchDialect = (dialectProvider
					.getSupportedSpatialDataTypes().contains("geopoint"))
					|| (dialectProvider.getSupportedSpatialDataTypes()
							.contains("geoshape"));

			// Paging, meaning resultOffset or resultRecordCount, is checked against each
			// aggregation in turn: distinct values here, grouped statistics and lod below. Each
			// check names the parameter that blocked it.
			if (((resultOffset != null) || (resultRecordCount != null))
					&& (returnDistinctValues)
					&& ((!(advancedQueryCapabilities.optBoolean(
							"supportsPaginationOnAggregatedQueries", true))) || (isElasticsearchDialect))) {
				throw new JavaSDSException(SDSErrorCodes.PAGINATION_NOT_ALLOWED
						.getCode(), MessageFormat.format(
						rb.getString("PAGINATION_NOT_ALLOWED"),
						new Object[] { "returnDistinctValues" }), null);
			}

			if (((resultOffset != null) || (resultRecordCount != null))
					&& (outStatistics != null)
					&& (groupByFieldsForStatistics != null)
					&& ((!(advancedQueryCapabilities.optBoolean(
							"supportsPaginationOnAggregatedQueries", true))) || (isElasticsearchDialect))) {
				throw new JavaSDSException(SDSErrorCodes.PAGINATION_NOT_ALLOWED
						.getCode(), MessageFormat.format(
						rb.getString("PAGINATION_NOT_ALLOWED"),
						new Object[] { "groupByFieldsForStatistics" }), null);
			}

			if (((resultOffset != null) || (resultRecordCount != null))
					&& (lod != null)
					&& ((!(advancedQueryCapabilities.optBoolean(
							"supportsPaginationOnAggregatedQueries", true))) || (isElasticsearchDialect))) {
				throw new JavaSDSException(SDSErrorCodes.PAGINATION_NOT_ALLOWED
						.getCode(), MessageFormat.format(
						rb.getString("PAGINATION_NOT_ALLOWED"),
						new Object[] { "lod" }), null);
			}

			// orderByFields is rejected for statistics without grouping, since that leaves no
			// grouped field to order by.
			if ((orderByFields != null) && (groupByFieldsForStatistics == null)
					&& (outStatistics != null)) {
				throw new JavaSDSException(
						SDSErrorCodes.INCOMPATIBLE_QUERY_PARAMETERS.getCode(),
						MessageFormat.format(rb
								.getString("INCOMPATIBLE_QUERY_PARAMETERS"),
								new Object[] { "orderByFields", "outStatistics" }), null);
			}

			Map<String, Object> tableSrids = null;
			SpatialReference inSpRef = null;
			SpatialReference tableSpRef = null;
			SpatialReference outSpRef = null;

			// The table reference prefers wkt over wkid. With neither, tableSpRef stays null and
			// the projection step below is skipped.
			tableSrids = Util.getTableSrids(layer);
			if ((tableSrids.containsKey("wkt"))
					&& (tableSrids.get("wkt") != null)) {
				tableSpRef = initializerWrapper.getSpatialReference((String) tableSrids
						.get("wkt"));
			} else if ((tableSrids.containsKey("wkid"))
					&& (tableSrids.get("wkid") != null)) {
				tableSpRef = initializerWrapper
						.getSpatialReference(((Integer) tableSrids.get("wkid"))
								.intValue());
			}
			// Order for the output reference: an explicit outSR wins; otherwise geojson output
			// uses wkid 4326; otherwise the layer's wkt, then latestWkid, then wkid. A latestWkid
			// that cannot be resolved is logged at info and replaced by the wkid.
			if (outSR == null) {
				if (format.equalsIgnoreCase("geojson")) {
					outSpRef = initializerWrapper.getSpatialReference(4326);
				} else {
					Map<String, Object> layerSrids = Util.getLayerSrids(layer);
					if ((layerSrids.containsKey("wkt"))
							&& (layerSrids.get("wkt") != null)) {
						outSpRef = initializerWrapper
								.getSpatialReference((String) layerSrids
										.get("wkt"));
					} else if ((layerSrids.containsKey("latestWkid"))
							&& (layerSrids.get("latestWkid") != null)) {
						int latestWkid = ((Integer) layerSrids.get("latestWkid"))
								.intValue();
						try {
							outSpRef = initializerWrapper
									.getSpatialReference(latestWkid);
						} catch (Exception ex) {
							theLogger.info(MessageFormat.format(
									rb.getString("UNKNOWN_LATEST_WKID"),
									new Object[] { Integer.valueOf(latestWkid) }));

							outSpRef = initializerWrapper
									.getSpatialReference(((Integer) layerSrids
											.get("wkid")).intValue());
						}
					} else if ((layerSrids.containsKey("wkid"))
							&& (layerSrids.get("wkid") != null)) {
						outSpRef = initializerWrapper
								.getSpatialReference(((Integer) layerSrids
										.get("wkid")).intValue());
					}
				}
			} else {
				// outSR is first read as a plain integer wkid. If that fails it is parsed as JSON
				// with wkt, latestWkid or wkid, so both 4326 and {"wkid":4326} are accepted.
				try {
					int outsr = Integer.parseInt(outSR);
					outSpRef = initializerWrapper.getSpatialReference(outsr);
				} catch (NumberFormatException ex) {
					JSONObject outSRJSON = new JSONObject(outSR);
					if (outSRJSON.has("wkt")) {
						outSpRef = initializerWrapper
								.getSpatialReference(outSRJSON
										.getString("wkt"));
					} else if ((outSRJSON.has("latestWkid"))
							&& (outSRJSON.get("latestWkid") != null)) {
						int latestWkid = outSRJSON.getInt("latestWkid");
						try {
							outSpRef = initializerWrapper
									.getSpatialReference(latestWkid);
						} catch (Exception exc) {
							theLogger.info(MessageFormat.format(
									rb.getString("UNKNOWN_LATEST_WKID"),
									new Object[] { Integer.valueOf(latestWkid) }));

							outSpRef = initializerWrapper
									.getSpatialReference(outSRJSON
											.getInt("wkid"));
						}
					} else if ((outSRJSON.has("wkid"))
							&& (outSRJSON.get("wkid") != null)) {
						outSpRef = initializerWrapper
								.getSpatialReference(outSRJSON.getInt("wkid"));
					}
				}
			}

			// Query geometry comes from geometry if given. Failing that, inputGeohash is decoded
			// to its bounding envelope in wkid 4326. With neither, spatialRel is cleared so no
			// spatial predicate is built.
			JSONObject geometryJSON = null;
			if (geometry == null) {
				if (inputGeohash == null) {
					spatialRel = null;
				} else {
					Envelope2D env = GeoHashUtils.decodeEnvelope2D(inputGeohash);

					geometryJSON = new JSONObject();
					geometryJSON.put("xmin", env.xmin);
					geometryJSON.put("ymin", env.ymin);
					geometryJSON.put("xmax", env.xmax);
					geometryJSON.put("ymax", env.ymax);
					inSpRef = initializerWrapper.getSpatialReference(4326);
				}
			} else
				try {
					// A JSON geometry may carry its own spatialReference, which sets inSpRef and
					// is then removed so only coordinates reach toBorgGeometry.
					geometryJSON = new JSONObject(geometry);
					if ((geometryJSON.has("spatialReference"))
							&& (!(geometryJSON.get("spatialReference")
									.equals(JSONObject.NULL)))) {
						JSONObject geomSpRef = geometryJSON
								.getJSONObject("spatialReference");
						if ((geomSpRef.has("wkt"))
								&& (!(geomSpRef.get("wkt").equals(null)))) {
							inSpRef = initializerWrapper
									.getSpatialReference(geomSpRef
											.getString("wkt"));
						} else if ((geomSpRef.has("latestWkid"))
								&& (!(geomSpRef.get("latestWkid")
										.equals(null)))) {
							int latestWkid = geomSpRef.getInt("latestWkid");
							try {
								inSpRef = initializerWrapper
										.getSpatialReference(latestWkid);
							} catch (Exception ex) {
								theLogger
										.info(MessageFormat.format(rb
												.getString("UNKNOWN_LATEST_WKID"),
												new Object[] { Integer.valueOf(latestWkid) }));

								inSpRef = initializerWrapper
										.getSpatialReference(((Integer) geomSpRef
												.get("wkid")).intValue());
							}
						} else {
							inSpRef = initializerWrapper
									.getSpatialReference(geomSpRef
											.getInt("wkid"));
						}

						geometryJSON
								.remove("spatialReference");
					}
				} catch (JSONException ex) {
					// Text that is not JSON is read as comma-separated numbers: two give a point
					// and four give xmin, ymin, xmax, ymax. For example 10,20 becomes
					// {"x":10,"y":20}; three values raise INVALID_GEOM, and a non-numeric part
					// throws NumberFormatException.
					geometryJSON = new JSONObject();
					String[] coords = geometry.split(",");
					if (coords.length == 2) {
						geometryJSON.put("x", Double.valueOf(coords[0]));
						geometryJSON.put("y", Double.valueOf(coords[1]));
					} else {
						if (coords.length != 4) {
							throw new JavaSDSException(
									SDSErrorCodes.INVALID_GEOM.getCode(), rb
											.getString("INVALID_GEOM"), null);
						}

						Double[] coordsDouble = new Double[4];
						coordsDouble[0] = Double.valueOf(coords[0]);
						coordsDouble[1] = Double.valueOf(coords[1]);
						coordsDouble[2] = Double.valueOf(coords[2]);
						coordsDouble[3] = Double.valueOf(coords[3]);

						geometryJSON.put("xmin", coordsDouble[0]);
						geometryJSON.put("ymin", coordsDouble[1]);
						geometryJSON.put("xmax", coordsDouble[2]);
						geometryJSON.put("ymax", coordsDouble[3]);
					}
				}
			Geometry geomBorg = null;
			if (geometryJSON != null) {
				// When the geometry did not supply a reference, inSR is used in the same
				// integer-or-JSON form as outSR, or else the layer's wkt, latestWkid and wkid in
				// that order. An explicit inSR is ignored when the geometry carries its own
				// reference or came from a geohash.
				if (inSpRef == null) {
					if (inSR == null) {
						Map<String, Object> layerSrids = Util
								.getLayerSrids(layer);
						if ((layerSrids.containsKey("wkt"))
								&& (layerSrids.get("wkt") != null)) {
							inSpRef = initializerWrapper
									.getSpatialReference((String) layerSrids
											.get("wkt"));
						} else if ((layerSrids.containsKey("latestWkid"))
								&& (layerSrids.get("latestWkid") != null)) {
							int latestWkid = ((Integer) layerSrids
									.get("latestWkid")).intValue();

							try {
								inSpRef = initializerWrapper
										.getSpatialReference(latestWkid);
							} catch (Exception ex) {
								theLogger
										.info(MessageFormat
												.format(rb
														.getString("UNKNOWN_LATEST_WKID"),
														new Object[] { Integer
																.valueOf(latestWkid) }));

								inSpRef = initializerWrapper
										.getSpatialReference(((Integer) layerSrids
												.get("wkid")).intValue());
							}
						} else {
							inSpRef = initializerWrapper
									.getSpatialReference(((Integer) layerSrids
											.get("wkid")).intValue());
						}
					} else {
						try {
							int insr = Integer.parseInt(inSR);
							inSpRef = initializerWrapper.getSpatialReference(insr);
						} catch (NumberFormatException ex) {
							JSONObject inSRJSON = new JSONObject(inSR);
							if (inSRJSON.has("wkt")) {
								inSpRef = initializerWrapper
										.getSpatialReference(inSRJSON
												.getString("wkt"));
							} else if ((inSRJSON.has("latestWkid"))
									&& (inSRJSON.get("latestWkid") != null)) {
								int latestWkid = inSRJSON.getInt("latestWkid");
								try {
									inSpRef = initializerWrapper
											.getSpatialReference(latestWkid);
								} catch (Exception exc) {
									theLogger
											.info(MessageFormat
													.format(rb
															.getString("UNKNOWN_LATEST_WKID"),
															new Object[] { Integer
																	.valueOf(latestWkid) }));

									inSpRef = initializerWrapper
											.getSpatialReference(inSRJSON
													.getInt("wkid"));
								}
							} else {
								inSpRef = initializerWrapper
										.getSpatialReference(inSRJSON
												.getInt("wkid"));
							}
						}
					}
				}

				// A geometry that cannot be converted is rejected. Types other than envelope and
				// point are passed through the simplify operator in the input reference before
				// buffering or projection.
				geomBorg = JSONUtilities.toBorgGeometry(geometryJSON);
				if (geomBorg == null) {
					throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM
							.getCode(), rb.getString("INVALID_GEOM"), null);
				}
				OperatorFactoryLocal factory = OperatorFactoryLocal
						.getInstance();
				if ((!(geometryType
						.equalsIgnoreCase("esriGeometryEnvelope")))
						&& (!(geometryType
								.equalsIgnoreCase("esriGeometryPoint")))) {
					OperatorSimplify operatorSimplify = (OperatorSimplify) factory
							.getOperator(Operator.Type.Simplify);
					geomBorg = operatorSimplify.execute(geomBorg, inSpRef,
							true, null);
				}

				// Buffering replaces the query geometry with a geodesic buffer polygon. The buffer
				// is built in the input reference, which is the reference of the geometry's
				// coordinates.
				if (distance != null) {
					SpatialReference bufferSpRef = null;
					// outSpRef is resolved from outSR once more, by the same rules as above. The
					// buffer is built in inSpRef in both branches.
					if (outSR != null) {
						try {
							int outsr = Integer.parseInt(outSR);
							outSpRef = initializerWrapper.getSpatialReference(outsr);
						} catch (NumberFormatException ex) {
							JSONObject outSRJSON = new JSONObject(outSR);
							if (outSRJSON.has("wkt")) {
								outSpRef = initializerWrapper
										.getSpatialReference(outSRJSON
												.getString("wkt"));
							} else if ((outSRJSON.has("latestWkid"))
									&& (outSRJSON.get("latestWkid") != null)) {
								int latestWkid = outSRJSON.getInt("latestWkid");
								try {
									outSpRef = initializerWrapper
											.getSpatialReference(latestWkid);
								} catch (Exception exc) {
									theLogger
											.info(MessageFormat
													.format(rb
															.getString("UNKNOWN_LATEST_WKID"),
															new Object[] { Integer
																	.valueOf(latestWkid) }));

									outSpRef = initializerWrapper
											.getSpatialReference(outSRJSON
													.getInt("wkid"));
								}
							} else if ((outSRJSON.has("wkid"))
									&& (outSRJSON.get("wkid") != null)) {
								outSpRef = initializerWrapper
										.getSpatialReference(outSRJSON
												.getInt("wkid"));
							}
						}

						bufferSpRef = inSpRef;
					} else {
						bufferSpRef = inSpRef;
					}
					// distance is parsed as a double and converted to meters with Units.ToMeters
					// unless units is absent or already names the meter unit. The buffered result
					// replaces the query geometry, and geometryType becomes polygon so the dialect
					// builds a polygon predicate.
					double bufferDistance = Double.parseDouble(distance);
					if ((units != null)
							&& (!(units.equals(Units.esriSRUnit_Meter.getName())))) {
						bufferDistance = Units.ToMeters(bufferDistance, Units.fromString(units));
					}
					geomBorg = OperatorGeodesicBuffer.local().execute(geomBorg,
							bufferSpRef, 4, bufferDistance, Double.NaN, false, null);

					geometryType = "esriGeometryPolygon";
				}

				// Projects into the table's reference only when both references are known and
				// differ. The projected envelope is logged when INFO is enabled.
				if ((inSpRef != null) && (tableSpRef != null)
						&& (!(inSpRef.equals(tableSpRef)))) {
					OperatorProject operatorProject = (OperatorProject) factory
							.getOperator(Operator.Type.Project);
					ProjectionTransformation transform = initializerWrapper
							.getProjectionTransformation(inSpRef, tableSpRef);

					geomBorg = operatorProject.execute(geomBorg, transform,
							null);
					if (theLogger.isLoggable(Level.INFO)) {
						Envelope env = new Envelope();
						geomBorg.queryEnvelope(env);
						theLogger.info("xmin =" + env.getXMin()
								+ ", ymin = " + env.getYMin() + ", xmax ="
								+ env.getXMax() + ", ymax = " + env.getYMax());
					}
				}

			}

			// A layer without a geometry field never returns geometry, whatever the request asked
			// for.
			if (geometryFieldName == null) {
				returnGeometry = false;
			}
			// A missing or empty query geometry removes the spatial predicate as well.
			if ((geomBorg == null) || (geomBorg.isEmpty())) {
				geomBorg = null;
				spatialRel = null;
			}

			// When the service enables XSS prevention, each non-blank id in the comma list is
			// validated, and a rejected id is echoed back encoded in the error. The objectIds
			// string itself is passed on unchanged.
			if (objectIds != null) {
				String[] idStrs = objectIds.split(",");
				for (int i = 0; i < idStrs.length; i++) {
					String idStr = idStrs[i].trim();
					if (!(idStr.isEmpty())) {
						JSONObject xssPreventionInfo = Util
								.getXssPreventionInfo(service);
						if ((xssPreventionInfo != null)
								&& (xssPreventionInfo
										.getBoolean("xssPreventionEnabled"))) {
							XSSPrevention xssPrevention = new XSSPrevention();
							if (!(xssPrevention.validate(idStr))) {
								throw new JavaSDSException(
										SDSErrorCodes.OBJECTID_INVALID
												.getCode(),
										MessageFormat.format(
												rb.getString("OBJECTID_INVALID"),
												new Object[] { xssPrevention
														.encode(idStr, false) }),
										null);
							}
						}
					}
				}
			}

			// Each comma part is read as a field name and an optional ASC or DESC, and the name
			// must exist in fieldInfos. For example pop desc, name becomes pop DESC,name ASC, and
			// orderByFieldsJSON maps pop to DESC and name to ASC. The whole value is dropped for
			// count-only requests or layers without advanced queries.
			JSONObject orderByFieldsJSON = new JSONObject();
			if ((orderByFields != null) && (Util.supportsAdvancedQueries(layer))
					&& (!returnCountOnly)) {
				String[] orderByParts = orderByFields.split(",");
				StringBuffer orderByBuffer = new StringBuffer();
				for (int i = 0; i < orderByParts.length; i++) {
					orderByParts[i] = orderByParts[i].trim();
					if (!(orderByParts[i].isEmpty())) {
						String[] fldNameAndOrder = orderByParts[i].split(" ");
						String fldName = fldNameAndOrder[0];
						if (!(fieldInfos.has(fldName))) {
							XSSPrevention xssPrevention = new XSSPrevention();
							throw new JavaSDSException(
									SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE
											.getCode(),
									MessageFormat.format(
											rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
											new Object[] {
													xssPrevention
															.encode(fldName,
																	false),
													Integer.valueOf(layerId),
													featureServiceName }), null);
						}

						orderByBuffer.append(fldName).append(" ");
						String order = null;
						if ((fldNameAndOrder.length == 1)
								|| (fldNameAndOrder[1].trim().isEmpty())) {
							order = "ASC";
						} else if ((fldNameAndOrder[1]
								.equalsIgnoreCase("ASC"))
								|| (fldNameAndOrder[1]
										.equalsIgnoreCase("DESC"))) {
							order = fldNameAndOrder[1].toUpperCase();
						} else {
							XSSPrevention xssPrevention = new XSSPrevention();
							throw new JavaSDSException(
									SDSErrorCodes.UNSUPPORTED_ORDER.getCode(),
									MessageFormat.format(
											rb.getString("UNSUPPORTED_ORDER"),
											new Object[] { xssPrevention
													.encode(fldNameAndOrder[1],
															false) }), null);
						}

						orderByBuffer.append(order).append(",");

						orderByFieldsJSON.put(fldName, order);
					}
				}
				// Removes the comma left after the last entry.
				if ((orderByBuffer.length() != 0)
						&& (orderByBuffer.charAt(orderByBuffer.length() - 1) == ',')) {
					orderByBuffer.deleteCharAt(orderByBuffer.length() - 1);
				}
				orderByFields = orderByBuffer.toString();
			} else {
				orderByFields = null;
			}

			// The time filter applies only when the layer has timeInfo. Without it, a time value
			// is ignored.
			String timeExpression = null;
			JSONObject timeInfo = Util.getTimeInfo(layer);
			if ((time != null) && (timeInfo != null)) {
				timeExpression = dialect.generateTimeExpression(time, timeInfo);
			}

			String tableName = Util.getTableName(layer);
			String queryDefinition = Util.getQueryDefinition(layer);

			// Results are encoded only under the inputOutput rule. The layer's trusted fields go
			// to the dialect together with that flag.
			JSONObject xssPreventionInfo = Util.getXssPreventionInfo(service);
			boolean encodeQueryResults = false;
			Set<String> layerTrustedFields = new HashSet<>();
			if ((xssPreventionInfo != null)
					&& (xssPreventionInfo.getString("xssPreventionRule")
							.equals("inputOutput"))) {
				encodeQueryResults = true;
				layerTrustedFields = Util.getLayerTrustedFields(layer);
			}

			// Creator filtering stays on only for a caller who is neither admin nor owner, when
			// editor tracking is enabled and others may not query. In that case userName and the
			// creator field reach the dialect; otherwise both are null.
			JSONObject editFieldsInfo = Util.isEditorTrackingEnabled(service) ? Util
					.getEditFieldsInfo(layer) : null;

			String creatorFieldName = null;
			if ((adminOrOwner) || (editFieldsInfo == null)
					|| (Util.allowOthersToQuery(service))) {
				userName = null;
				creatorFieldName = null;
			} else {
				creatorFieldName = editFieldsInfo.getString("creatorField");
			}

			// Keeps the layer's LOD entries whose lodType matches, ignoring case, and that support
			// dynamic aggregations. If none match, LOD_QUERY_NOT_SUPPORTED names the requested
			// type.
			if (lod != null) {
				JSONArray lodInfosOfType = null;
				JSONArray lodInfos = Util.getLODInfos(layer);
				for (int i = 0; i < lodInfos.length(); i++) {
					JSONObject lodInfo = lodInfos.getJSONObject(i);
					if ((!(lodType.equalsIgnoreCase(lodInfo
							.getString("lodType"))))
							|| (!(lodInfo
									.getBoolean("supportsDynamicAggregations"))))
						continue;
					if (lodInfosOfType == null) {
						lodInfosOfType = new JSONArray();
						lodInfosOfType.put(lodInfo);
					} else {
						lodInfosOfType.put(lodInfo);
					}

				}

				if (lodInfosOfType == null) {
					throw new JavaSDSException(
							SDSErrorCodes.LOD_QUERY_NOT_SUPPORTED.getCode(),
							MessageFormat.format(
									rb.getString("LOD_QUERY_NOT_SUPPORTED"),
									new Object[] { lodType }), null);
				}

				// Offset defaults to 0. The record count defaults to the maximum and is capped by
				// it; for example, with a maximum of 2000, a request for 5000 gives 2000 and a
				// request for 100 stays 100.
				int resOffset = (resultOffset == null) ? 0 : Integer
						.parseInt(resultOffset);

				int maxRecordCount = Util.getMaxRecordCount(dialect, null,
						service, layerId);
				int resRecordCount = resultRecordCount == null ? maxRecordCount
						: Integer.parseInt(resultRecordCount);

				resRecordCount = resRecordCount > maxRecordCount ? maxRecordCount
						: resRecordCount;

				// LOD output columns are Geohash, Count and the object id field, followed by one
				// entry for each statistic.
				JSONArray outFieldsNames = new JSONArray();
				outFieldsNames.put("Geohash");
				outFieldsNames.put("Count");
				outFieldsNames.put(objectIdFieldName);

				JSONArray outStatisticsJSON = null;
				// fieldInfos is copied first so the added output fields do not change the layer's
				// own entries. Each statistic gets a valid name, or the generated
				// outStatisticFieldName plus its index, so an unnamed third entry becomes
				// outStatisticFieldName2. Its source field is trimmed and must exist, its type is
				// replaced by the dialect's function name, and its result type comes from the
				// dialect.
				if ((outStatistics != null)
						&& (Util.supportsStatistics(layer))) {
					fieldInfos = new JSONObject(fieldInfos.toString());

					outStatisticsJSON = new JSONArray(outStatistics);
					for (int i = 0; i < outStatisticsJSON.length(); i++) {
						JSONObject outSt = outStatisticsJSON.getJSONObject(i);
						String outStatisticFieldName = null;
						if ((outSt.has("outStatisticFieldName"))
								&& (!(outSt.get("outStatisticFieldName")
										.equals(null)))
								&& (!(outSt.getString("outStatisticFieldName")
										.isEmpty()))) {
							outStatisticFieldName = outSt
									.getString("outStatisticFieldName");
							if (!(Util.isValid(outStatisticFieldName))) {
								XSSPrevention xssPrevention = new XSSPrevention();
								throw new JavaSDSException(
										SDSErrorCodes.OUT_STATISTIC_FIELD_NAME_INVALID
												.getCode(),
										MessageFormat
												.format(rb
														.getString("OUT_STATISTIC_FIELD_NAME_INVALID"),
														new Object[] { xssPrevention
																.encode(outStatisticFieldName,
																		false) }),
										null);
							}

							outFieldsNames.put(outStatisticFieldName);
						} else {
							outStatisticFieldName = "outStatisticFieldName"
									+ i;

							outFieldsNames.put(outStatisticFieldName);

							outSt.put("outStatisticFieldName",
									outStatisticFieldName);
						}

						String onStatisticField = outSt
								.getString("onStatisticField");

						onStatisticField = onStatisticField.trim();

						if ((WebUtil.isBlank(onStatisticField))
								|| (!(fieldInfos.has(onStatisticField)))) {
							XSSPrevention xssPrevention = new XSSPrevention();
							throw new JavaSDSException(
									SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE
											.getCode(),
									MessageFormat.format(
											rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
											new Object[] {
													xssPrevention
															.encode(onStatisticField,
																	false),
													Integer.valueOf(layerId),
													featureServiceName }), null);
						}

						outSt.put("onStatisticField", onStatisticField);

						String statisticType = outSt
								.getString("statisticType");

						outSt.put("statisticType",
								dialect.getStatisticsFunctionName(statisticType
										.trim()));

						JSONObject fieldInfo = new JSONObject();
						fieldInfo.put("name", outStatisticFieldName);
						fieldInfo.put("alias", outStatisticFieldName);

						JSONObject types = dialect.getStatisticsFunctionType(
								statisticType, fieldInfos.getJSONObject(
										onStatisticField).getInt("sqlTypeCode"));
						fieldInfo.put("sqlTypeCode",
								types.getInt("sqlTypeCode"));
						fieldInfo.put("type", types.getString("type"));

						fieldInfos.put(outStatisticFieldName, fieldInfo);
					}

				}

				// Only a parsed clusterParameters object reaches the dialect. The final argument,
				// the layer's geometry type, is passed only when geometry is returned.
				queryResult = dialect.executeLODQuery(conn, returnGeometry
						.booleanValue(), tableName, objectIdFieldName,
						geometryFieldName, objectIds, queryDefinition, where,
						spatialRel, null, geomBorg, geometryType, fieldInfos,
						outSpRef, tableSpRef, timeExpression, userName,
						creatorFieldName, outStatisticsJSON, outFieldsNames,
						resOffset, resRecordCount, lod, lodType,
						lodInfosOfType, returnClusters,
						clusterParameters == null ? null : new JSONObject(
								clusterParameters), ((geometryFieldName != null)
								&& (returnGeometry.booleanValue()) ? JSONUtilities
								.getGeometryType(layer) : null));
			}

			else if ((returnCountOnly) || (returnExtentOnly)) {
				// Count-only and extent-only requests take precedence over ids-only and use the
				// table references directly.
				queryResult = dialect.executeCountOrExtentOnlyWKBQuery(conn,
						userName, creatorFieldName, returnCountOnly
								.booleanValue(), returnExtentOnly
								.booleanValue(), objectIdFieldName,
						geometryFieldName, tableSrids, tableName, objectIds,
						queryDefinition, where, spatialRel, null, geomBorg,
						geometryType, tableSpRef, outSpRef, timeExpression);
			} else if (returnIdsOnly) {
				// The SQL type code of the object id field is given to the dialect, and
				// geometryPrecision is parsed to an Integer when present.
				queryResult = dialect.executeIDsOnlyWKBQuery(conn, userName,
						creatorFieldName, objectIdFieldName, geometryFieldName,
						tableSrids, tableName, objectIds, queryDefinition,
						where, spatialRel, null, geomBorg, geometryType,
						fieldInfos.getJSONObject(objectIdFieldName).getInt(
								"sqlTypeCode"), tableSpRef, outSpRef,
						returnDistinctValues, orderByFields,
						geometryPrecision == null ? null : Integer
								.valueOf(Integer.parseInt(geometryPrecision)),
						timeExpression, featureServiceName, layerId, layerName);
			} else {
				// geometryPrecision wins when given. Otherwise the precision is derived from
				// maxAllowableOffset; a negative offset clears maxAllowableOffset, so no
				// generalization value is passed to the dialect.
				Integer precision = null;
				if (geometryPrecision == null) {
					if (maxAllowableOffset == null) {
						precision = null;
					} else {
						double maxOffset = Double.valueOf(maxAllowableOffset)
								.doubleValue();
						if (maxOffset < 0.0D) {
							maxAllowableOffset = null;
						}
						precision = getPrecisionFromMaxAllowableOffset(maxOffset);
					}
				} else {
					precision = Integer.parseInt(geometryPrecision);
				}

				JSONArray outFieldsNames = new JSONArray();
				JSONArray outStatisticsJSON = null;
				JSONArray groupByFieldsForStatisticsJSON = null;
				int resOffset = 0;
				int resRecordCount = 0;
				// Statistic fields are prepared here just as in the LOD branch. Paging below
				// applies only to grouped statistics; ungrouped statistics keep offset and count
				// at 0.
				if ((outStatistics != null)
						&& (Util.supportsStatistics(layer))) {
					fieldInfos = new JSONObject(fieldInfos.toString());

					outStatisticsJSON = new JSONArray(outStatistics);
					for (int i = 0; i < outStatisticsJSON.length(); i++) {
						JSONObject outSt = outStatisticsJSON.getJSONObject(i);
						String outStatisticFieldName = null;
						if ((outSt.has("outStatisticFieldName"))
								&& (!(outSt.get("outStatisticFieldName")
										.equals(null)))
								&& (!(outSt.getString("outStatisticFieldName")
										.isEmpty()))) {
							outStatisticFieldName = outSt
									.getString("outStatisticFieldName");
							if (!(Util.isValid(outStatisticFieldName))) {
								XSSPrevention xssPrevention = new XSSPrevention();
								throw new JavaSDSException(
										SDSErrorCodes.OUT_STATISTIC_FIELD_NAME_INVALID
												.getCode(),
										MessageFormat
												.format(rb
														.getString("OUT_STATISTIC_FIELD_NAME_INVALID"),
														new Object[] { xssPrevention
																.encode(outStatisticFieldName,
																		false) }),
										null);
							}

							outFieldsNames.put(outStatisticFieldName);
						} else {
							outStatisticFieldName = "outStatisticFieldName"
									+ i;

							outFieldsNames.put(outStatisticFieldName);

							outSt.put("outStatisticFieldName",
									outStatisticFieldName);
						}

						String onStatisticField = outSt
								.getString("onStatisticField");

						onStatisticField = onStatisticField.trim();

						if ((WebUtil.isBlank(onStatisticField))
								|| (!(fieldInfos.has(onStatisticField)))) {
							XSSPrevention xssPrevention = new XSSPrevention();
							throw new JavaSDSException(
									SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE
											.getCode(),
									MessageFormat.format(
											rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
											new Object[] {
													xssPrevention
															.encode(onStatisticField,
																	false),
													Integer.valueOf(layerId),
													featureServiceName }), null);
						}

						outSt.put("onStatisticField", onStatisticField);

						String statisticType = outSt
								.getString("statisticType");

						outSt.put("statisticType",
								dialect.getStatisticsFunctionName(statisticType
										.trim()));

						JSONObject fieldInfo = new JSONObject();
						fieldInfo.put("name", outStatisticFieldName);
						fieldInfo.put("alias", outStatisticFieldName);

						JSONObject types = dialect.getStatisticsFunctionType(
								statisticType, fieldInfos.getJSONObject(
										onStatisticField).getInt("sqlTypeCode"));
						fieldInfo.put("sqlTypeCode",
								types.getInt("sqlTypeCode"));
						fieldInfo.put("type", types.getString("type"));

						fieldInfos.put(outStatisticFieldName, fieldInfo);
					}

					// Each group-by field must exist. It is added to the group-by list and to the
					// output names. orderByFields is rebuilt from the entries in orderByFieldsJSON
					// that are also group-by fields, in group-by order. For example, group by
					// state,city with orderBy city DESC gives city DESC, and no overlap gives
					// null.
					if (groupByFieldsForStatistics != null) {
						groupByFieldsForStatisticsJSON = new JSONArray();
						StringBuffer orderByBuffer = new StringBuffer();
						String[] gbffsArray = groupByFieldsForStatistics
								.split(",");
						for (String fieldName : gbffsArray) {
							String name = fieldName.trim();
							if ((WebUtil.isBlank(name))
									|| (!(fieldInfos.has(name)))) {
								XSSPrevention xssPrevention = new XSSPrevention();
								throw new JavaSDSException(
										SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE
												.getCode(),
										MessageFormat
												.format(rb
														.getString("NO_SUCH_FIELD_IN_SERVICE"),
														new Object[] {
																xssPrevention
																		.encode(name,
																				false),
																Integer.valueOf(layerId),
																featureServiceName }),
										null);
							}

							groupByFieldsForStatisticsJSON.put(name);

							outFieldsNames.put(name);

							if (orderByFieldsJSON.has(name)) {
								orderByBuffer
										.append(name)
										.append(" ")
										.append(orderByFieldsJSON
												.getString(name)).append(",");
							}
						}

						if (orderByBuffer.length() == 0)
							orderByFields = null;
						else if (orderByBuffer.charAt(orderByBuffer.length() - 1) == ',') {
							orderByBuffer.deleteCharAt(orderByBuffer.length() - 1);
							orderByFields = orderByBuffer.toString();
						}

						resOffset = resultOffset == null ? 0 : Integer
								.parseInt(resultOffset);

						int maxRecordCount = Util.getMaxRecordCount(dialect,
								null, service, layerId);

						resRecordCount = resultRecordCount == null ? maxRecordCount
								: Integer.parseInt(resultRecordCount);

						resRecordCount = resRecordCount > maxRecordCount ? maxRecordCount
								: resRecordCount;
					}

					// Statistics results carry neither geometry nor distinct handling.
					returnGeometry = false;
					returnDistinctValues = false;
				} else {
					// Without outFields only the display field is returned, and a query with no
					// display field and no geometry is rejected. An asterisk selects every layer
					// field; otherwise each listed name must exist in fieldInfos.
					if (outFields == null) {
						String displayFieldName = Util
								.getDisplayFieldName(layer);
						if (displayFieldName == null) {
							if (!(returnGeometry))
								throw new JavaSDSException(
										SDSErrorCodes.QUERY_MUST_HAVE_FIELDS
												.getCode(),
										rb.getString("QUERY_MUST_HAVE_FIELDS"),
										null);
						} else {
							outFieldsNames.put(displayFieldName);
						}
					} else if (outFields.equals("*")) {
						outFieldsNames = Util.getFieldNames(layer);
					} else {
						String[] outFieldsArray = outFields.split(",");
						for (String fieldName : outFieldsArray) {
							String name = fieldName.trim();
							if ((WebUtil.isBlank(name))
									|| (!(fieldInfos.has(name)))) {
								XSSPrevention xssPrevention = new XSSPrevention();
								throw new JavaSDSException(
										SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE
												.getCode(),
										MessageFormat
												.format(rb
														.getString("NO_SUCH_FIELD_IN_SERVICE"),
														new Object[] { xssPrevention
																.encode(name,
																		false),
																Integer.valueOf(layerId),
																featureServiceName }),
										null);
							}

							outFieldsNames.put(name);
						}
					}

					resOffset = resultOffset == null ? 0 : Integer
							.parseInt(resultOffset);

					// The maximum depends on resultType, which defaults to none, and the requested
					// count is capped by it as above.
					int maxRecordCount = Util.getMaxRecordCount(dialect,
							resultType, service, layerId);

					resRecordCount = resultRecordCount == null ? maxRecordCount
							: Integer.parseInt(resultRecordCount);

					resRecordCount = resRecordCount > maxRecordCount ? maxRecordCount
							: resRecordCount;

					// Distinct queries are ordered by all output fields in their listed order;
					// outFields state,city gives state,city and replaces any requested order.
					// Otherwise a paged request with no order is ordered by the object id field,
					// so offsets refer to a fixed row order.
					if ((returnDistinctValues)
							&& (outFieldsNames.length() != 0)) {
						StringBuffer distinctOrderByBuffer = new StringBuffer();
						for (int i = 0; i < outFieldsNames.length(); i++) {
							distinctOrderByBuffer.append(outFieldsNames.getString(i)).append(",");
						}
						distinctOrderByBuffer.deleteCharAt(distinctOrderByBuffer.length() - 1);
						orderByFields = distinctOrderByBuffer.toString();
					} else {
						orderByFields = ((resultOffset == null) && (resultRecordCount == null))
								|| (orderByFields != null) ? orderByFields
								: Util.getObjectIdFieldName(layer);
					}
				}

				// Any format other than json or pjson, ignoring case, selects GEOJSON output. The
				// geometry type is passed only when the layer has a geometry field and geometry is
				// returned.
				queryResult = dialect.executeWKBQuery(conn,
						userName,
						creatorFieldName,
						outFieldsNames,
						objectIdFieldName,
						geometryFieldName,
						Util.isEditorTrackingEnabled(service) ? Util.getEditFieldsInfo(layer)
								: null, tableSrids,
						returnGeometry.booleanValue(), tableName, objectIds,
						queryDefinition, where, spatialRel, null, geomBorg,
						geometryType, fieldInfos, outSpRef, tableSpRef,
						maxAllowableOffset == null ? null : Double
								.valueOf(maxAllowableOffset), returnDistinctValues
								.booleanValue(), orderByFields, precision, Util
								.getGeometryType(layer), timeExpression,
						outStatisticsJSON, groupByFieldsForStatisticsJSON,
						returnZ.booleanValue(), returnM.booleanValue(),
						encodeQueryResults, layerTrustedFields, resOffset,
						resRecordCount,
						(!(format.equalsIgnoreCase("json")))
								&& (!(format.equalsIgnoreCase("pjson"))) ? JSONFormat.GEOJSON
								: JSONFormat.JSON, featureServiceName, layerId,
						layerName, globalIdFieldName,
						geometryFieldName != null
								&& returnGeometry.booleanValue() ? JSONUtilities.getGeometryType(layer)
								: null);
			}

			// The log line includes the feature count when the result has a features array,
			// otherwise only the elapsed milliseconds.
			long stop = System.currentTimeMillis();
			if (queryResult.has("features")) {
				theLogger.info(MessageFormat.format(
						rb.getString("FIND_TOOK"),
						new Object[] { Long.valueOf(stop - start),
								Integer.valueOf(queryResult.getJSONArray(
												"features")
										.length()) }));
			} else {
				theLogger.info(MessageFormat.format(
						rb.getString("FIND_TOOK_"),
						new Object[] { Long.valueOf(stop - start) }));
			}
			return queryResult;
		} catch (Exception e) {
			// Each failure is logged at SEVERE with its message and rethrown unchanged.
			theLogger.severe(e.getMessage());
			throw e;
		} finally {
			// Auto-commit is restored before the close, and the nested finally still closes the
			// connection if the restore fails. An SQLException from either step is dropped, so it
			// does not replace the result or the exception already in flight.
			try {
				if (conn != null) {
					try {
						conn.setAutoCommit(autoCommit);
					} finally {
						conn.close();
					}
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Counts features into bins of boxSize. Normalization, capability and where checks, reference
	 * resolution and geometry handling follow query. There is no empty-request shortcut, geohash,
	 * buffer or paging. The layer's query definition is folded into where before the custom
	 * dialect runs.
	 */
	@Override
	public JSONObject generateBins(String tid, String featureServiceName, int layerId,
			String userName, Boolean adminOrOwner, String where,
			String sqlFormat, String geometry, String geometryType,
			String inSR, String spatialRel, String outSR, double boxSize,
			String outStatistics) throws Exception {
		long start = System.currentTimeMillis();
		Connection conn = null;
		boolean autoCommit = true;
		try {
			JSONObject service = initializerWrapper.getService(tid, featureServiceName);
			if (service == null) {
				throw new UnsupportedUriException();
			}
			userName = WebUtil.isBlank(userName) ? "Esri_Anonymous" : userName;
			adminOrOwner = (adminOrOwner == null) ? false : adminOrOwner
					.booleanValue();
			where = WebUtil.isBlank(where) ? null : where;
			sqlFormat = WebUtil.isBlank(sqlFormat) ? null
					: !"none".equalsIgnoreCase(sqlFormat) ? sqlFormat : null;
			geometry = WebUtil.isBlank(geometry) ? null : geometry;
			geometryType = WebUtil.isBlank(geometryType) ? "esriGeometryEnvelope"
					: geometryType;
			inSR = WebUtil.isBlank(inSR) ? null : inSR;
			outSR = WebUtil.isBlank(outSR) ? null : outSR;
			outStatistics = WebUtil.isBlank(outStatistics) ? null
					: outStatistics;

			JSONObject layer = Util.findLayer(service, layerId);
			if (layer == null) {
				throw new UnsupportedUriException();
			}
			Util.getLayerName(layer);
			JSONObject fieldInfos = Util.getFieldInfos(layer);
			JSONObject queryResult = null;
			// Unlike query, a connection is always opened here, even when no filter is given.
			conn = initializerWrapper.getConnection(tid, service, layerId);
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);

			Set<String> layerCapabilities = Util.getLayerCapabilities(layer);
			if ((!(adminOrOwner)) && (!(layerCapabilities.contains("Query")))) {
				throw new JavaSDSException(SDSErrorCodes.CAPABILITY_NOT_SET
						.getCode(), MessageFormat.format(
						rb.getString("CAPABILITY_NOT_SET"), "Query"), null);
			}

			DatabaseMetaData dbmd = conn.getMetaData();
			String databaseProductName = dbmd.getDatabaseProductName();
			String databaseProductVersion = dbmd.getDatabaseProductVersion();

			JSONObject geometryField = Util.getGeometryField(layer);
			SpatialDialectProvider dialectProvider = initializerWrapper
					.getSpatialDialectProvider(databaseProductName,
							databaseProductVersion, geometryField);
			SpatialDialect dialect = dialectProvider.getDialect();
			if (dialect == null) {
				throw new JavaSDSException(
						SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN
								.getCode(), rb
								.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"),
						null);
			}

			String objectIdFieldName = Util.getObjectIdFieldName(layer);
			Util.getGlobalIdFieldName(layer);
			String geometryFieldName = Util.getGeometryFieldName(layer);

			if (where != null) {
				if ((sqlFormat != null)
						&& (!(sqlFormat.equalsIgnoreCase("standard")))) {
					throw new JavaSDSException(
							SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
							MessageFormat.format(
									rb.getString("OPTION_NOT_ENABLED"),
									new Object[] {
											"useStandardizedQueries",
											"sqlFormat == \"native\"" }), null);
				}

				if (!(dialect.isSqlWhereClauseValid(conn, where))) {
					throw new JavaSDSException(
							SDSErrorCodes.WHERE_INVALID.getCode(),
							rb.getString("WHERE_INVALID"), null);
				}
				where = dialect.validateSqlWhereClause(conn, where);
			}

			Map<String, Object> tableSrids = null;
			SpatialReference inSpRef = null;
			SpatialReference tableSpRef = null;
			SpatialReference outSpRef = null;
			// Table and output references are resolved as in query, except that geojson output is
			// not considered here.
			tableSrids = Util.getTableSrids(layer);
			if ((tableSrids.containsKey("wkt"))
					&& (tableSrids.get("wkt") != null)) {
				tableSpRef = initializerWrapper.getSpatialReference((String) tableSrids
						.get("wkt"));
			} else if ((tableSrids.containsKey("wkid"))
					&& (tableSrids.get("wkid") != null)) {
				tableSpRef = initializerWrapper
						.getSpatialReference(((Integer) tableSrids.get("wkid"))
								.intValue());
			}
			if (outSR == null) {
				Map<String, Object> layerSrids = Util.getLayerSrids(layer);
				if ((layerSrids.containsKey("wkt"))
						&& (layerSrids.get("wkt") != null)) {
					outSpRef = initializerWrapper
							.getSpatialReference((String) layerSrids.get("wkt"));
				} else if ((layerSrids.containsKey("latestWkid"))
						&& (layerSrids.get("latestWkid") != null)) {
					int latestWkid = ((Integer) layerSrids.get("latestWkid"))
							.intValue();
					try {
						outSpRef = initializerWrapper
								.getSpatialReference(latestWkid);
					} catch (Exception ex) {
						theLogger.info(MessageFormat.format(
								rb.getString("UNKNOWN_LATEST_WKID"),
								new Object[] { Integer.valueOf(latestWkid) }));

						outSpRef = initializerWrapper
								.getSpatialReference(((Integer) layerSrids
										.get("wkid")).intValue());
					}
				} else if ((layerSrids.containsKey("wkid"))
						&& (layerSrids.get("wkid") != null)) {
					outSpRef = initializerWrapper
							.getSpatialReference(((Integer) layerSrids
									.get("wkid")).intValue());
				}
			} else {
				try {
					int outsr = Integer.parseInt(outSR);
					outSpRef = initializerWrapper.getSpatialReference(outsr);
				} catch (NumberFormatException ex) {
					JSONObject outSRJSON = new JSONObject(outSR);
					if (outSRJSON.has("wkt")) {
						outSpRef = initializerWrapper
								.getSpatialReference(outSRJSON.getString("wkt"));
					} else if ((outSRJSON.has("latestWkid"))
							&& (outSRJSON.get("latestWkid") != null)) {
						int latestWkid = outSRJSON.getInt("latestWkid");
						try {
							outSpRef = initializerWrapper
									.getSpatialReference(latestWkid);
						} catch (Exception exc) {
							theLogger.info(MessageFormat.format(
									rb.getString("UNKNOWN_LATEST_WKID"),
									new Object[] { Integer.valueOf(latestWkid) }));

							outSpRef = initializerWrapper
									.getSpatialReference(outSRJSON.getInt("wkid"));
						}
					} else if ((outSRJSON.has("wkid"))
							&& (outSRJSON.get("wkid") != null)) {
						outSpRef = initializerWrapper
								.getSpatialReference(outSRJSON.getInt("wkid"));
					}
				}
			}

			JSONObject geometryJSON = null;
			// Same geometry parsing as query: a JSON geometry with an optional embedded
			// spatialReference, or two or four comma-separated numbers.
			if (geometry != null) try {
				geometryJSON = new JSONObject(geometry);
				if ((geometryJSON.has("spatialReference"))
						&& (!(geometryJSON.get("spatialReference")
								.equals(JSONObject.NULL)))) {
					JSONObject geomSpRef = geometryJSON
							.getJSONObject("spatialReference");
					if ((geomSpRef.has("wkt"))
							&& (!(geomSpRef.get("wkt").equals(null)))) {
						inSpRef = initializerWrapper.getSpatialReference(geomSpRef
								.getString("wkt"));
					} else if ((geomSpRef.has("latestWkid"))
							&& (!(geomSpRef.get("latestWkid").equals(null)))) {
						int latestWkid = geomSpRef.getInt("latestWkid");
						try {
							inSpRef = initializerWrapper.getSpatialReference(latestWkid);
						} catch (Exception ex) {
							theLogger
									.info(MessageFormat
											.format(rb
													.getString("UNKNOWN_LATEST_WKID"),
													new Object[] { Integer
															.valueOf(latestWkid) }));

							inSpRef = initializerWrapper
									.getSpatialReference(((Integer) geomSpRef
											.get("wkid")).intValue());
						}
					} else {
						inSpRef = initializerWrapper.getSpatialReference(geomSpRef
								.getInt("wkid"));
					}

					geometryJSON.remove("spatialReference");
				}
			} catch (JSONException ex) {
				geometryJSON = new JSONObject();
				String[] coords = geometry.split(",");
				if (coords.length == 2) {
					geometryJSON.put("x", Double.valueOf(coords[0]));
					geometryJSON.put("y", Double.valueOf(coords[1]));
				} else {
					if (coords.length != 4) {
						throw new JavaSDSException(
								SDSErrorCodes.INVALID_GEOM.getCode(),
								rb.getString("INVALID_GEOM"), null);
					}

					Double[] coordsDouble = new Double[4];
					coordsDouble[0] = Double.valueOf(coords[0]);
					coordsDouble[1] = Double.valueOf(coords[1]);
					coordsDouble[2] = Double.valueOf(coords[2]);
					coordsDouble[3] = Double.valueOf(coords[3]);

					geometryJSON.put("xmin", coordsDouble[0]);
					geometryJSON.put("ymin", coordsDouble[1]);
					geometryJSON.put("xmax", coordsDouble[2]);
					geometryJSON.put("ymax", coordsDouble[3]);
				}
			}
			Geometry geomBorg = null;
			if (geometryJSON != null) {
				if (inSpRef == null) {
					if (inSR == null) {
						Map<String, Object> layerSrids = Util
								.getLayerSrids(layer);
						if ((layerSrids.containsKey("wkt"))
								&& (layerSrids.get("wkt") != null)) {
							inSpRef = initializerWrapper
									.getSpatialReference((String) layerSrids
											.get("wkt"));
						} else if ((layerSrids.containsKey("latestWkid"))
								&& (layerSrids.get("latestWkid") != null)) {
							int latestWkid = ((Integer) layerSrids
									.get("latestWkid")).intValue();

							try {
								inSpRef = initializerWrapper.getSpatialReference(latestWkid);
							} catch (Exception ex) {
								theLogger
										.info(MessageFormat
												.format(rb
														.getString("UNKNOWN_LATEST_WKID"),
														new Object[] { Integer
																.valueOf(latestWkid) }));

								inSpRef = initializerWrapper
										.getSpatialReference(((Integer) layerSrids
												.get("wkid")).intValue());
							}
						} else {
							inSpRef = initializerWrapper
									.getSpatialReference(((Integer) layerSrids
											.get("wkid")).intValue());
						}
					} else {
						try {
							int insr = Integer.parseInt(inSR);
							inSpRef = initializerWrapper.getSpatialReference(insr);
						} catch (NumberFormatException ex) {
							JSONObject inSRJSON = new JSONObject(inSR);
							if (inSRJSON.has("wkt")) {
								inSpRef = initializerWrapper
										.getSpatialReference(inSRJSON
												.getString("wkt"));
							} else if ((inSRJSON.has("latestWkid"))
									&& (inSRJSON.get("latestWkid") != null)) {
								int latestWkid = inSRJSON.getInt("latestWkid");
								try {
									inSpRef = initializerWrapper
											.getSpatialReference(latestWkid);
								} catch (Exception exc) {
									theLogger
											.info(MessageFormat
													.format(rb
															.getString("UNKNOWN_LATEST_WKID"),
															new Object[] { Integer
																	.valueOf(latestWkid) }));

									inSpRef = initializerWrapper
											.getSpatialReference(inSRJSON
													.getInt("wkid"));
								}
							} else {
								inSpRef = initializerWrapper
										.getSpatialReference(inSRJSON
												.getInt("wkid"));
							}
						}
					}
				}

				// Conversion, simplification of types other than envelope and point, and
				// projection into the table reference follow the same rules as in query.
				geomBorg = JSONUtilities.toBorgGeometry(geometryJSON);
				if (geomBorg == null) {
					throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM
							.getCode(), rb.getString("INVALID_GEOM"), null);
				}
				OperatorFactoryLocal factory = OperatorFactoryLocal
						.getInstance();
				if ((!(geometryType
						.equalsIgnoreCase("esriGeometryEnvelope")))
						&& (!(geometryType
								.equalsIgnoreCase("esriGeometryPoint")))) {
					OperatorSimplify operatorSimplify = (OperatorSimplify) factory
							.getOperator(Operator.Type.Simplify);
					geomBorg = operatorSimplify.execute(geomBorg, inSpRef,
							true, null);
				}

				if ((inSpRef != null) && (tableSpRef != null)
						&& (!(inSpRef.equals(tableSpRef)))) {
					OperatorProject operatorProject = (OperatorProject) factory
							.getOperator(Operator.Type.Project);
					ProjectionTransformation transform = initializerWrapper
							.getProjectionTransformation(inSpRef, tableSpRef);

					geomBorg = operatorProject.execute(geomBorg, transform,
							null);
					if (theLogger.isLoggable(Level.INFO)) {
						Envelope env = new Envelope();
						geomBorg.queryEnvelope(env);
						theLogger.info("xmin =" + env.getXMin()
								+ ", ymin = " + env.getYMin() + ", xmax ="
								+ env.getXMax() + ", ymax = " + env.getYMax());
					}
				}
			}

			String tableName = Util.getTableName(layer);
			String queryDefinition = Util.getQueryDefinition(layer);
			// The definition and the where clause are joined with AND. For example a=1 and b=2
			// give (a=1) AND (b=2), and a null where leaves the definition alone.
			if (queryDefinition != null) {
				where = where == null ? queryDefinition : "(" + queryDefinition + ") AND (" + where + ")";
			}

			// The cast requires a dialect made by CustomSDSDialectProvider_10_5, which the wrapper
			// always supplies. The feature limit is read from the MAX_FEATURES_GENERATE_BINS
			// setting and cast to Integer.
			queryResult = ((CustomSDSDialectProvider_10_5.CustomSDSDialect) dialect)
					.executeGenerateBin(conn, tableName, objectIdFieldName,
							geometryFieldName, geomBorg, tableSrids,
							fieldInfos, outSpRef, tableSpRef, where,
							outStatistics, dialect, boxSize, (Integer) ConfigManager
									.getSetting(Settings.MAX_FEATURES_GENERATE_BINS));

			long stop = System.currentTimeMillis();
			if (queryResult.has("features")) {
				theLogger.info(MessageFormat.format(
						rb.getString("FIND_TOOK"),
						new Object[] { Long.valueOf(stop - start),
								Integer.valueOf(queryResult.getJSONArray(
												"features")
										.length()) }));
			} else {
				theLogger.info(MessageFormat.format(
						rb.getString("FIND_TOOK_"),
						new Object[] { Long.valueOf(stop - start) }));
			}
			return queryResult;
		} catch (Exception e) {
			theLogger.severe(e.getMessage());
			throw e;
		} finally {
			try {
				if (conn != null) {
					try {
						conn.setAutoCommit(autoCommit);
					} finally {
						conn.close();
					}
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Builds a renderer for the layer from a classification definition. Without a definition it
	 * returns an empty object and opens no connection. Otherwise it checks the where clause and
	 * the Query capability, then has RendererUtil classify rows read through an
	 * SDSQueryResultProvider.
	 */
	@Override
	public JSONObject generateRenderer(String tid, String featureServiceName, int layerId,
			String classificationDef, String gdbVersion, String where)
			throws Exception {
		Connection conn = null;
		JSONObject generateRendererResult = null;
		try {
			classificationDef = WebUtil.isBlank(classificationDef) ? null
					: classificationDef;
			where = WebUtil.isBlank(where) ? null : where;
			gdbVersion = WebUtil.isBlank(gdbVersion) ? null : gdbVersion;

			if (classificationDef == null) {
				generateRendererResult = new JSONObject();
			} else {
				JSONObject service = initializerWrapper
						.getService(tid, featureServiceName);
				if (service == null) {
					throw new UnsupportedUriException();
				}
				JSONObject layer = Util.findLayer(service, layerId);
				if (layer == null) {
					throw new UnsupportedUriException();
				}

				// Uses the two-argument getConnection; this method does not change auto-commit.
				conn = initializerWrapper.getConnection(tid, service);
				DatabaseMetaData dbmd = conn.getMetaData();
				String databaseProductName = dbmd.getDatabaseProductName();
				String databaseProductVersion = dbmd
						.getDatabaseProductVersion();
				// Here the dialect comes from Util, and a null dialect is rejected.
				SpatialDialect dialect = Util.getSpatialDialect(
						databaseProductName, databaseProductVersion, layer);

				if (dialect == null) {
					throw new JavaSDSException(
							SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN
									.getCode(),
							rb
									.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"),
							null);
				}

				if (where != null) {
					if (!(dialect.isSqlWhereClauseValid(conn, where))) {
						throw new JavaSDSException(
								SDSErrorCodes.WHERE_INVALID.getCode(),
								rb.getString("WHERE_INVALID"), null);
					}
					where = dialect.validateSqlWhereClause(conn, where);
				}

				Set<String> layerCapabilities = Util
						.getLayerCapabilities(layer);
				// No admin bypass here: a layer without Query is reported as an unsupported URI
				// rather than a capability error.
				if (!(layerCapabilities.contains("Query"))) {
					throw new UnsupportedUriException();
				}

				String tableName = Util.getTableName(layer);

				JSONObject fieldInfos = Util.getFieldInfos(layer);

				String qDWhere = null;
				String queryDefinition = Util.getQueryDefinition(layer);
				// The layer's query definition and the caller's where clause are joined with AND.
				// For example, "state = 'CA'" and "pop > 100" give "(state = 'CA') AND (pop > 100)";
				// either one alone is used as is.
				if ((queryDefinition == null) && (where == null))
					qDWhere = null;
				else if ((queryDefinition != null) && (where == null))
					qDWhere = queryDefinition;
				else if ((queryDefinition == null) && (where != null))
					qDWhere = where;
				else if ((queryDefinition != null) && (where != null)) {
					qDWhere = "(" + queryDefinition + ") AND (" + where + ")";
				}
				RendererUtil rendererUtil = new RendererUtil();
				// The provider reads from the table with the combined filter, and RendererUtil
				// pulls the values it classifies through it.
				SDSQueryResultProvider sdsQueryResultProvider = new SDSQueryResultProvider(
						conn, dialect, tableName, fieldInfos, qDWhere);
				generateRendererResult = rendererUtil.generateRenderer(
						sdsQueryResultProvider, classificationDef);
			}

			return generateRendererResult;
		} catch (Exception e) {
			theLogger.severe(e.getMessage());
			throw e;
		} finally {
			// Only close is needed because auto-commit was never changed. An SQLException from
			// close is dropped.
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
			}
		}
	}
}
