/*
 * Implements the describe, query, bin generation and renderer operations for one feature layer
 * whose rows live in a relational store reached over JDBC. Each operation takes the layer's JSON
 * from the service definition held by InitializerWrapper, opens a connection from the data store
 * service and picks a spatial dialect from CustomSDSDialectProvider_10_6. It then validates and
 * normalizes the request, converts any filter geometry into the table's spatial reference and
 * hands the SQL work to dialect methods. The connection is closed in finally. query and
 * generateBins also switch autocommit off and restore it before closing. Static helpers turn JSON
 * geometry into geometry-library objects, with Z and M handling for writes.
 */
package com.esri.insights;

import com.esri.arcgis.bds.aggregation.util.GeoHashUtils;
import com.esri.common.renderer.QueryResultProvider;
import com.esri.common.renderer.RendererUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiVertexGeometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorGeodesicBuffer;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.utils.MetadataUtil_10_6;
import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.Initializer;
import com.esri.sds.core.RestFeatureLayerResource;
import com.esri.sds.core.UnsupportedUriException;
import com.esri.sds.core.util.Units;
import com.esri.sds.core.util.WebUtil;
import com.esri.sds.util.JSONFormat;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.JsonValueReader;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.Util;
import com.esri.sds.util.XSSPrevention;

import java.io.IOException;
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
 * SDSFeatureLayer implementation backed by a relational data store.
 *
 */
public class SDSFeatureLayer_10_6 extends WorkspaceFeatureLayer implements ISDSFeatureLayer {

    /**
     * Message bundle for every error text thrown here and for the timing log lines. It is loaded
     * once when the class initializes, so every key passed to getString must exist in it.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle("com.esri.sds.messages");

    /**
     * The logger is registered under RestFeatureLayerResource's class name, so its output and
     * level settings are shared with that class's logger rather than being separate for this
     * layer.
     */
    private static Logger theLogger = Logger.getLogger(RestFeatureLayerResource.class.getName());

    /** Service definition file */
    protected final JSONObject service;
    
    /**
     * Supplies the service JSON, connections, dialect providers and spatial references to every
     * operation. It holds the same JSONObject instance as service, so a change made through either
     * reference is seen through both.
     */
    protected final InitializerWrapper initializerWrapper;

    /** Datastore reference */
    private RelationalDataStoreServiceBase relationalDataStoreService;

    /**
     * Parses the definition once, so malformed text fails here with JSONException. The wrapper
     * receives the data store directly, which makes the order of the two assignments below
     * irrelevant.
     */
    public SDSFeatureLayer_10_6(String serviceDefinition, String datasetId, int layerId, RelationalDataStoreServiceBase relationalDataStoreService) {
        super(datasetId, layerId);

        service = new JSONObject(serviceDefinition);
        initializerWrapper = new InitializerWrapper(service, relationalDataStoreService);

        // Save reference to Datastore
        this.relationalDataStoreService = relationalDataStoreService;
    }

    /**
     * <p>Gets metadata about a specific layer.
     *
     * @param tid					Caller's tenant id
     * @param featureServiceName	Feature service name
     * @param layerId				Feature layer id
     * @param returnUpdates			Default is false. If true, only the layer id and its time extent are returned.
     *
     * @throws UnsupportedUriException		input path or parameters are invalid
     * @throws JSONException				error occurred parsing metadata
     * @throws SQLException 				error occurred connecting to the database
     * @return 								the feature layer schema in JSON format
     */
    @Override
    public JSONObject describe(String tid, String featureServiceName, int layerId, Boolean returnUpdates) throws Exception {
        // Builds the public schema of one layer: a scrubbed copy of the layer JSON plus
        // record-count limits, with time and spatial extents refreshed for live data. When
        // returnUpdates is true the result is replaced at the end by just the id and time extent,
        // or by an empty object if no extent is found. The connection is opened only after the
        // layer is found and is closed in finally.
        JSONObject describeResult = null;
        Connection conn = null;
        try {
            // Normalize parameters
            returnUpdates = returnUpdates == null ? false : returnUpdates;

            // Get service file
            JSONObject service = initializerWrapper.getService(tid, featureServiceName);

            // Get layer file
            JSONObject layer = Util.findLayer(service, layerId);
            // A layer id that is not in the service definition is reported as an unsupported URI.
            // This happens before any connection is opened.
            if (layer == null) {
                throw new UnsupportedUriException();
            }

            // Create a new Connection which will be closed when complete
            conn = initializerWrapper.getConnection(tid, service, layerId);

            // The product name and version are read from the live connection and passed on to the
            // dialect lookup.
            DatabaseMetaData dbmd = conn.getMetaData();
            String databaseProductName = dbmd.getDatabaseProductName();
            String databaseProductVersion = dbmd.getDatabaseProductVersion();

            // The wrapper returns a CustomSDSDialectProvider_10_6 whatever product, version or
            // layer is passed, so the dialect here does not depend on the reported database.
            SpatialDialect dialect = initializerWrapper.getSpatialDialect(databaseProductName, databaseProductVersion, layer);

            // Make a copy of the JSON in order to scrub it since the JSON could get modified
            describeResult = new JSONObject(layer.toString());
            // The removals act on the string-built copy, so the stored layer keeps adminLayerInfo,
            // ogcGeometryType and the per-field keys for the other operations, which still read
            // the layer JSON.
            describeResult.remove("adminLayerInfo");

            describeResult.remove("ogcGeometryType");

            // Each field entry loses its database-level type details, and most types also lose
            // their length, so clients see only the service-level description of the column.
            JSONArray fields = describeResult.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                field.remove("adminFieldInfo"); // Remove the additional JSONObject
                field.remove("sqlType"); // Remove the SqlType
                field.remove("sqlTypeCode"); // Remove the SqlTypeCode Integer
                field.remove("typeName"); // Remove the typeName String
                // Remove the length except for field types that have a length
                if (!field.getString("type").equalsIgnoreCase("esriFieldTypeString") &&
                        !field.getString("type").equalsIgnoreCase("esriFieldTypeDate") &&
                        !field.getString("type").equalsIgnoreCase("esriFieldTypeGlobalID") &&
                        !field.getString("type").equalsIgnoreCase("esriFieldTypeGUID") &&
                        !field.getString("type").equalsIgnoreCase("esriFieldTypeXML") &&
                        !field.getString("type").equalsIgnoreCase("esriFieldTypeOID")) {
                    // Example: an esriFieldTypeInteger field loses its length, while an
                    // esriFieldTypeString field of length 50 keeps it. The type comparison ignores
                    // case, and a field with no type key makes getString throw JSONException.
                    field.remove("length");
                }
            }

            // Add standard and tile max record count
            describeResult.put("standardMaxRecordCount", Util.getMaxRecordCount(dialect, "standard", service, layerId));
            // Both limits come from the same helper, keyed by the result type "standard" or
            // "tile", so a layer can advertise different caps for tile requests.
            // maxRecordCountFactor defaults to 1 when the layer does not set it.
            describeResult.put("tileMaxRecordCount", Util.getMaxRecordCount(dialect, "tile", service, layerId));

            // Add feature collection max record count factor
            describeResult.put("maxRecordCountFactor", layer.optInt("maxRecordCountFactor", 1));

            // org.json's JSONObject.NULL reports itself equal to null. This test therefore rejects
            // a timeInfo key that holds JSON null as well as a missing key.
            if (layer.has("timeInfo") && !layer.get("timeInfo").equals(null)) {
                JSONObject timeInfo = layer.getJSONObject("timeInfo");

                // If the dataset has live data, auto discover its time extents
                // and spatial extent when describing the dataset
                if (timeInfo.optBoolean("hasLiveData", false)) {
                    // Without a start time field no time extent is discovered. The spatial extent
                    // and metadata steps below still run for live data.
                    if (timeInfo.has("startTimeField")) {
                        // The end time field is passed only when it is present and not JSON null;
                        // otherwise the dialect receives null. The layer's query definition is
                        // passed through as well.
                        JSONArray timeExtent = dialect.discoverTimeExtent(conn, Util.getTableName(layer),
                                timeInfo.getString("startTimeField"),
                                (timeInfo.has("endTimeField") && !timeInfo.get("endTimeField").equals(null)) ? timeInfo.getString("endTimeField") : null,
                                        Util.getQueryDefinition(layer));

                        // Insert the timeExtent within the timeInfo result if not null
                        if (timeExtent != null) {
                            // The extent is written into the stored layer's timeInfo object, and
                            // that same object is put into the result. The stored service and the
                            // returned schema therefore share it.
                            timeInfo.put("timeExtent", timeExtent);
                            describeResult.put("timeInfo", timeInfo);
                        }
                    }

                    // If the dataset is a regular feature layer auto discover its spatial extent and add to the spatial extent property.
                    if (layer.getString("type").equalsIgnoreCase("Layer")) {
                        // Only layers whose type is "Layer" (ignoring case) get a spatial extent.
                        // The spatial reference of the existing extent is handed to the dialect,
                        // so a layer without an extent key makes getJSONObject throw.
                        JSONObject extent = dialect.discoverSpatialExtent(conn, Util.getTableName(layer),
                                Util.getGeometryFieldName(layer), layer.getJSONObject("extent").getJSONObject("spatialReference"));

                        if (extent != null) {
                            // A null result leaves the existing extent untouched. Otherwise the
                            // discovered extent is stored on the layer JSON that belongs to the
                            // service.
                            layer.put("extent", extent);
                        }
                    }

                    // Collect the service metadata and save the service
                    MetadataUtil_10_6 metadataUtil = new MetadataUtil_10_6(service, relationalDataStoreService);
                    // Metadata is collected over the whole service object after the extents above
                    // have been written into it.
                    metadataUtil.collectMetadata(tid, service);
                    initializerWrapper.editService(tid, featureServiceName, service);
                }
            }

            // returnUpdates throws away the full schema built above. The time extent is queried
            // from the database again rather than reused from the live-data branch.
            if (returnUpdates) {
                // Return only the layer id and its current time extent
                describeResult = new JSONObject();
                if (layer.has("timeInfo") && !layer.get("timeInfo").equals(null)) {
                    JSONObject timeInfo = layer.getJSONObject("timeInfo");
                    if (timeInfo.has("startTimeField")) {
                        JSONArray timeExtent = dialect.discoverTimeExtent(conn, Util.getTableName(layer),
                                timeInfo.getString("startTimeField"),
                                (timeInfo.has("endTimeField") && !timeInfo.get("endTimeField").equals(null)) ? timeInfo.getString("endTimeField") : null,
                                        Util.getQueryDefinition(layer));

                        // Insert the timeExtent within the timeInfo result if not null
                        if (timeExtent != null) {
                            timeInfo.put("timeExtent", timeExtent);
                            // The id and timeExtent are added only when an extent was found, so a
                            // layer without time information yields an empty JSON object.
                            describeResult.put("id", layer.getInt("id"));
                            describeResult.put("timeExtent", timeExtent);
                        }
                    }
                }
            }
        } finally {
            // Close connection
            if (conn != null) {
                // The method closes the connection it got from the wrapper, so it owns that
                // connection for the length of the call.
                conn.close();
            }
        }
        return describeResult;
    }
    
    /**
     * Answers a feature query in stages. Optional parameters are first normalized to null or a
     * default, and a request with no filter returns an empty object. Next a connection is opened
     * with autocommit off, capabilities and parameter combinations are checked, and the filter is
     * turned into one geometry in the table's spatial reference. Then exactly one dialect executor
     * runs: level-of-detail aggregation, count or extent, object ids, or full features. Errors are
     * logged and rethrown; autocommit is restored and the connection closed in finally.
     */
    @Override
    public JSONObject query(String tid, String featureServiceName, int layerId,
                            String userName, Boolean adminOrOwner, 
                            String objectIds, String where, String sqlFormat, 
                            String time, String geometry, String geometryType, String inSR,
                            String spatialRel, String outFields, Boolean returnGeometry,
                            String maxAllowableOffset, String geometryPrecision, String outSR, String gdbVersion,
                            Boolean returnDistinctValues, Boolean returnIdsOnly, Boolean returnCountOnly,
                            String orderByFields, String groupByFieldsForStatistics, String outStatistics,
                            Boolean returnZ, Boolean returnM, String resultOffset,
                            String resultRecordCount, Boolean returnExtentOnly, String distance, String units,
                            String inputGeohash, Integer lod, String lodType, Boolean returnClusters, String clusterParameters,
                            String resultType, String format) throws Exception {
        // Start time for the elapsed time reported in the final log line.
        long start = System.currentTimeMillis();
        Connection conn = null;
        // The finally block reads this only once conn is non-null, and by then it has been
        // overwritten with the connection's actual setting.
        boolean autoCommit = true;
        try {
            // Get service file
            JSONObject service = initializerWrapper.getService(tid, featureServiceName);
            // The wrapper returns the service parsed in the constructor for any tid and name, so
            // this check only guards against a null definition.
            if (service == null) {
                throw new UnsupportedUriException();
            }

            // Normalize parameters
            userName = WebUtil.isBlank(userName) ? "Esri_Anonymous" : userName;
            // Blank strings are treated the same as absent parameters. Booleans default to false
            // except returnGeometry, which defaults to true, and geometryType, spatialRel, lodType
            // and resultType get named defaults. A missing userName becomes a fixed anonymous
            // name, which matters later only when ownership filtering applies.
            adminOrOwner = adminOrOwner == null ? false : adminOrOwner;
            objectIds = WebUtil.isBlank(objectIds) ? null : objectIds;
            where = WebUtil.isBlank(where) ? null : where;
            // An sqlFormat of "none" counts as absent. Example: "none" or "" becomes null and
            // "standard" stays; "native" is kept and then rejected below if a where clause is
            // given.
            sqlFormat = WebUtil.isBlank(sqlFormat) || "none".equalsIgnoreCase(sqlFormat) ? null : sqlFormat;
            time = WebUtil.isBlank(time) ? null : time;
            geometry = WebUtil.isBlank(geometry) ? null : geometry;
            // The default matches the fallback text parser below, where four comma-separated
            // numbers become an envelope.
            geometryType = WebUtil.isBlank(geometryType) ? "esriGeometryEnvelope" : geometryType;
            inSR = WebUtil.isBlank(inSR) ? null : inSR;
            spatialRel = WebUtil.isBlank(spatialRel) ? "esriSpatialRelIntersects" : spatialRel;
            outFields = WebUtil.isBlank(outFields) ? null : outFields;
            returnGeometry = returnGeometry == null ? true : returnGeometry;
            maxAllowableOffset = WebUtil.isBlank(maxAllowableOffset) ? null : maxAllowableOffset;
            geometryPrecision = WebUtil.isBlank(geometryPrecision) ? null : geometryPrecision;
            outSR = WebUtil.isBlank(outSR) ? null : outSR;
            gdbVersion = WebUtil.isBlank(gdbVersion) ? null : gdbVersion;
            returnDistinctValues = returnDistinctValues == null ? false : returnDistinctValues;
            returnIdsOnly = returnIdsOnly == null ? false : returnIdsOnly;
            returnCountOnly = returnCountOnly == null ? false : returnCountOnly;
            orderByFields = WebUtil.isBlank(orderByFields) ? null : orderByFields;
            groupByFieldsForStatistics = WebUtil.isBlank(groupByFieldsForStatistics) ? null : groupByFieldsForStatistics;
            outStatistics = WebUtil.isBlank(outStatistics) ? null : outStatistics;
            returnZ = returnZ == null ? false : returnZ;
            returnM = returnM == null ? false : returnM;
            resultOffset = WebUtil.isBlank(resultOffset) ? null : resultOffset;
            resultRecordCount = WebUtil.isBlank(resultRecordCount) ? null : resultRecordCount;
            returnExtentOnly = returnExtentOnly == null ? false : returnExtentOnly;
            distance = WebUtil.isBlank(distance) ? null : distance;
            units = WebUtil.isBlank(units) ? null : units;
            inputGeohash = WebUtil.isBlank(inputGeohash) ? null : inputGeohash;
            lod = lod == null ? null : lod;
            lodType = WebUtil.isBlank(lodType) ? "geohash" : lodType;
            returnClusters = returnClusters == null ? false : returnClusters;
            clusterParameters = WebUtil.isBlank(clusterParameters) ? null : clusterParameters;
            resultType = WebUtil.isBlank(resultType) ? "none" : resultType;

            // Options that are not passed in as parameters use fixed defaults
            Boolean returnExceededLimitFeatures = true;

            // Coordinates quantization parameters
            String quantizationParameters = null;

            // Returns a feature's centroid point
            Boolean returnCentroid = false;

            returnExceededLimitFeatures = returnExceededLimitFeatures == null ? true : returnExceededLimitFeatures;
            quantizationParameters = WebUtil.isBlank(quantizationParameters) ? null : quantizationParameters;
            returnCentroid = returnCentroid == null ? false : returnCentroid;

            // this parameter is optional and will default to JSON.
            format = WebUtil.isBlank(format) ? "json" : format;

            // Every later check reads this layer JSON, so the layerId must exist in the service
            // definition.
            JSONObject layer = Util.findLayer(service, layerId);
            if (layer == null) {
                throw new UnsupportedUriException();
            }
            // The layer name is passed on to the ids-only and full-feature executors.
            String layerName = Util.getLayerName(layer);

            JSONObject fieldInfos = null;
            // fieldInfos is keyed by field name. When statistics add derived output fields, it is
            // replaced by a deep copy so the layer's own map is not changed.
            fieldInfos = Util.getFieldInfos(layer);

            // If no filter is given then don't query the database
            // and return an empty result
            JSONObject queryResult = null;

            // A request with none of objectIds, where, time, geometry, outStatistics, inputGeohash
            // or lod returns an empty object without opening a connection. A distance alone does
            // not count as a filter, because it only buffers a geometry.
            if (objectIds == null && where == null && time == null && geometry == null && outStatistics == null &&
                    inputGeohash == null && lod == null) {
                queryResult = new JSONObject();
                return queryResult;
            }

            // Create a new Connection which will be closed when complete
            conn = initializerWrapper.getConnection(tid, service, layerId);

            // Remember autocommit so it can be restored, then disable it
            autoCommit = conn.getAutoCommit();
            // The original mode, saved on the line above, is put back in finally before close.
            conn.setAutoCommit(false);

            // Query required so throw exception if query is not present
            Set<String> layerCapabilities = Util.getLayerCapabilities(layer);
            // Admins and owners bypass the Query capability; every other caller needs it listed on
            // the layer.
            if (!adminOrOwner && !layerCapabilities.contains("Query")) {
                throw new JavaSDSException(SDSErrorCodes.CAPABILITY_NOT_SET.getCode(), MessageFormat.format(rb.getString("CAPABILITY_NOT_SET"), "Query"), null);
            }

            DatabaseMetaData dbmd = conn.getMetaData();
            String databaseProductName = dbmd.getDatabaseProductName();
            String databaseProductVersion = dbmd.getDatabaseProductVersion();

            // Detect dialect
            JSONObject geometryField = Util.getGeometryField(layer);
            // Besides the dialect, the provider supplies the supported spatial data types used
            // below to set isElasticsearchDialect.
            SpatialDialectProvider dialectProvider = initializerWrapper.getSpatialDialectProvider(databaseProductName, databaseProductVersion, geometryField);
            SpatialDialect dialect = dialectProvider.getDialect();

            // Without a dialect no SQL can be generated, so the table column is reported as
            // unsupported.
            if (dialect == null) {
                throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN.getCode(), rb.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"), null);
            }

            // Validate the where clause
            if (where != null) {
                // Only the standard SQL format is accepted for a where clause. Any other non-null
                // sqlFormat fails with OPTION_NOT_ENABLED, naming useStandardizedQueries.
                if ((sqlFormat != null) && (!sqlFormat.equalsIgnoreCase("standard"))) {
                    throw new JavaSDSException(SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
                            MessageFormat.format(rb.getString("OPTION_NOT_ENABLED"), "useStandardizedQueries", "sqlFormat == \"native\""), null);
                } else {
                    // The clause is first checked by the dialect and then replaced by the
                    // dialect's validated form. All later code uses the returned string, not the
                    // caller's text.
                    if (!dialect.isSqlWhereClauseValid(conn, where)) {
                        throw new JavaSDSException(SDSErrorCodes.WHERE_INVALID.getCode(), rb.getString("WHERE_INVALID"), null);
                    }

                    where = dialect.validateSqlWhereClause(conn, where);
                }
            }

            // Each of these names can be null when the layer lacks that column; the checks below
            // turn a null into the matching error for the requested feature.
            String objectIdFieldName = Util.getObjectIdFieldName(layer);
            String globalIdFieldName = Util.getGlobalIdFieldName(layer);
            String geometryFieldName = Util.getGeometryFieldName(layer);

            // An ids-only request needs an object id column to return.
            if (returnIdsOnly && objectIdFieldName == null) {
                throw new JavaSDSException(SDSErrorCodes.TABLE_HAS_NO_OBJECTID.getCode(), rb.getString("TABLE_HAS_NO_OBJECTID"), null);
            }

            // Any spatial filter or spatial output needs a geometry column: an explicit geometry,
            // an extent-only result, a buffer distance, a geohash cell or a level-of-detail
            // aggregation.
            if ((geometry != null || returnExtentOnly || distance != null ||
                    inputGeohash != null || lod != null) && geometryFieldName == null) {
                throw new JavaSDSException(SDSErrorCodes.SPATIAL_QUERY_NO_GEOM_FIELD.getCode(), rb.getString("SPATIAL_QUERY_NO_GEOM_FIELD"), null);
            }

            // Statistics cannot be limited by a list of object ids.
            if (outStatistics != null && objectIds != null) {
                throw new JavaSDSException(SDSErrorCodes.INCOMPATIBLE_QUERY_PARAMETERS.getCode(),
                        MessageFormat.format(rb.getString("INCOMPATIBLE_QUERY_PARAMETERS"), "outStatistics", "objectIds"), null);
            }

            // Statistics queries without any other filter select all rows
            if (objectIds == null && where == null && time == null && geometry == null && outStatistics != null && inputGeohash == null) {
                where = "TRUE";
            }

            // Statistics, distinct values, order by, lod and centroids each need a matching
            // capability on the layer. These checks run before any geometry work, so a disallowed
            // request fails early.
            if ((outStatistics != null) && !Util.supportsStatistics(layer)) {
                throw new JavaSDSException(SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
                        MessageFormat.format(rb.getString("OPTION_NOT_ENABLED"), "outStatistics", "supportsStatistics"), null);
            }

            // groupByFieldsForStatistics is accepted only together with outStatistics.
            if (outStatistics == null && groupByFieldsForStatistics != null) {
                throw new JavaSDSException(SDSErrorCodes.GBF_FOR_STATISTICS_ISSUE.getCode(), rb.getString("GBF_FOR_STATISTICS_ISSUE"), null);
            }

            if (returnDistinctValues && !Util.supportsAdvancedQueries(layer)) {
                throw new JavaSDSException(SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
                        MessageFormat.format(rb.getString("OPTION_NOT_ENABLED"), "returnDistinctValues", "supportsAdvancedQueries"), null);
            }

            // Distinct values require an explicit outFields list, so the display-field default
            // used for plain queries is never reached with distinct values.
            if (returnDistinctValues && outFields == null) {
                throw new JavaSDSException(SDSErrorCodes.INCOMPATIBLE_QUERY_PARAMETERS.getCode(),
                        MessageFormat.format(rb.getString("INCOMPATIBLE_QUERY_PARAMETERS"), "returnDistinctValues == true", "outFields == null"), null);
            }

            if (orderByFields != null && !Util.supportsAdvancedQueries(layer)) {
                throw new JavaSDSException(SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
                        MessageFormat.format(rb.getString("OPTION_NOT_ENABLED"), "orderByFields", "supportsAdvancedQueries"), null);
            }

            // Capability keys that are missing read as false through optBoolean, except
            // supportsPaginationOnAggregatedQueries, which defaults to true in the checks below.
            JSONObject advancedQueryCapabilities = Util.getAdvancedQueryCapabilities(layer);

            if (lod != null && !advancedQueryCapabilities.optBoolean("supportsLod")) {
                throw new JavaSDSException(SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
                        MessageFormat.format(rb.getString("OPTION_NOT_ENABLED"), "lod", "supportsLod"), null);
            }

            if (returnCentroid && !advancedQueryCapabilities.optBoolean("supportReturningGeometryCentroid")) {
                throw new JavaSDSException(SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
                        MessageFormat.format(rb.getString("OPTION_NOT_ENABLED"), "returnCentroid", "supportReturningGeometryCentroid"), null);
            }

            // The flag is true when the provider lists geopoint or geoshape among its spatial data
            // types. When it is set, the three pagination checks below refuse paging on aggregated
            // results, whatever the layer declares.
            boolean isElasticsearchDialect = dialectProvider.getSupportedSpatialDataTypes().contains("geopoint")
                    || dialectProvider.getSupportedSpatialDataTypes().contains("geoshape");

            // Paging means either resultOffset or resultRecordCount. It is refused on distinct
            // values when the layer disables it or the flag above is set. Example:
            // returnDistinctValues true with resultRecordCount "10", on a layer whose advanced
            // capabilities omit the key, passes because the key defaults to true.
            if ((resultOffset != null || resultRecordCount != null) && returnDistinctValues &&
                    (!advancedQueryCapabilities.optBoolean("supportsPaginationOnAggregatedQueries", true) || isElasticsearchDialect)) {
                throw new JavaSDSException(SDSErrorCodes.PAGINATION_NOT_ALLOWED.getCode(),
                        MessageFormat.format(rb.getString("PAGINATION_NOT_ALLOWED"), "returnDistinctValues"), null);
            }

            // Grouped statistics follow the same paging rule. Statistics without group-by fields
            // are not checked here.
            if ((resultOffset != null || resultRecordCount != null) && outStatistics != null && groupByFieldsForStatistics != null &&
                    (!advancedQueryCapabilities.optBoolean("supportsPaginationOnAggregatedQueries", true) || isElasticsearchDialect)) {
                throw new JavaSDSException(SDSErrorCodes.PAGINATION_NOT_ALLOWED.getCode(),
                        MessageFormat.format(rb.getString("PAGINATION_NOT_ALLOWED"), "groupByFieldsForStatistics"), null);
            }

            // Level-of-detail aggregation follows the same paging rule.
            if ((resultOffset != null || resultRecordCount != null) && lod != null &&
                    (!advancedQueryCapabilities.optBoolean("supportsPaginationOnAggregatedQueries", true) || isElasticsearchDialect)) {
                throw new JavaSDSException(SDSErrorCodes.PAGINATION_NOT_ALLOWED.getCode(),
                        MessageFormat.format(rb.getString("PAGINATION_NOT_ALLOWED"), "lod"), null);
            }

            // Order by with statistics is allowed only when group-by fields are also given.
            if (orderByFields != null && groupByFieldsForStatistics == null && outStatistics != null) {
                throw new JavaSDSException(SDSErrorCodes.INCOMPATIBLE_QUERY_PARAMETERS.getCode(),
                        MessageFormat.format(rb.getString("INCOMPATIBLE_QUERY_PARAMETERS"), "orderByFields", "outStatistics"), null);
            }

            // Validate spatial relationship
            if (!spatialRel.equalsIgnoreCase("esriSpatialRelIntersects") && !spatialRel.equalsIgnoreCase("esriSpatialRelEnvelopeIntersects") &&
                    !spatialRel.equalsIgnoreCase("esriSpatialRelIndexIntersects") && !spatialRel.equalsIgnoreCase("esriSpatialRelContains") &&
                    !spatialRel.equalsIgnoreCase("esriSpatialRelCrosses") && !spatialRel.equalsIgnoreCase("esriSpatialRelOverlaps") &&
                    !spatialRel.equalsIgnoreCase("esriSpatialRelTouches") && !spatialRel.equalsIgnoreCase("esriSpatialRelWithin")) {
                // Eight relationships are accepted, compared without regard to case. The value
                // keeps the caller's casing when it is passed to the dialect.
                throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_SPATIAL_REL.getCode(),
                        MessageFormat.format(rb.getString("UNSUPPORTED_SPATIAL_REL"), spatialRel), null);
            }

            // Get the table's spatial reference for geometry processing
            Map<String, Object> tableSrids = null;
            // tableSpRef is the target of any projection, outSpRef the reference of the returned
            // geometries, and inSpRef the reference of the caller's filter geometry.
            SpatialReference inSpRef = null, tableSpRef = null, outSpRef = null;

            // A WKT entry takes priority over a WKID. If neither is present, tableSpRef stays null
            // and the filter geometry is never projected to the table later.
            tableSrids = Util.getTableSrids(layer);
            if (tableSrids.containsKey("wkt") && tableSrids.get("wkt") != null) {
                tableSpRef = SpatialDialect.getSpatialReference((String) tableSrids.get("wkt"));
            } else if (tableSrids.containsKey("wkid") && tableSrids.get("wkid") != null) {
                tableSpRef = SpatialDialect.getSpatialReference(((Integer) tableSrids.get("wkid")).intValue());
            }

            // Get the output spatial system if specified or use the layer
            // spatial reference
            if (outSR == null) {
                // Without outSR, GeoJSON output uses WGS84 and every other format uses the layer's
                // spatial reference.
                if (format.equalsIgnoreCase("geojson")) {
                    // Output spatial system must be WGS84
                    outSpRef = SpatialDialect.getSpatialReference(4326);
                } else {
                    outSpRef = Util.getLayerSpatialReference(theLogger, layer);
                }
            } else {
                // Handle determining the output spatial reference
                try {
                    // WKID output
                    int outsr = Integer.parseInt(outSR);
                    // outSR may be a WKID or a JSON spatial reference object, and Integer.parseInt
                    // decides which. Example: "4326" is taken as a WKID; "{\"wkid\":4326}" fails
                    // parseInt and is read as JSON. Text that is neither makes the JSONObject
                    // constructor throw.
                    outSpRef = SpatialDialect.getSpatialReference(outsr);
                } catch (NumberFormatException ex) {
                    // WKT output
                    JSONObject outSRJSON = new JSONObject(outSR);

                    outSpRef = Util.getSpatialReference(theLogger, outSRJSON);
                }
            }

            JSONObject geometryJSON = null;
            // There are three sources of a filter geometry. With none, spatialRel is cleared so no
            // spatial predicate is built. A geohash cell is decoded to its WGS84 bounding box,
            // which fits the default envelope geometryType. Otherwise the geometry parameter is
            // parsed.
            if (geometry == null) {
                if (inputGeohash == null) {
                    // null the spatial relationship otherwise error thrown
                    spatialRel = null;
                } else {
                    // Use the geohash cell as the query envelope in WGS84
                    Envelope2D env = GeoHashUtils.decodeEnvelope2D(inputGeohash);
                    geometryJSON = new JSONObject();
                    geometryJSON.put("xmin", env.xmin);
                    geometryJSON.put("ymin", env.ymin);
                    geometryJSON.put("xmax", env.xmax);
                    geometryJSON.put("ymax", env.ymax);
                    // Setting inSpRef here means inSR is never consulted for a geohash cell.
                    inSpRef = SpatialDialect.getSpatialReference(4326);
                }
            } else {
                // geometry is tried as JSON first. Any JSONException falls back to comma-separated
                // coordinates in the catch block.
                try {
                    // Check if JSON is parsable
                    geometryJSON = new JSONObject(geometry);

                    // Handle determining the input geometry spatial reference
                    // if any
                    if (geometryJSON.has("spatialReference") && !geometryJSON.get("spatialReference").equals(JSONObject.NULL)) {
                        JSONObject geomSpRef = geometryJSON.getJSONObject("spatialReference");

                        // The reference embedded in the geometry takes priority over inSR. It is
                        // removed from the JSON before the geometry is imported.
                        inSpRef = Util.getSpatialReference(theLogger, geomSpRef);
                        geometryJSON.remove("spatialReference");
                    }
                } catch (JSONException ex) {
                    // Fallback text format. Example: "10,20" becomes point {x:10, y:20}, and
                    // "0,0,10,5" becomes an envelope with xmin 0, ymin 0, xmax 10, ymax 5. Any
                    // other number of parts is INVALID_GEOM, and a part that is not a number makes
                    // Double.valueOf throw NumberFormatException.
                    geometryJSON = new JSONObject();
                    String coords[] = geometry.split(",");
                    if (coords.length == 2) {
                        geometryJSON.put("x", Double.valueOf(coords[0]));
                        geometryJSON.put("y", Double.valueOf(coords[1]));
                    } else if (coords.length == 4) {
                        Double[] coordsDouble = new Double[4];
                        coordsDouble[0] = Double.valueOf(coords[0]);
                        coordsDouble[1] = Double.valueOf(coords[1]);
                        coordsDouble[2] = Double.valueOf(coords[2]);
                        coordsDouble[3] = Double.valueOf(coords[3]);
                        geometryJSON.put("xmin", coordsDouble[0]);
                        geometryJSON.put("ymin", coordsDouble[1]);
                        geometryJSON.put("xmax", coordsDouble[2]);
                        geometryJSON.put("ymax", coordsDouble[3]);
                    } else {
                        throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
                    }
                }
            }

            // geomBorg becomes the final filter geometry: imported, simplified, optionally
            // buffered, then projected to the table reference. The buffer comes before projection
            // because it is built in the input reference.
            Geometry geomBorg = null;
            if (geometryJSON != null) {
                // An input reference already taken from the geometry or the geohash cell is kept.
                // Otherwise inSR is used, parsed as WKID or JSON as for outSR, and failing that
                // the layer's reference.
                if (inSpRef == null) {
                    // Determine the input spatial reference if specified or use
                    // the layer spatial reference
                    if (inSR == null) {
                        inSpRef = Util.getLayerSpatialReference(theLogger, layer);
                    } else {
                        // Handle determining the input spatial reference
                        try {
                            // WKID input
                            int insr = Integer.parseInt(inSR);
                            inSpRef = SpatialDialect.getSpatialReference(insr);
                        } catch (NumberFormatException ex) {
                            // WKT input
                            JSONObject inSRJSON = new JSONObject(inSR);

                            inSpRef = Util.getSpatialReference(theLogger, inSRJSON);
                        }
                    }
                }

                // Convert the input JSON geometry for processing
                // with Borg
                geomBorg = Util.toBorgGeometry(geometryJSON);
                // Util.toBorgGeometry, not the static method of this class, does the conversion
                // here. A null result is reported as INVALID_GEOM.
                if (geomBorg == null) {
                    throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
                }

                // Envelopes and points are used as they are. Other shapes are simplified in their
                // input reference, and the true flag forces simplification even when the geometry
                // is flagged as already simple.
                if (!geometryType.equalsIgnoreCase("esriGeometryEnvelope") && !geometryType.equalsIgnoreCase("esriGeometryPoint")) {
                    geomBorg = operatorSimplify.execute(geomBorg, inSpRef, true, null);
                }

                // Handle the distance spatial relationship which provides the
                // distance for creating a buffer geometry to intersect against
                if (distance != null) {
                    // The buffer is built in the input reference, which is the reference of the
                    // geometry's coordinates.
                    SpatialReference bufferSpRef = null;
                    if (outSR != null) {
                        try {
                            // WKID output
                            int outsr = Integer.parseInt(outSR);
                            outSpRef = SpatialDialect.getSpatialReference(outsr);
                        } catch (NumberFormatException ex) {
                            // WKT output
                            JSONObject outSRJSON = new JSONObject(outSR);

                            outSpRef = Util.getSpatialReference(theLogger, outSRJSON);
                        }

                        bufferSpRef = inSpRef;
                    } else {
                        bufferSpRef = inSpRef;
                    }

                    // Convert the distance to meters if other units were provided
                    double bufferDistance = Double.parseDouble(distance);
                    // The distance is parsed as a double and converted only when units differ from
                    // the meter unit's name. The comparison is case-sensitive. Example: distance
                    // "500" with units equal to that name buffers by 500 without conversion.
                    if (units != null && !units.equals(Units.esriSRUnit_Meter.getName())) {
                        bufferDistance = Units.ToMeters(bufferDistance, Units.fromString(units));
                    }

                    // The geodesic buffer replaces the filter geometry with a polygon around it,
                    // in bufferSpRef, at bufferDistance meters. The type is reset on the next line
                    // so later simplification and dialect code treat it as a polygon.
                    geomBorg = OperatorGeodesicBuffer.local().execute(geomBorg, bufferSpRef, 4, bufferDistance, Double.NaN, false, null);

                    // Reset geometry type as a buffer always produces a polygon
                    geometryType = "esriGeometryPolygon";
                }

                // Projection happens only when both references are known and differ. If either is
                // null, the geometry is sent in its input coordinates.
                if (inSpRef != null && tableSpRef != null && !inSpRef.equals(tableSpRef)) {
                    // If input spatial reference does not match table geometry
                    // then project input geometry to use table spatial
                    // reference
                    ProjectionTransformation transform = SpatialDialect.getProjectionTransformation(inSpRef, tableSpRef);
                    geomBorg = operatorProject.execute(geomBorg, transform, null);

                    // The envelope is computed only when INFO logging is enabled, so the extra
                    // work is skipped otherwise.
                    if (theLogger.isLoggable(Level.INFO)) {
                        Envelope env = new Envelope();
                        geomBorg.queryEnvelope(env);

                        theLogger.info("xmin =" + env.getXMin() + ", ymin = " + env.getYMin() + ", xmax =" + env.getXMax() + ", ymax = " + env.getYMax());
                    }
                }
            }

            // Force geometry and centroid hints to false if table has no
            // geometry
            if (geometryFieldName == null) {
                // A table without a geometry column cannot return shapes or centroids, whatever
                // the request asked.
                returnGeometry = false;
                returnCentroid = false;
            }

            // An empty geometry is treated as no spatial filter, and spatialRel is cleared with it
            // so the dialect receives neither.
            if (geomBorg == null || geomBorg.isEmpty()) {
                geomBorg = null;

                // null the spatial relationship otherwise error thrown
                spatialRel = null;
            }

            // Ids are only screened here, not parsed, and empty entries between commas are
            // skipped. Example: "1, 2,,3" checks "1", "2" and "3". The check runs only when the
            // service's XSS prevention info has xssPreventionEnabled true; if that key is missing,
            // getBoolean throws.
            if (objectIds != null) {
                // Do basic validation on objectIds
                String[] idStrs = objectIds.split(",");
                for (int i = 0; i < idStrs.length; i++) {
                    String idStr = idStrs[i].trim();
                    if (!idStr.isEmpty()) {
                        JSONObject xssPreventionInfo = Util.getXssPreventionInfo(service);
                        if (xssPreventionInfo != null && xssPreventionInfo.getBoolean("xssPreventionEnabled")) {
                            XSSPrevention xssPrevention = new XSSPrevention();
                            if (!xssPrevention.validate(idStr)) {
                                throw new JavaSDSException(SDSErrorCodes.OBJECTID_INVALID.getCode(), MessageFormat.format(rb.getString("OBJECTID_INVALID"), xssPrevention.encode(idStr, false)), null);
                            }
                        }
                    }
                }
            }

            // Validate the orderByField fields and normalize them
            JSONObject orderByFieldsJSON = new JSONObject();
            // Order by is rebuilt as canonical "field ORDER" pairs. It is also recorded in
            // orderByFieldsJSON for the group-by step later, and count-only requests drop it.
            // Example: " name desc, pop" yields "name DESC,pop ASC" and {name:DESC, pop:ASC}.
            if ((orderByFields != null) && Util.supportsAdvancedQueries(layer) && !returnCountOnly) {
                String[] orderByParts = orderByFields.split(",");
                StringBuffer orderByBuffer = new StringBuffer();

                for (int i = 0; i < orderByParts.length; i++) {
                    orderByParts[i] = orderByParts[i].trim();
                    if (!orderByParts[i].isEmpty()) {
                        // Splitting on single spaces makes the second token the order; any tokens
                        // after it are ignored.
                        String[] fldNameAndOrder = orderByParts[i].split(" ");
                        String fldName = fldNameAndOrder[0];

                        // Verify the field exists and is displayed
                        if (!fieldInfos.has(fldName) || !fieldInfos.getJSONObject(fldName).optBoolean("visible", true)) {
                            XSSPrevention xssPrevention = new XSSPrevention();
                            throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                    MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"), xssPrevention.encode(fldName, false), layerId, featureServiceName), null);
                        }

                        // Determine the order
                        orderByBuffer.append(fldName);
                        orderByBuffer.append(" ");
                        String order = null;
                        // A missing or blank order token defaults to ASC, and an order given in
                        // lowercase is stored in uppercase.
                        if (fldNameAndOrder.length != 1 && !fldNameAndOrder[1].trim().isEmpty()) {
                            // Validate order
                            if (!fldNameAndOrder[1].equalsIgnoreCase("ASC") && !fldNameAndOrder[1].equalsIgnoreCase("DESC")) {
                                XSSPrevention xssPrevention = new XSSPrevention();
                                throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_ORDER.getCode(),
                                        MessageFormat.format(rb.getString("UNSUPPORTED_ORDER"), xssPrevention.encode(fldNameAndOrder[1], false)), null);
                            }

                            order = fldNameAndOrder[1].toUpperCase();
                        } else {
                            order = "ASC";
                        }

                        // Save order by field and order
                        orderByBuffer.append(order);
                        orderByBuffer.append(",");

                        orderByFieldsJSON.put(fldName, order);
                    }
                }

                // Removes the trailing comma left by the loop, so the last pair has none.
                if (orderByBuffer.length() != 0 && orderByBuffer.charAt(orderByBuffer.length() - 1) == ',') {
                    orderByBuffer.deleteCharAt(orderByBuffer.length() - 1);
                }

                orderByFields = orderByBuffer.toString();
            } else {
                orderByFields = null;
            }

            String timeExpression = null;
            // A time filter is built only when the layer has time info; otherwise the time
            // parameter has no effect on the query.
            JSONObject timeInfo = Util.getTimeInfo(layer);
            if (time != null && timeInfo != null) {
                timeExpression = dialect.generateTimeExpression(time, timeInfo);
            }

            // Get table name and query definition if any
            String tableName = Util.getTableName(layer);
            String queryDefinition = Util.getQueryDefinition(layer);

            // Determine if output fields need to encoded for Cross-Site Scripting (XSS) prevention
            JSONObject xssPreventionInfo = Util.getXssPreventionInfo(service);
            boolean encodeQueryResults = false;
            Set<String> layerTrustedFields = new HashSet<>();

            // Output encoding is switched on only for the inputOutput rule, and the layer's
            // trusted fields are passed to the executor along with the flag. A service XSS block
            // that lacks xssPreventionRule makes getString throw.
            if (xssPreventionInfo != null && xssPreventionInfo.getString("xssPreventionRule").equals("inputOutput")) {
                encodeQueryResults = true;
                layerTrustedFields = Util.getLayerTrustedFields(layer);
            }

            // editFieldsInfo is non-null only when editor tracking is enabled on the service.
            JSONObject editFieldsInfo = Util.isEditorTrackingEnabled(service) ? Util.getEditFieldsInfo(layer) : null;

            String creatorFieldName = null;
            // Ownership filtering applies only to a caller who is neither admin nor owner, when
            // editor tracking is on and others may not query. Then userName and the creator field
            // restrict rows to the caller's own. In every other case both are null, so no owner
            // filter is built.
            if (adminOrOwner || editFieldsInfo == null || Util.allowOthersToQuery(service)) {
                userName = null;
                creatorFieldName = null;
            } else {
                // Only get features of user
                creatorFieldName = editFieldsInfo.getString("creatorField");
            }

            // Level-of-detail aggregation keeps only the lodInfos of the requested lodType that
            // support dynamic aggregation. If none match, the request fails before any SQL runs.
            if (lod != null) {
                JSONArray lodInfosOfType = null;
                JSONArray lodInfos = Util.getLODInfos(layer);
                // Get all the lodInfos of the specified type
                for (int i = 0; i < lodInfos.length(); i++) {
                    JSONObject lodInfo = lodInfos.getJSONObject(i);
                    if (lodType.equalsIgnoreCase(lodInfo.getString("lodType")) &&
                            lodInfo.getBoolean("supportsDynamicAggregations")) {
                        if (lodInfosOfType == null) {
                            lodInfosOfType = new JSONArray();
                            lodInfosOfType.put(lodInfo);
                        } else {
                            lodInfosOfType.put(lodInfo);
                        }
                    }
                }

                if (lodInfosOfType == null) {
                    throw new JavaSDSException(SDSErrorCodes.LOD_QUERY_NOT_SUPPORTED.getCode(),
                            MessageFormat.format(rb.getString("LOD_QUERY_NOT_SUPPORTED"), lodType), null);
                }

                // Pagination
                int resOffset = resultOffset == null ? 0 : Integer.parseInt(resultOffset);
                // The page size is capped at the layer's maximum. Example: with a maximum of 2000,
                // resultRecordCount "5000" gives 2000, none gives 2000 and "100" gives 100. An
                // offset or count that is not a number throws NumberFormatException.
                int maxRecordCount = Util.getMaxRecordCount(dialect, null, service, layerId);
                int resRecordCount = resultRecordCount == null ? maxRecordCount : Integer.parseInt(resultRecordCount);
                resRecordCount = resRecordCount > maxRecordCount ? maxRecordCount : resRecordCount;

                // The aggregated output always starts with Geohash, Count and the object id
                // column, followed by one name for each statistic.
                JSONArray outFieldsNames = new JSONArray();
                outFieldsNames.put("Geohash");
                outFieldsNames.put("Count");
                outFieldsNames.put(objectIdFieldName);

                // Prepare outStatistics
                JSONArray outStatisticsJSON = null;

                // Each statistic gets an output name and has its source field checked. Its type is
                // then mapped to the dialect's function, and a field info for the result column is
                // added to a copy of fieldInfos. The full-feature branch below repeats this logic.
                if ((outStatistics != null) && Util.supportsStatistics(layer)) {
                    // Deep copy of field infos so that field infos is not
                    // updated when adding outStatisticsFieldNames to it
                    fieldInfos = new JSONObject(fieldInfos.toString());
                    // The array is parsed from the caller's text, so writing into these objects
                    // changes only this request's copy.
                    outStatisticsJSON = new JSONArray(outStatistics);
                    for (int i = 0; i < outStatisticsJSON.length(); i++) {
                        JSONObject outSt = outStatisticsJSON.getJSONObject(i);

                        // A supplied output name must pass Util.isValid; otherwise a name is
                        // generated from the position. Example: the third statistic without a name
                        // becomes outStatisticFieldName2.
                        String outStatisticFieldName = outSt.optString("outStatisticFieldName", null);
                        if (outStatisticFieldName != null) {
                            if (!Util.isValid(outStatisticFieldName)) {
                                XSSPrevention xssPrevention = new XSSPrevention();
                                throw new JavaSDSException(SDSErrorCodes.OUT_STATISTIC_FIELD_NAME_INVALID.getCode(),
                                        MessageFormat.format(rb.getString("OUT_STATISTIC_FIELD_NAME_INVALID"),
                                                xssPrevention.encode(outStatisticFieldName, false)), null);
                            }

                            outFieldsNames.put(outStatisticFieldName);
                        } else {
                            outStatisticFieldName = "outStatisticFieldName" + i;
                            outFieldsNames.put(outStatisticFieldName);
                            outSt.put("outStatisticFieldName", outStatisticFieldName);
                        }

                        String onStatisticFieldName = outSt.optString("onStatisticField", null);
                        if (onStatisticFieldName != null) {
                            // Verify the existence of onStatisticFieldName in fieldInfos and that it is visible
                            JSONObject onStatisticField = fieldInfos.optJSONObject(onStatisticFieldName);

                            if (onStatisticField == null || !onStatisticField.optBoolean("visible", true)) {
                                XSSPrevention xssPrevention = new XSSPrevention();
                                throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                        MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
                                                xssPrevention.encode(onStatisticFieldName, false), layerId, featureServiceName), null);
                            }

                            // Replace statisticType with dialect specific function name
                            outSt.put("onStatisticField", onStatisticFieldName);
                            // The original statisticType is kept in a local because the
                            // dialect-specific name replaces it in the JSON, while the result-type
                            // lookup below needs the original.
                            String statisticType = outSt.getString("statisticType");
                            outSt.put("statisticType", dialect.getStatisticsFunctionName(statisticType.trim()));

                            JSONObject fieldInfo = new JSONObject();
                            fieldInfo.put("name", outStatisticFieldName);
                            fieldInfo.put("alias", outStatisticFieldName);

                            // The result column's type comes from the statistic and the source
                            // field's sqlTypeCode, so a source field that lacks sqlTypeCode makes
                            // getInt throw.
                            JSONObject types = dialect.getStatisticsFunctionType(statisticType,
                                    fieldInfos.getJSONObject(onStatisticFieldName).getInt("sqlTypeCode"));
                            fieldInfo.put("sqlTypeCode", types.getInt("sqlTypeCode"));
                            fieldInfo.put("type", types.getString("type"));

                            // Add the new outStatisticFieldName field to the
                            // field infos
                            fieldInfos.put(outStatisticFieldName, fieldInfo);
                        } else {
                            XSSPrevention xssPrevention = new XSSPrevention();
                            throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                    MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
                                            xssPrevention.encode(onStatisticFieldName, false), layerId, featureServiceName), null);
                        }
                    }
                }

                // clusterParameters is parsed as JSON at this call, so invalid text fails here.
                // The last argument carries the layer's geometry type only when geometry is both
                // available and requested.
                queryResult = dialect.executeLODQuery(conn, returnGeometry.booleanValue(), tableName, objectIdFieldName,
                        geometryFieldName, objectIds, queryDefinition, where, spatialRel, null, geomBorg, geometryType,
                        fieldInfos, outSpRef, tableSpRef, timeExpression, userName, creatorFieldName,
                        outStatisticsJSON, outFieldsNames, resOffset, resRecordCount, lod, lodType, lodInfosOfType,
                        returnClusters, clusterParameters == null ? null : new JSONObject(clusterParameters),
                        (geometryFieldName != null  && returnGeometry) ? Util.getGeometryType(layer) : null);
            } else if (returnCountOnly || returnExtentOnly) {
                // This branch handles count-only and extent-only requests. When count-only is
                // combined with distinct values, extent is turned off and the distinct columns are
                // resolved from outFields below; otherwise outFieldsNames stays null.
                JSONArray outFieldsNames = null;
                if (returnCountOnly && returnDistinctValues) {
                    returnExtentOnly = false;
                    outFieldsNames = new JSONArray();
                    if (outFields == null) {
                        String displayFieldName = Util.getDisplayFieldName(layer);
                        if (displayFieldName == null) {
                            if (!returnGeometry && !returnCentroid) {
                                throw new JavaSDSException(SDSErrorCodes.QUERY_MUST_HAVE_FIELDS.getCode(), rb.getString("QUERY_MUST_HAVE_FIELDS"), null);
                            }
                        } else {
                            outFieldsNames.put(displayFieldName);
                        }
                    } else if (outFields.equals("*")) {
                        outFieldsNames = Util.getFieldNames(layer, false);
                    } else {
                        String[] outFieldsArray = outFields.split(",");
                        for (String fieldName : outFieldsArray) {
                            String name = fieldName.trim();
                            // Verify the field exists
                            if (WebUtil.isBlank(name) || !fieldInfos.has(name)) {
                                XSSPrevention xssPrevention = new XSSPrevention();
                                throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                        MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"), xssPrevention.encode(name, false), layerId, featureServiceName), null);
                            }

                            outFieldsNames.put(name);
                        }
                    }
                }

                // If count and extent were both requested without distinct values, both flags
                // reach the dialect as true.
                queryResult = dialect.executeCountOrExtentOnlyWKBQuery(conn, userName, creatorFieldName,
                        returnCountOnly.booleanValue(), returnExtentOnly.booleanValue(), returnDistinctValues.booleanValue(),
                        objectIdFieldName, outFieldsNames, geometryFieldName, tableSrids, tableName, objectIds, queryDefinition,
                        where, spatialRel, null, geomBorg, geometryType, tableSpRef, outSpRef, timeExpression);
            } else {
                if (returnIdsOnly) {
                    // The object id column's sqlTypeCode is passed to the dialect.
                    // geometryPrecision, when given, must parse as an integer or
                    // NumberFormatException is thrown.
                    queryResult = dialect.executeIDsOnlyWKBQuery(conn, userName, creatorFieldName, objectIdFieldName, geometryFieldName, tableSrids, tableName, objectIds, queryDefinition, where,
                            spatialRel, null, geomBorg, geometryType,
                            fieldInfos.getJSONObject(objectIdFieldName).getInt("sqlTypeCode"),
                            tableSpRef, outSpRef, returnDistinctValues, orderByFields,
                            geometryPrecision == null ? null : Integer.parseInt(geometryPrecision), timeExpression,
                            featureServiceName, layerId, layerName);
                } else {
                    // Full feature query. It works out precision, output columns, pagination and
                    // ordering, then makes one executeWKBQuery call.
                    JSONObject quantizationParams = null;
                    Integer precision = null;

                    // Quantization parameters
                    JSONObject quantizationParametersJSON = null;
                    if (layer.optBoolean("supportsCoordinatesQuantization", false)) {
                        if (quantizationParameters != null) {
                            quantizationParametersJSON = new JSONObject(quantizationParameters);

                            String quantizationMode = quantizationParametersJSON.optString("mode", "view");

                            // Supporting only the "view" quantization mode
                            if (quantizationMode.equalsIgnoreCase("view")) {
                                // Get the quantization extent
                                JSONObject quantizationExtentJSON = null;
                                SpatialReference quantizationExtentSpRef = null;

                                String quantizationExtent = quantizationParametersJSON.optString("extent", null);
                                if (quantizationExtent == null) {
                                    quantizationExtentJSON = layer.getJSONObject("extent");
                                } else {
                                    // Convert from String to JSONObject
                                    try {
                                        // Check if JSON is parsable
                                        quantizationExtentJSON = new JSONObject(quantizationExtent);

                                        // Handle determining the input geometry spatial reference
                                        // if any
                                        if (quantizationExtentJSON.has("spatialReference") && !quantizationExtentJSON.get("spatialReference").equals(JSONObject.NULL)) {
                                            JSONObject geomSpRef = quantizationExtentJSON.getJSONObject("spatialReference");

                                            quantizationExtentSpRef = Util.getSpatialReference(theLogger, geomSpRef);
                                            quantizationExtentJSON.remove("spatialReference");
                                        } else {
                                            quantizationExtentSpRef = Util.getLayerSpatialReference(theLogger, layer);
                                        }
                                    } catch (JSONException ex) {
                                        quantizationExtentJSON = new JSONObject();
                                        String coords[] = quantizationExtent.split(",");
                                        if (coords.length != 4) {
                                            throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
                                        }

                                        Double[] coordsDouble = new Double[4];
                                        coordsDouble[0] = Double.valueOf(coords[0]);
                                        coordsDouble[1] = Double.valueOf(coords[1]);
                                        coordsDouble[2] = Double.valueOf(coords[2]);
                                        coordsDouble[3] = Double.valueOf(coords[3]);
                                        quantizationExtentJSON.put("xmin", coordsDouble[0]);
                                        quantizationExtentJSON.put("ymin", coordsDouble[1]);
                                        quantizationExtentJSON.put("xmax", coordsDouble[2]);
                                        quantizationExtentJSON.put("ymax", coordsDouble[3]);

                                        quantizationExtentSpRef = Util.getLayerSpatialReference(theLogger, layer);
                                    }
                                }

                                Envelope quantizationEnvelop = (Envelope) Util.toBorgGeometry(quantizationExtentJSON);
                                if (quantizationExtentSpRef != null && outSpRef != null && !quantizationExtentSpRef.equals(outSpRef)) {
                                    // Project the quantization extent to the output
                                    // spatial reference
                                    ProjectionTransformation transform = SpatialDialect.getProjectionTransformation(quantizationExtentSpRef, outSpRef);
                                    quantizationEnvelop = (Envelope) operatorProject.execute(quantizationEnvelop, transform, null);

                                    if (theLogger.isLoggable(Level.INFO)) {
                                        theLogger.info("quantization extent xmin =" + quantizationEnvelop.getXMin() + ", ymin = " + quantizationEnvelop.getYMin() + ", xmax ="
                                                + quantizationEnvelop.getXMax() + ", ymax = " + quantizationEnvelop.getYMax());
                                    }
                                }

                                String quantizationOriginPosition = quantizationParametersJSON.optString("originPosition", "upperLeft");

                                double quantizationTolerance = quantizationParametersJSON.getDouble("tolerance");

                                quantizationParams = new JSONObject();
                                quantizationParams.put("quantizationOriginPosition", quantizationOriginPosition);
                                quantizationParams.put("quantizationEnvelop", quantizationEnvelop);
                                quantizationParams.put("isGCS", outSpRef.isGCS());
                                quantizationParams.put("quantizationTolerance", quantizationTolerance);
                                quantizationParams.put("quantizationMode", quantizationMode);
                            }
                        }
                    }

                    // Get the precision for the geometry
                    if (geometryPrecision == null) {
                        // geometryPrecision, when given, takes priority. Otherwise a precision is
                        // derived from maxAllowableOffset through
                        // getPrecisionFromMaxAllowableOffset, and with neither the precision stays
                        // null.
                        if (maxAllowableOffset == null) {
                            precision = null;
                        } else {
                            double maxOffset = Double.valueOf(maxAllowableOffset);
                            // A negative offset clears maxAllowableOffset, so no generalization
                            // value reaches the query.
                            if (maxOffset < 0) {
                                // A negative maxAllowableOffset selects the full
                                // resolution of the geometry
                                maxAllowableOffset = null;
                            }

                            // Derive the precision from maxAllowableOffset
                            precision = getPrecisionFromMaxAllowableOffset(maxOffset);
                        }
                    } else {
                        precision = Integer.parseInt(geometryPrecision);
                    }

                    JSONArray outFieldsNames = new JSONArray();
                    JSONArray outStatisticsJSON = null;
                    JSONArray groupByFieldsForStatisticsJSON = null;
                    // Zero offset and zero count are what executeWKBQuery receives for statistics
                    // without group-by fields, because pagination is set up only for grouped
                    // statistics or plain features.
                    int resOffset = 0;
                    int resRecordCount = 0;

                    // Statistics replace the feature list. Output names come only from statistics
                    // and group-by fields, and geometry and distinct values are switched off after
                    // the loop.
                    if ((outStatistics != null) && Util.supportsStatistics(layer)) {
                        // Deep copy of field infos so that field infos is not
                        // updated when adding outStatisticsFieldNames to it
                        fieldInfos = new JSONObject(fieldInfos.toString());
                        outStatisticsJSON = new JSONArray(outStatistics);
                        for (int i = 0; i < outStatisticsJSON.length(); i++) {
                            JSONObject outSt = outStatisticsJSON.getJSONObject(i);

                            String outStatisticFieldName = outSt.optString("outStatisticFieldName", null);
                            if (outStatisticFieldName != null) {
                                if (!Util.isValid(outStatisticFieldName)) {
                                    XSSPrevention xssPrevention = new XSSPrevention();
                                    throw new JavaSDSException(SDSErrorCodes.OUT_STATISTIC_FIELD_NAME_INVALID.getCode(),
                                            MessageFormat.format(rb.getString("OUT_STATISTIC_FIELD_NAME_INVALID"),
                                                    xssPrevention.encode(outStatisticFieldName, false)), null);
                                }

                                outFieldsNames.put(outStatisticFieldName);
                            } else {
                                // Example: the first statistic without a name becomes
                                // outStatisticFieldName0, and that name is also written back into
                                // the statistic's JSON for the dialect.
                                outStatisticFieldName = "outStatisticFieldName" + i;
                                outFieldsNames.put(outStatisticFieldName);
                                outSt.put("outStatisticFieldName", outStatisticFieldName);
                            }

                            String onStatisticFieldName = outSt.optString("onStatisticField", null);
                            if (onStatisticFieldName != null) {
                                // Verify the existence of onStatisticFieldName
                                // in fieldInfos and that it is visible
                                JSONObject onStatisticField = fieldInfos.optJSONObject(onStatisticFieldName);

                                if (onStatisticField == null || !onStatisticField.optBoolean("visible", true)) {
                                    XSSPrevention xssPrevention = new XSSPrevention();
                                    throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                            MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
                                                    xssPrevention.encode(onStatisticFieldName, false), layerId, featureServiceName), null);
                                }

                                // Replace statisticType with dialect specific
                                // function name
                                outSt.put("onStatisticField", onStatisticFieldName);
                                String statisticType = outSt.getString("statisticType");
                                outSt.put("statisticType", dialect.getStatisticsFunctionName(statisticType.trim()));

                                JSONObject fieldInfo = new JSONObject();
                                fieldInfo.put("name", outStatisticFieldName);
                                fieldInfo.put("alias", outStatisticFieldName);

                                JSONObject types = dialect.getStatisticsFunctionType(statisticType,
                                        fieldInfos.getJSONObject(onStatisticFieldName)
                                                .getInt("sqlTypeCode"));
                                fieldInfo.put("sqlTypeCode", types.getInt("sqlTypeCode"));
                                fieldInfo.put("type", types.getString("type"));

                                // Add the new outStatisticFieldName field to the
                                // field infos
                                fieldInfos.put(outStatisticFieldName, fieldInfo);
                            } else {
                                XSSPrevention xssPrevention = new XSSPrevention();
                                throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                        MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
                                                xssPrevention.encode(onStatisticFieldName, false), layerId, featureServiceName), null);
                            }
                        }

                        // Should only collect group by fields and pagination if
                        // statistics type
                        if (groupByFieldsForStatistics != null) {
                            // Group-by fields are validated like outFields and appended to the
                            // output names. Example: groupBy "state" with an earlier order by of
                            // {state:DESC, pop:ASC} keeps only "state DESC"; order-by fields that
                            // are not group-by fields are dropped.
                            groupByFieldsForStatisticsJSON = new JSONArray();
                            StringBuffer orderByBuffer = new StringBuffer();
                            String[] gbffsArray = groupByFieldsForStatistics.split(",");

                            // Validate and save group by fields
                            for (String fieldName : gbffsArray) {
                                String name = fieldName.trim();
                                // Verify the field exists and is displayed
                                if (WebUtil.isBlank(name) || !fieldInfos.has(name) || !fieldInfos.getJSONObject(name).optBoolean("visible", true)) {
                                    XSSPrevention xssPrevention = new XSSPrevention();
                                    throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                            MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"),
                                                    xssPrevention.encode(name, false), layerId, featureServiceName), null);
                                }

                                groupByFieldsForStatisticsJSON.put(name);
                                outFieldsNames.put(name);

                                // If group by fields is included in order by
                                // fields then append order by
                                if (orderByFieldsJSON.has(name)) {
                                    orderByBuffer.append(name);
                                    orderByBuffer.append(" ");
                                    orderByBuffer.append(orderByFieldsJSON.getString(name));
                                    orderByBuffer.append(",");
                                }
                            }

                            // Update the order by fields to include group by
                            // fields if they were originally included in order
                            // by
                            if (orderByBuffer.length() == 0) {
                                // None of the group-by fields appeared in the order by, so
                                // ordering is dropped entirely.
                                orderByFields = null;
                            } else if (orderByBuffer.charAt(orderByBuffer.length() - 1) == ',') {
                                orderByBuffer.deleteCharAt(orderByBuffer.length() - 1);
                                orderByFields = orderByBuffer.toString();
                            }

                            // Setup pagination
                            resOffset = resultOffset == null ? 0 : Integer.parseInt(resultOffset);
                            // Grouped statistics use the max record count for a null result type,
                            // unlike the feature path below, which passes resultType.
                            int maxRecordCount = Util.getMaxRecordCount(dialect, null, service, layerId);
                            resRecordCount = resultRecordCount == null ? maxRecordCount : Integer.parseInt(resultRecordCount);
                            resRecordCount = resRecordCount > maxRecordCount ? maxRecordCount : resRecordCount;
                        }

                        // Statistics rows carry no geometry, and distinct handling is off for
                        // them.
                        returnGeometry = false;
                        returnDistinctValues = false;
                    } else {
                        // Validate output fields
                        if (outFields == null) {
                            // With no outFields, the layer's display field is the only column. A
                            // layer without a display field is accepted only if geometry or a
                            // centroid is returned, which leaves outFieldsNames empty.
                            String displayFieldName = Util.getDisplayFieldName(layer);
                            if (displayFieldName == null) {
                                if (!returnGeometry && !returnCentroid) {
                                    throw new JavaSDSException(SDSErrorCodes.QUERY_MUST_HAVE_FIELDS.getCode(), rb.getString("QUERY_MUST_HAVE_FIELDS"), null);
                                }
                            } else {
                                outFieldsNames.put(displayFieldName);
                            }
                        } else if (outFields.equals("*")) {
                            outFieldsNames = Util.getFieldNames(layer, false);
                        } else {
                            String[] outFieldsArray = outFields.split(",");
                            for (String fieldName : outFieldsArray) {
                                String name = fieldName.trim();
                                // Verify the field exists and is displayed
                                if (WebUtil.isBlank(name) || !fieldInfos.has(name) || !fieldInfos.getJSONObject(name).optBoolean("visible", true)) {
                                    XSSPrevention xssPrevention = new XSSPrevention();
                                    throw new JavaSDSException(SDSErrorCodes.NO_SUCH_FIELD_IN_SERVICE.getCode(),
                                            MessageFormat.format(rb.getString("NO_SUCH_FIELD_IN_SERVICE"), xssPrevention.encode(name, false), layerId, featureServiceName), null);
                                }

                                outFieldsNames.put(name);
                            }
                        }

                        // Set up pagination
                        resOffset = resultOffset == null ? 0 : Integer.parseInt(resultOffset);
                        // Feature pages use the max record count for this resultType, so a tile
                        // request can get a different cap than a standard one. Ordering below
                        // falls back to the object id column when paging without order by.
                        // Example: resultOffset "100" with no orderByFields orders by object id;
                        // with neither offset nor count the order stays as given.
                        int maxRecordCount = Util.getMaxRecordCount(dialect, resultType, service, layerId);
                        resRecordCount = resultRecordCount == null ? maxRecordCount : Integer.parseInt(resultRecordCount);
                        resRecordCount = resRecordCount > maxRecordCount ? maxRecordCount : resRecordCount;

                        // Determine if the order by fields should be updated
                        if (returnDistinctValues && orderByFields == null && outFieldsNames.length() != 0) {
                            // Distinct values without an explicit order are ordered by all output
                            // columns, in request order. Example: outFields "city, state" gives
                            // "city,state".
                            StringBuffer distinctOrderByBuffer = new StringBuffer();
                            for (int i = 0; i < outFieldsNames.length(); i++) {
                                distinctOrderByBuffer.append(outFieldsNames.getString(i));
                                distinctOrderByBuffer.append(",");
                            }

                            // The length check above guarantees at least one name, so there is
                            // always a trailing comma to delete.
                            distinctOrderByBuffer.deleteCharAt(distinctOrderByBuffer.length() - 1);
                            orderByFields = distinctOrderByBuffer.toString();
                        } else {
                            // Order by the object id when paginating without
                            // explicit order by fields
                            orderByFields = resultOffset == null && resultRecordCount == null || orderByFields != null ? orderByFields : Util.getObjectIdFieldName(layer);
                        }
                    }

                    // Centroids are only returned for polygon layers with a geometry field
                    returnCentroid = returnCentroid && Util.getGeometryFieldName(layer) != null && Util.getGeometryType(layer).equalsIgnoreCase("esriGeometryPolygon");

                    // Run the query
                    queryResult = dialect.executeWKBQuery(conn, Util.isSyncEnabled(layer), userName, creatorFieldName, outFieldsNames,
                            objectIdFieldName, geometryFieldName, Util.isEditorTrackingEnabled(service) ? Util.getEditFieldsInfo(layer) : null,
                            tableSrids, returnGeometry, returnCentroid, tableName, objectIds, queryDefinition, where, spatialRel, null, geomBorg, geometryType,
                            fieldInfos, outSpRef, tableSpRef, maxAllowableOffset == null ? null : Double.valueOf(maxAllowableOffset), returnDistinctValues,
                            orderByFields, precision, quantizationParams, Util.getGeometryType(layer), timeExpression, outStatisticsJSON,
                            groupByFieldsForStatisticsJSON, Util.hasZ(layer) && returnZ.booleanValue(), Util.hasM(layer) && returnM.booleanValue(),
                            encodeQueryResults, layerTrustedFields, resOffset, resRecordCount,
                            format.equalsIgnoreCase("json") || format.equalsIgnoreCase("pjson") ? JSONFormat.JSON : JSONFormat.GEOJSON,
                            featureServiceName, layerId, layerName, globalIdFieldName,
                            (geometryFieldName != null  && (returnGeometry || returnCentroid)) ? Util.getGeometryType(layer) : null,
                            (!resultType.equalsIgnoreCase("tile")) || (returnExceededLimitFeatures.booleanValue()), resultType);
                }
            }

            // Logs the elapsed time together with the feature count when the result has features,
            // and a shorter message otherwise.
            long stop = System.currentTimeMillis();
            if (queryResult.has("features")) {
                theLogger.info(MessageFormat.format(rb.getString("FIND_TOOK"), (stop - start), queryResult.getJSONArray("features").length()));
            } else {
                theLogger.info(MessageFormat.format(rb.getString("FIND_TOOK_"), (stop - start)));
            }

            return queryResult;
        } catch (Exception e) {
            // Only the message is logged, at SEVERE, and the same exception is rethrown, so
            // callers still see its original type.
            theLogger.severe(e.getMessage()); // Log the error before rethrowing it
            throw e;
        } finally {
            // Autocommit is restored before close, even after a failure, and the nested finally
            // runs close even if restoring autocommit throws. A SQLException from either call is
            // swallowed, so it cannot replace an exception that is already propagating.
            try {
                // Close connection
                if (conn != null) {
                    // Restore autocommit before closing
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
     * Aggregates a layer's features into bins sized by boxSize, through the custom dialect's
     * executeGenerateBin. Setup follows query: normalize, connect with autocommit off, check
     * Query, validate where, resolve references, then parse and project the filter geometry.
     * Unlike query, a request with no filter still runs. Every spatial reference is also resolved
     * through the wrapper, with a latestWkid-to-wkid fallback, and the layer's query definition is
     * merged into where.
     */
    @Override
    public JSONObject generateBins(String tid, String featureServiceName, int layerId, String userName,
            Boolean adminOrOwner, String where, String sqlFormat, String geometry, String geometryType, String inSR, String spatialRel,
            String outSR, double boxSize, String outStatistics) throws Exception {
        long start = System.currentTimeMillis();
        Connection conn = null;
        boolean autoCommit = true;
        try {
            // Get service file
            JSONObject service = initializerWrapper.getService(tid, featureServiceName);
            if (service == null) {
                throw new UnsupportedUriException();
            }

            // Normalize parameters
            userName = WebUtil.isBlank(userName) ? "Esri_Anonymous" : userName;
            adminOrOwner = adminOrOwner == null ? false : adminOrOwner;
            where = WebUtil.isBlank(where) ? null : where;
            sqlFormat = WebUtil.isBlank(sqlFormat) || "none".equalsIgnoreCase(sqlFormat) ? null : sqlFormat;
            geometry = WebUtil.isBlank(geometry) ? null : geometry;
            geometryType = WebUtil.isBlank(geometryType) ? "esriGeometryEnvelope" : geometryType;
            inSR = WebUtil.isBlank(inSR) ? null : inSR;
            outSR = WebUtil.isBlank(outSR) ? null : outSR;
            outStatistics = WebUtil.isBlank(outStatistics) ? null : outStatistics;

            JSONObject layer = Util.findLayer(service, layerId);
            if (layer == null) {
                throw new UnsupportedUriException();
            }
            Util.getLayerName(layer);

            JSONObject fieldInfos = null;
            fieldInfos = Util.getFieldInfos(layer);

            JSONObject queryResult = null;

            // Create a new Connection which will be closed when complete
            conn = initializerWrapper.getConnection(tid, service, layerId);

            // Remember autocommit so it can be restored, then disable it
            autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);

            // Query required so throw exception if query is not present
            Set<String> layerCapabilities = Util.getLayerCapabilities(layer);
            // Same capability rule as query: admins and owners bypass it, and everyone else needs
            // Query on the layer.
            if (!adminOrOwner && !layerCapabilities.contains("Query")) {
                throw new JavaSDSException(SDSErrorCodes.CAPABILITY_NOT_SET.getCode(), MessageFormat.format(rb.getString("CAPABILITY_NOT_SET"), "Query"), null);
            }

            DatabaseMetaData dbmd = conn.getMetaData();
            String databaseProductName = dbmd.getDatabaseProductName();
            String databaseProductVersion = dbmd.getDatabaseProductVersion();

            // Detect dialect
            JSONObject geometryField = Util.getGeometryField(layer);
            SpatialDialectProvider dialectProvider = initializerWrapper.getSpatialDialectProvider(databaseProductName, databaseProductVersion, geometryField);
            SpatialDialect dialect = dialectProvider.getDialect();

            if (dialect == null) {
                throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN.getCode(), rb.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"), null);
            }

            String objectIdFieldName = Util.getObjectIdFieldName(layer);
            Util.getGlobalIdFieldName(layer);
            String geometryFieldName = Util.getGeometryFieldName(layer);

            // Validate the where clause
            if (where != null) {
                // The where clause is validated exactly as in query: only the standard format is
                // allowed, and the dialect's rewritten form replaces the caller's text.
                if ((sqlFormat != null) && (!sqlFormat.equalsIgnoreCase("standard"))) {
                    throw new JavaSDSException(SDSErrorCodes.OPTION_NOT_ENABLED.getCode(),
                            MessageFormat.format(rb.getString("OPTION_NOT_ENABLED"), "useStandardizedQueries", "sqlFormat == \"native\""), null);
                } else {
                    if (!dialect.isSqlWhereClauseValid(conn, where)) {
                        throw new JavaSDSException(SDSErrorCodes.WHERE_INVALID.getCode(), rb.getString("WHERE_INVALID"), null);
                    }

                    where = dialect.validateSqlWhereClause(conn, where);
                }
            }

            Map<String, Object> tableSrids = null;
            SpatialReference inSpRef = null, tableSpRef = null, outSpRef = null;

            tableSrids = Util.getTableSrids(layer);
            // Same priority as in query, WKT before WKID. The wrapper delegates to the same
            // SpatialDialect lookups.
            if (tableSrids.containsKey("wkt") && tableSrids.get("wkt") != null) {
                tableSpRef = initializerWrapper.getSpatialReference((String) tableSrids.get("wkt"));
            } else if (tableSrids.containsKey("wkid") && tableSrids.get("wkid") != null) {
                tableSpRef = initializerWrapper.getSpatialReference(((Integer) tableSrids.get("wkid")).intValue());
            }

            // Get the output spatial system if specified or use the layer
            // spatial reference
            if (outSR == null) {
                // Without outSR, the layer's own references are tried in the order wkt,
                // latestWkid, wkid. A latestWkid that the lookup rejects with any exception is
                // logged and replaced by the wkid. Example: an unknown latestWkid with a wkid
                // present yields the wkid reference.
                Map<String, Object> layerSrids = Util.getLayerSrids(layer);
                if (layerSrids.containsKey("wkt") && layerSrids.get("wkt") != null) {
                    outSpRef = initializerWrapper.getSpatialReference((String) layerSrids.get("wkt"));
                } else if (layerSrids.containsKey("latestWkid") && layerSrids.get("latestWkid") != null) {
                    int latestWkid = (Integer) layerSrids.get("latestWkid");
                    try {
                        outSpRef = initializerWrapper.getSpatialReference(latestWkid);
                    } catch (Exception ex) {
                        theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                        outSpRef = initializerWrapper.getSpatialReference(((Integer) layerSrids.get("wkid")).intValue());
                    }
                } else if (layerSrids.containsKey("wkid") && layerSrids.get("wkid") != null) {
                    outSpRef = initializerWrapper.getSpatialReference(((Integer) layerSrids.get("wkid")).intValue());
                }
            } else {
                // Handle determining the output spatial reference
                try {
                    // WKID output
                    int outsr = Integer.parseInt(outSR);
                    outSpRef = initializerWrapper.getSpatialReference(outsr);
                } catch (NumberFormatException ex) {
                    // WKT output
                    JSONObject outSRJSON = new JSONObject(outSR);

                    // A JSON outSR follows the same wkt, latestWkid, wkid order. Unlike query,
                    // which hands the object to Util.getSpatialReference, the keys are read here
                    // directly.
                    if (outSRJSON.has("wkt")) {
                        outSpRef = initializerWrapper.getSpatialReference(outSRJSON.getString("wkt"));
                    } else if (outSRJSON.has("latestWkid") && outSRJSON.get("latestWkid") != null) {
                        int latestWkid = outSRJSON.getInt("latestWkid");
                        try {
                            outSpRef = initializerWrapper.getSpatialReference(latestWkid);
                        } catch (Exception exc) {
                            theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                            outSpRef = initializerWrapper.getSpatialReference(outSRJSON.getInt("wkid"));
                        }
                    } else if (outSRJSON.has("wkid") && outSRJSON.get("wkid") != null) {
                        outSpRef = initializerWrapper.getSpatialReference(outSRJSON.getInt("wkid"));
                    }
                }
            }

            JSONObject geometryJSON = null;
            // A null geometry leaves geometryJSON null, so no spatial filter is built. Otherwise
            // JSON parsing and the comma fallback behave as in query; this operation takes no
            // geohash input.
            try {
                // Check if JSON is parsable
                geometryJSON = geometry == null ? null : new JSONObject(geometry);

                // Handle determining the input geometry spatial reference if any
                if (geometryJSON != null && geometryJSON.has("spatialReference") && !geometryJSON.get("spatialReference").equals(JSONObject.NULL)) {
                    JSONObject geomSpRef = geometryJSON.getJSONObject("spatialReference");

                    // JSON null is caught by equals(null) as in describe. A reference with neither
                    // wkt nor latestWkid must carry wkid, or getInt throws.
                    if (geomSpRef.has("wkt") && !geomSpRef.get("wkt").equals(null)) {
                        inSpRef = initializerWrapper.getSpatialReference(geomSpRef.getString("wkt"));
                    } else if (geomSpRef.has("latestWkid") && !geomSpRef.get("latestWkid").equals(null)) {
                        int latestWkid = geomSpRef.getInt("latestWkid");
                        try {
                            inSpRef = initializerWrapper.getSpatialReference(latestWkid);
                        } catch (Exception ex) {
                            theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                            inSpRef = initializerWrapper.getSpatialReference(((Integer) geomSpRef.get("wkid")).intValue());
                        }
                    } else {
                        inSpRef = initializerWrapper.getSpatialReference(geomSpRef.getInt("wkid"));
                    }

                    geometryJSON.remove("spatialReference");
                }
            } catch (JSONException ex) {
                geometryJSON = new JSONObject();
                String coords[] = geometry.split(",");
                if (coords.length == 2) {
                    geometryJSON.put("x", Double.valueOf(coords[0]));
                    geometryJSON.put("y", Double.valueOf(coords[1]));
                } else if (coords.length == 4) {
                    Double[] coordsDouble = new Double[4];
                    coordsDouble[0] = Double.valueOf(coords[0]);
                    coordsDouble[1] = Double.valueOf(coords[1]);
                    coordsDouble[2] = Double.valueOf(coords[2]);
                    coordsDouble[3] = Double.valueOf(coords[3]);
                    geometryJSON.put("xmin", coordsDouble[0]);
                    geometryJSON.put("ymin", coordsDouble[1]);
                    geometryJSON.put("xmax", coordsDouble[2]);
                    geometryJSON.put("ymax", coordsDouble[3]);
                } else {
                    throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
                }
            }

            Geometry geomBorg = null;
            if (geometryJSON != null) {
                // The input reference is chosen as for the output: the geometry's own reference
                // first, then inSR, then the layer's wkt, latestWkid or wkid.
                if (inSpRef == null) {
                    // Determine the input spatial reference if specified or use
                    // the layer spatial reference
                    if (inSR == null) {
                        Map<String, Object> layerSrids = Util.getLayerSrids(layer);
                        if (layerSrids.containsKey("wkt") && layerSrids.get("wkt") != null) {
                            inSpRef = initializerWrapper.getSpatialReference((String) layerSrids.get("wkt"));
                        } else if (layerSrids.containsKey("latestWkid") && layerSrids.get("latestWkid") != null) {
                            int latestWkid = (Integer) layerSrids.get("latestWkid");
                            try {
                                inSpRef = initializerWrapper.getSpatialReference(latestWkid);
                            } catch (Exception ex) {
                                theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                                inSpRef = initializerWrapper.getSpatialReference(((Integer) layerSrids.get("wkid")).intValue());
                            }
                        } else {
                            inSpRef = initializerWrapper.getSpatialReference(((Integer) layerSrids.get("wkid")).intValue());
                        }
                    } else {
                        // Handle determining the input spatial reference
                        try {
                            // WKID input
                            int insr = Integer.parseInt(inSR);
                            inSpRef = initializerWrapper.getSpatialReference(insr);
                        } catch (NumberFormatException ex) {
                            // WKT input
                            JSONObject inSRJSON = new JSONObject(inSR);

                            if (inSRJSON.has("wkt")) {
                                inSpRef = initializerWrapper.getSpatialReference(inSRJSON.getString("wkt"));
                            } else if (inSRJSON.has("latestWkid") && inSRJSON.get("latestWkid") != null) {
                                int latestWkid = inSRJSON.getInt("latestWkid");
                                try {
                                    inSpRef = initializerWrapper.getSpatialReference(latestWkid);
                                } catch (Exception exc) {
                                    theLogger.info(MessageFormat.format(rb.getString("UNKNOWN_LATEST_WKID"), latestWkid));
                                    inSpRef = initializerWrapper.getSpatialReference(inSRJSON.getInt("wkid"));
                                }
                            } else {
                                inSpRef = initializerWrapper.getSpatialReference(inSRJSON.getInt("wkid"));
                            }
                        }
                    }
                }

                // Convert the input JSON geometry for processing with Borg
                geomBorg = toBorgGeometry(geometryJSON);
                // This path uses the class's own static toBorgGeometry, which imports with the
                // shared operator, instead of the Util.toBorgGeometry used by query.
                if (geomBorg == null) {
                    throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
                }

                // Operators are fetched from the local factory at each call rather than through
                // the static fields. The order is the same simplify-then-project as in query, with
                // no buffer step.
                OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
                if (!geometryType.equalsIgnoreCase("esriGeometryEnvelope") && !geometryType.equalsIgnoreCase("esriGeometryPoint")) {
                    OperatorSimplify operatorSimplify = (OperatorSimplify) factory.getOperator(Operator.Type.Simplify);
                    geomBorg = operatorSimplify.execute(geomBorg, inSpRef, true, null);
                }

                if (inSpRef != null && tableSpRef != null && !inSpRef.equals(tableSpRef)) {
                    OperatorProject operatorProject = (OperatorProject) factory.getOperator(Operator.Type.Project);
                    ProjectionTransformation transform = initializerWrapper.getProjectionTransformation(inSpRef, tableSpRef);
                    geomBorg = operatorProject.execute(geomBorg, transform, null);

                    if (theLogger.isLoggable(Level.INFO)) {
                        Envelope env = new Envelope();
                        geomBorg.queryEnvelope(env);

                        theLogger.info("xmin =" + env.getXMin() + ", ymin = " + env.getYMin() + ", xmax =" + env.getXMax() + ", ymax = " + env.getYMax());
                    }
                }
            }

            // Get table name
            String tableName = Util.getTableName(layer);
            // The query definition is merged into where here because executeGenerateBin takes no
            // separate definition. Example: definition "a > 1" and where "b = 2" give "(a > 1) AND
            // (b = 2)"; with only the definition, it is used alone.
            String queryDefinition = Util.getQueryDefinition(layer);
            if (queryDefinition != null) {
                where = where == null ? queryDefinition : "(" + queryDefinition + ") AND (" + where + ")";
            }
            // The cast requires the provider's dialect to be a
            // CustomSDSDialectProvider_10_6.CustomSDSDialect, or a ClassCastException is thrown.
            // The feature limit comes from the MAX_FEATURES_GENERATE_BINS setting, cast to
            // Integer.
            queryResult = ((CustomSDSDialectProvider_10_6.CustomSDSDialect)dialect).executeGenerateBin(conn, tableName, objectIdFieldName, geometryFieldName, geomBorg,
                    tableSrids, fieldInfos, outSpRef, tableSpRef, where, outStatistics, dialect, boxSize, (Integer)ConfigManager.getSetting(Settings.MAX_FEATURES_GENERATE_BINS));

            long stop = System.currentTimeMillis();
            if (queryResult.has("features")) {
                theLogger.info(MessageFormat.format(rb.getString("FIND_TOOK"), (stop - start), queryResult.getJSONArray("features").length()));
            } else {
                theLogger.info(MessageFormat.format(rb.getString("FIND_TOOK_"), (stop - start)));
            }

            return queryResult;
        } catch (Exception e) {
            theLogger.severe(e.getMessage()); // Log the error before rethrowing it
            throw e;
        } finally {
            try {
                // Close connection
                if (conn != null) {
                    // Restore autocommit before closing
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
     * Builds a renderer from a classification definition over the rows the layer exposes. A
     * missing classificationDef returns an empty object before the service or a connection is
     * touched. Rows come from a query result provider built over the table, the field infos and
     * the combined definition and where clause, and RendererUtil turns them into renderer JSON.
     * Unlike query, autocommit is left alone, admins get no capability bypass, and sqlFormat is
     * not checked.
     */
    @Override
    public JSONObject generateRenderer(String tid, String featureServiceName, int layerId, String classificationDef, String gdbVersion, String where) throws Exception {
        Connection conn = null;
        JSONObject generateRendererResult = null;

        try {
            classificationDef = WebUtil.isBlank(classificationDef) ? null : classificationDef;
            where = WebUtil.isBlank(where) ? null : where;
            gdbVersion = WebUtil.isBlank(gdbVersion) ? null : gdbVersion;

            if (classificationDef == null) {
                generateRendererResult = new JSONObject();
                return generateRendererResult;
            }

            // Get service file
            JSONObject service = initializerWrapper.getService(tid, featureServiceName);
            if (service == null) {
                throw new UnsupportedUriException();
            }

            JSONObject layer = Util.findLayer(service, layerId);
            if (layer == null) {
                throw new UnsupportedUriException();
            }

            // Create a new Connection which will be closed when complete
            conn = initializerWrapper.getConnection(tid, service);

            DatabaseMetaData dbmd = conn.getMetaData();
            String databaseProductName = dbmd.getDatabaseProductName();
            String databaseProductVersion = dbmd.getDatabaseProductVersion();

            // Detect dialect
            SpatialDialectProvider dialectProvider = initializerWrapper.getSpatialDialectProvider(
                    databaseProductName, databaseProductVersion, Util.getGeometryField(layer));
            // The dialect comes from a second provider created inside getSpatialDialect, separate
            // from dialectProvider above; the wrapper returns a new CustomSDSDialectProvider_10_6
            // on every call.
            SpatialDialect dialect = initializerWrapper.getSpatialDialect(databaseProductName, databaseProductVersion, layer);

            if (dialect == null) {
                throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN.getCode(), rb.getString("UNSUPPORTED_DATABASE_TABLE_COLUMN"), null);
            }

            // Validate the where clause
            if (where != null) {
                // The where clause is validated before the capability check, so an invalid clause
                // on a layer without Query reports WHERE_INVALID first.
                if (!dialect.isSqlWhereClauseValid(conn, where)) {
                    throw new JavaSDSException(SDSErrorCodes.WHERE_INVALID.getCode(), rb.getString("WHERE_INVALID"), null);
                }

                where = dialect.validateSqlWhereClause(conn, where);
            }

            // Query required so throw exception if query is not present
            Set<String> layerCapabilities = Util.getLayerCapabilities(layer);
            // A missing Query capability is reported as an unsupported URI, not as
            // CAPABILITY_NOT_SET as in query.
            if (!layerCapabilities.contains("Query")) {
                throw new UnsupportedUriException();
            }

            // Get table name and query definition if any
            String tableName = Util.getTableName(layer);
            JSONObject fieldInfos = Util.getFieldInfos(layer);
            String qDWhere = null;

            String queryDefinition = Util.getQueryDefinition(layer);
            // The layer's query definition and the request's where clause are joined with AND.
            // Example: "a > 1" and "b = 2" give "(a > 1) AND (b = 2)". If only one is present it is
            // used as is.
            if (queryDefinition == null && where == null) {
                qDWhere = null;
            } else if (queryDefinition != null && where == null) {
                qDWhere = queryDefinition;
            } else if (queryDefinition == null && where != null) {
                qDWhere = where;
            } else if (queryDefinition != null && where != null) {
                qDWhere = "(" + queryDefinition + ") AND (" + where + ")";
            }

            RendererUtil rendererUtil = new RendererUtil();
            // The provider receives the open connection, and finally closes that connection only
            // after generateRenderer has used the provider.
            QueryResultProvider sdsQueryResultProvider = dialectProvider.getQueryResultProvider(conn,
                    dialect, tableName, fieldInfos, qDWhere);

            generateRendererResult = rendererUtil.generateRenderer(sdsQueryResultProvider, classificationDef);
            return generateRendererResult;
        } catch (Exception e) {
            theLogger.severe(e.getMessage()); // Log the error before rethrowing it
            throw e;
        } finally {
            try {
                // Close connection
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
            }
        }
    }
    
    /**
     * Gives the layer operations one service definition and one data store. getService and the
     * connection methods ignore the tenant ids, service names and layer ids passed to them. The
     * dialect provider is always a new CustomSDSDialectProvider_10_6, whatever database or
     * geometry field is reported.
     */
    public static class InitializerWrapper {

        private final JSONObject service;

        private final RelationalDataStoreServiceBase relationalDataStoreService;

        /**
         * Copied from Initializer when the wrapper is constructed; public and mutable.
         */
        public int defaultMaxRecordCount = Initializer.defaultMaxRecordCount;

        public InitializerWrapper(JSONObject service, RelationalDataStoreServiceBase relationalDataStoreService) {
            this.service = service;
            this.relationalDataStoreService = relationalDataStoreService;
        }

        /**
         * Resolves the dialect from the geometry field found in the given layer JSON. A null
         * provider gives a null dialect, which the callers report as an unsupported column.
         */
        protected SpatialDialect getSpatialDialect(String databaseProductName, String databaseProductVersion, JSONObject layer)
                throws Exception {
            JSONObject geometryField = Util.getGeometryField(layer);
            SpatialDialectProvider dialectProvider = getSpatialDialectProvider(databaseProductName, databaseProductVersion, geometryField);
            return dialectProvider == null ? null : dialectProvider.getDialect();
        }

        /**
         * Variant that finds the geometry field through Initializer by tenant, service name and
         * layer id instead of from a layer JSON.
         */
        protected SpatialDialect getSpatialDialect(String tid, String databaseProductName, String databaseProductVersion, String serviceName, int layerId) throws Exception {
            JSONObject geometryField = Initializer.getGeometryField(tid, serviceName, layerId);
            SpatialDialectProvider dialectProvider = getSpatialDialectProvider(databaseProductName, databaseProductVersion, geometryField);
            return dialectProvider == null ? null : dialectProvider.getDialect();
        }

        protected ProjectionTransformation getProjectionTransformation(SpatialReference inSpRef, SpatialReference tableSpRef) {
            return SpatialDialect.getProjectionTransformation(inSpRef, tableSpRef);
        }

        public SpatialReference getSpatialReference(String wkt) {
            return SpatialDialect.getSpatialReference(wkt);
        }

        /**
         * All arguments are ignored. Each call returns a new provider instance, so describe,
         * query, generateBins and generateRenderer all use the custom dialect.
         */
        public SpatialDialectProvider getSpatialDialectProvider(String databaseProductName, String databaseProductVersion, JSONObject geometryField) {
            return new CustomSDSDialectProvider_10_6();
        }

        public SpatialReference getSpatialReference(int outsr) {
            return SpatialDialect.getSpatialReference(outsr);
        }

        /**
         * Returns the definition parsed in the outer constructor, for any tid and name.
         */
        protected JSONObject getService(String tid, String serviceName) {
            return service;
        }

        /**
         * Each call asks the data store for a connection and returns its internal JDBC connection.
         * The callers close it when done, so they own it.
         */
        protected Connection getConnection(String tid, JSONObject service, int layerId) {
            return this.relationalDataStoreService.getConnection().internalConnection;
        }

        public Connection getConnection(String tid, JSONObject service) {
            return this.relationalDataStoreService.getConnection().internalConnection;
        }

        public void editService(String tid, String featureServiceName, JSONObject service) {
            throw new NotImplementedException("editService");
        }

        /**
         * The data source name and credentials are ignored, and the same kind of connection as
         * getConnection is returned.
         */
        public Connection getAdminConnection(String tid, String datasourceName, String login, String password) {
            return this.relationalDataStoreService.getConnection().internalConnection;
        }
    }

    /**
     * The operators are taken once from the local factory and shared by every instance and call.
     * query's simplify and project steps and both toBorgGeometry methods use them.
     */
    private static final OperatorFactory factory = OperatorFactoryLocal.getInstance();

    private static final OperatorProject operatorProject = (OperatorProject) factory.getOperator(Operator.Type.Project);

    private static final OperatorSimplify operatorSimplify = (OperatorSimplify) factory.getOperator(Operator.Type.Simplify);

    private static final OperatorImportFromJson operatorImportFromJson = (OperatorImportFromJson) factory.getOperator(Operator.Type.ImportFromJson);

    /**
     * Converts a JSON geometry into a Borg geometry.
     *
     * @param jSONGeometry the JSON format of the geometry
     * @return a Borg geometry instance
     * @throws IOException if error occurs while parsing input
     * @throws org.json.JSONException if error occurs while parsing input
     *
     */
    public static Geometry toBorgGeometry(JSONObject jSONGeometry) throws IOException, JSONException {
        // The import uses Geometry.Type.Unknown, so the JSON itself decides the geometry type. The
        // spatial reference in the returned MapGeometry is discarded.
        MapGeometry mapGeom = operatorImportFromJson.execute(Geometry.Type.Unknown, new JsonValueReader(jSONGeometry));
        return mapGeom.getGeometry();
    }

    /**
     * Converts a JSON geometry into a Borg geometry.
     *
     * @param jSONGeometry the JSON format of the geometry
     * @param hasZ  Flag indicating whether or not the geometry should have Z values
     * @param enableZDefaults Flag indicating whether or not default Z values are enabled
     * @param zDefault Default Z value for the geometry
     * @param hasM Flag indicating whether or not the geometry should have M values
     * @param allowUpdateWithoutMValues Flag indicating whether a geometry without M values is accepted
     * @return a Borg geometry instance
     * @throws IOException if error occurs while parsing input
     * @throws org.json.JSONException if error occurs while parsing input
     *
     */
    public static Geometry toBorgGeometry(JSONObject jSONGeometry, boolean hasZ, boolean enableZDefaults, 
            double zDefault, boolean hasM, boolean allowUpdateWithoutMValues) throws IOException, JSONException {
        // Same import as the one-argument overload, after which the result is shaped for the
        // layer. Envelopes become polygons, Z is filled, checked or dropped, and M is checked and
        // added, or dropped.
        MapGeometry mapGeom = operatorImportFromJson.execute(Geometry.Type.Unknown, new JsonValueReader(jSONGeometry));
        Geometry geometry = mapGeom.getGeometry();

        // Convert Envelope to Polygon
        if (geometry.getType().equals(Geometry.Type.Envelope)) {
            // Example: an envelope with xmin 0, ymin 0, xmax 10, ymax 5 becomes a polygon with one
            // four-corner ring, so the Z switches below never see an envelope from this import.
            Polygon polygon = new Polygon();
            polygon.addEnvelope((Envelope)geometry, false);
            geometry = polygon;
        }

        // Vertex attribute semantics: 1 is Z, 2 is M
        if (hasZ) {
            // With defaults enabled, missing or NaN Z values are filled with zDefault. Example: a
            // three-vertex polyline without Z and zDefault 0 ends with Z 0 on each vertex, while a
            // vertex that already has Z 5 keeps it.
            if (enableZDefaults) {
                // Supply Z defaults to geometry that does not have Z values
                switch (geometry.getType()) {
                    case Point:
                        Point point = (Point)geometry;
                        if (!point.hasZ() || Double.isNaN(point.getZ())) {
                            point.setZ(zDefault);
                        }
                        break;
                    case MultiPoint:
                    case Polyline:
                    case Polygon:
                        MultiVertexGeometry multiVertexGeometry = (MultiVertexGeometry)geometry;
                        boolean geometryHasZ = multiVertexGeometry.hasZ();
                        int pointCount = multiVertexGeometry.getPointCount();
                        for (int i = 0; i < pointCount; i++) {
                            // When the geometry has no Z attribute, every vertex is written;
                            // otherwise only vertices whose Z is NaN are replaced.
                            if (!geometryHasZ || Double.isNaN(multiVertexGeometry.getAttributeAsDbl(1, i, 0))) {
                                multiVertexGeometry.setAttribute(1, i, 0, zDefault);
                            }
                        }
                        break;
                    case Envelope:
                    default:
                        // Types other than point, multipoint, polyline and polygon cannot take Z
                        // values here and are reported as INVALID_GEOM.
                        throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
                }
            } else {
                // Require Z values on every vertex
                switch (geometry.getType()) {
                    // Without defaults, every vertex must already carry a Z that is not NaN. The
                    // first missing one fails with GEOMETRY_DOES_NOT_HAVE_ZVALUES.
                    case Point:
                        Point point = (Point) geometry;
                        if (!point.hasZ() || Double.isNaN(point.getZ())) {
                            throw new JavaSDSException(SDSErrorCodes.GEOMETRY_DOES_NOT_HAVE_ZVALUES.getCode(), rb.getString("GEOMETRY_DOES_NOT_HAVE_ZVALUES"), null);
                        }
                        break;
                    case MultiPoint:
                    case Polyline:
                    case Polygon:
                        MultiVertexGeometry multiVertexGeometry = (MultiVertexGeometry) geometry;
                        boolean geometryHasZ = multiVertexGeometry.hasZ();
                        int pointCount = multiVertexGeometry.getPointCount();
                        for (int i = 0; i < pointCount; i++) {
                            if (!geometryHasZ || Double.isNaN(multiVertexGeometry.getAttributeAsDbl(1, i, 0))) {
                                throw new JavaSDSException(SDSErrorCodes.GEOMETRY_DOES_NOT_HAVE_ZVALUES.getCode(), rb.getString("GEOMETRY_DOES_NOT_HAVE_ZVALUES"), null);
                            }
                        }
                        break;
                    case Envelope:
                    default:
                        throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
                }
            }
        } else {
            // Z is dropped when the layer has no Z, so incoming Z values are discarded rather than
            // rejected.
            geometry.dropAttribute(1);
        }

        if (hasM) {
            // A geometry without M is rejected unless allowUpdateWithoutMValues is set. addM then
            // makes sure the M attribute exists either way.
            if (!geometry.hasM() && !allowUpdateWithoutMValues) {
                throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), rb.getString("INVALID_GEOM"), null);
            }
            // Add M values to the geometry if it does not have them
            geometry.addM();
        } else {
            // M is dropped when hasM is false, so incoming M values are discarded rather than
            // rejected.
            geometry.dropAttribute(2);
        }
        return geometry;
    }
}
