/*
 * Serves FeatureServer REST requests for a single-layer service. A static block registers route
 * handlers that copy request parameters into string argument maps and pass them to
 * FeatureLayerResource to describe the service, fetch a feature, run a query or generate a
 * renderer. Each handler gets a FeatureLayerInfo from getFeatureLayerInfo, which caches it by
 * service name. On a cache miss it builds the info from the catalog JSON that handle puts in the
 * thread-local rcJson for the length of the call, so a miss only finds a catalog when it happens
 * inside handle on the same thread. ADSExceptions pass through handleADSException, which rethrows
 * or logs and wraps them by their log code; other failures become RuntimeExceptions.
 */
package com.esri.ads.router.restRouters;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads.router.LayerDefinition;
import com.esri.ads2.arcgis.CacheKeyGenerator;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.rest.FeatureLayerResource;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.client.cache.CacheFactory;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Class that handles the query feature service specific routes.
 *
 */
public class QueryFSRestRouter extends BaseRestRouter {

    /**
     * Used only by handleADSException, to record exceptions that are wrapped instead of passed on
     * unchanged.
     */
    private static final ADSLogger LOGGER = ADSLoggerFactory.getLogger(QueryFSRestRouter.class);

    /**
     * Key under which the feature routes read the feature id from the path parameters.
     */
    private static final String FEATURES = "features";

    /** This is the name of the extension that the routes in this class will be handling. */
    public static final String EXTENSION_NAME = "FeatureServer";

    // Parameter names used on parts of various requests.
    private static final String WHERE = "where";
    private static final String OBJECT_IDS = "objectIds";
    private static final String GEOMETRY = "geometry";
    private static final String GEOMETRY_TYPE = "geometryType";
    private static final String SPATIAL_REL = "spatialRel";
    private static final String OUT_FIELDS = "outFields";
    private static final String RETURN_GEOMETRY = "returnGeometry";
    private static final String MAX_ALLOWABLE_OFFSET = "maxAllowableOffset";
    private static final String GEOMETRY_PRECISION = "geometryPrecision";
    private static final String FEATURE_ID = "featureId";
    private static final String OUT_SR = "outSR";
    private static final String RETURN_DISTINCT_VALUES = "returnDistinctValues";
    private static final String RETURN_IDS_ONLY = "returnIdsOnly";
    private static final String RETURN_COUNT_ONLY = "returnCountOnly";
    private static final String RETURN_EXTENT_ONLY = "returnExtentOnly";
    private static final String ORDER_BY_FIELDS = "orderByFields";
    private static final String GROUP_BY_FIELDS_FOR_STATISTICS = "groupByFieldsForStatistics";
    private static final String OUT_STATISTICS = "outStatistics";
    private static final String RESULT_OFFSET = "resultOffset";
    private static final String RESULT_RECORD_COUNT = "resultRecordCount";
    private static final String TIME = "time";
    private static final String IN_SR = "inSR";
    /**
     * The catalog of the router whose handle call runs on this thread, for the static routes.
     */
    private static final ThreadLocal<org.json.JSONObject> rcJson = new ThreadLocal<>();
    /**
     * Catalog parsed once in the constructor; handle exposes it to the static route handlers
     * through rcJson.
     */
    private final org.json.JSONObject catalogJson;

    static {

        // (BASE PATH) {service_name}/FeatureServer/
        addRoute("", "", EXTENSION_NAME,
                                                     new RouteEntry.ADSAction() {
                                                         // Describes the whole service, passing the extension
                                                         // name as the only argument and returning the
                                                         // description as a JSON string.
                                                         @Override
                                                         public String handleRequest(String serviceName, PathParams pathParams, JSONObject
                                                                 params, org.json.JSONObject service) {

                                                             HashMap<String, String> args = new HashMap<String, String>();
                                                             args.put("extensionName", QueryFSRestRouter.EXTENSION_NAME);

                                                             // Called before the try block, so a failure here
                                                             // leaves the handler as getFeatureLayerInfo threw it
                                                             // and does not go through the catch clauses below.
                                                             FeatureLayerInfo featureLayer = getFeatureLayerInfo(serviceName, service);
                                                             org.json.JSONObject result;
                                                             try {
                                                                 result = FeatureLayerResource.describeService(featureLayer, args);

                                                                 // A null description becomes a RuntimeException,
                                                                 // which the generic catch below wraps a second time.
                                                                 if (result == null) {
                                                                     String msg = "Error describing FeatureLayer";
                                                                     throw new RuntimeException(msg);
                                                                 }

                                                             } catch (ADSException e) {
                                                                 // The returned exception, original or wrapped, is
                                                                 // thrown here, because handleADSException itself
                                                                 // never throws.
                                                                 throw handleADSException(e);
                                                             } catch (Exception e) {
                                                                 throw new RuntimeException(e);
                                                             }

                                                             return result.toString();
                                                         }
                                                     });


        // (HTML popup) {service_name}/{ext_name}/layers/0/features/{f_id}/htmlPopup
        addRoute("", "layers/*/features/*/htmlPopup", EXTENSION_NAME, new RouteEntry.ADSAction() {
            // Same lookup as the feature route below, with asHTML set to true. Under RouteEntry's
            // part-count check, a resource such as layers/0/features/7/htmlPopup (five parts) can
            // only meet this route, while layers/0/features/7 (four parts) can only meet the next
            // one.
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params,
                                        org.json.JSONObject service) {
                HashMap<String, String> args = new HashMap<>();
                // The layer segment of the path is not read here; the feature layer comes from the
                // service name alone.
                args.put(FEATURE_ID, pathParams.params.get(FEATURES));
                args.put("asHTML", "true");

                FeatureLayerInfo featureLayer = getFeatureLayerInfo(serviceName, service);
                org.json.JSONObject result;
                try {
                    result = FeatureLayerResource.feature(featureLayer, args);
                    if (result == null) {
                        String msg = "Error querying for feature";
                        throw new RuntimeException(msg);
                    }

                } catch (ADSException e) {
                    throw handleADSException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return result.toString();
            }

        });


        // (GET FEATURE Info) {service_name}/{ext_name}/layers/0/features/{f_id}
        addRoute("", "layers/*/features/*", EXTENSION_NAME, new RouteEntry.ADSAction() {
            // Returns one feature as JSON, looked up by the feature id from the path.
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params,
                                        org.json.JSONObject service) {
                HashMap<String, String> args = new HashMap<>();
                args.put(FEATURE_ID, pathParams.params.get(FEATURES));

                FeatureLayerInfo featureLayer = getFeatureLayerInfo(serviceName, service);
                org.json.JSONObject result;
                try {
                    result = FeatureLayerResource.feature(featureLayer, args);
                    if (result == null) {
                        String msg = "Error querying for feature";
                        throw new RuntimeException(msg);
                    }

                } catch (ADSException e) {
                    throw handleADSException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return result.toString();
            }
        });


        // (LAYER DESCRIPTIONS) {service_name}/{ext_name}/query
        addRoute("query", "", EXTENSION_NAME, new RouteEntry.ADSAction() {
            // Multi-layer query limited to one layer: the layerDefs parameter decides whether
            // anything is queried, and any result is wrapped in a layers array.
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params, org.json.JSONObject service) {

                String where = null;
                String outFields = null;

                // Parse the layerDefs query parameter into layer definitions
                String layerDefinitions = params.optString("layerDefs");
                // Without layerDefs no query runs and the response is an empty JSON object, {}.
                if (layerDefinitions == null || layerDefinitions.isEmpty()) {
                    return new org.json.JSONObject().toString();
                } else {
                    // Only the first parsed definition is used, and only after the checks below.
                    List<LayerDefinition> layerDefintions = LayerDefinition.parseLayerDefs(layerDefinitions);

                    // An empty parse result is rejected before the first definition is read.
                    if (layerDefintions.isEmpty()) {
                        throw new RuntimeException("Unsupported Operation");
                    }
                    LayerDefinition layerDef = layerDefintions.get(0);
                    int layerId = layerDef.layerId; // Only a single layer with id 0 is supported

                    // Accepts exactly one definition, and only for layer 0; for example, two
                    // definitions or a single one for layer 1 both throw here.
                    if (layerId != 0 || layerDefintions.size() > 1) {
                        throw new RuntimeException("Unsupported Operation");
                    }

                    where = layerDef.where;
                    outFields = layerDef.outFields;

                    JSONArray layers = new JSONArray();
                    HashMap<String, String> args = new HashMap<String, String>();
                    // where and outFields come from the parsed layer definition, so this route
                    // ignores the request's own where and outFields parameters.
                    args.put(WHERE, where);
                    args.put(OBJECT_IDS, params.optString("objectIds"));
                    args.put(TIME, params.optString("time"));
                    args.put(GEOMETRY, params.optString("geometry"));
                    args.put(GEOMETRY_TYPE, params.optString("geometryType"));
                    args.put(IN_SR, params.optString("inSR"));
                    args.put(SPATIAL_REL, params.optString("spatialRel"));
                    args.put(OUT_FIELDS, outFields);
                    args.put(RETURN_GEOMETRY, params.optString("returnGeometry"));
                    args.put(MAX_ALLOWABLE_OFFSET, params.optString("maxAllowableOffset"));
                    args.put(GEOMETRY_PRECISION, params.optString("geometryPrecision"));
                    args.put(OUT_SR, params.optString("outSR"));
                    args.put(RETURN_DISTINCT_VALUES, params.optString("returnDistinctValues"));
                    args.put(RETURN_IDS_ONLY, params.optString("returnIdsOnly"));
                    args.put(RETURN_COUNT_ONLY, params.optString("returnCountOnly"));
                    args.put(RETURN_EXTENT_ONLY, params.optString("returnExtentOnly"));
                    args.put(ORDER_BY_FIELDS, params.optString("orderByFields"));
                    args.put(GROUP_BY_FIELDS_FOR_STATISTICS, params.optString("groupByFieldsForStatistics"));
                    args.put(OUT_STATISTICS, params.optString("outStatistics"));
                    args.put(RESULT_OFFSET, params.optString("resultOffset"));
                    args.put(RESULT_RECORD_COUNT, params.optString("resultRecordCount"));

                    FeatureLayerInfo featureLayer = getFeatureLayerInfo(serviceName, service);
                    try {
                        org.json.JSONObject result = FeatureLayerResource.query(featureLayer, args);

                        // Unlike the other routes, a null result is not an error here: the
                        // response is then {"layers":[]}.
                        if (result != null) {
                            // The returned layer is tagged with id 0, the only id accepted above.
                            result.put("id", 0);
                            layers.put(result);
                        }

                    } catch (ADSException e) {
                        throw handleADSException(e);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    // The layers array holds at most one entry, e.g. {"layers":[{...,"id":0}]}.
                    return (new org.json.JSONObject()).put("layers", layers).toString();
                }
            }
        });


        // (SPECIFIC LAYER QUERY) {service_name}/{ext_name}/layers/0/query (JSON object containing query params)
        addRoute("query", "layers/*", EXTENSION_NAME, new RouteEntry.ADSAction() {
            // Single-layer query that copies every supported parameter straight from the request,
            // including where and outFields.
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params, org.json.JSONObject service) {
                HashMap<String, String> args = new HashMap<String, String>();
                args.put(WHERE, params.optString("where"));
                args.put(OBJECT_IDS, params.optString("objectIds"));
                args.put(TIME, params.optString("time"));
                args.put(GEOMETRY, params.optString("geometry"));
                args.put(GEOMETRY_TYPE, params.optString("geometryType"));
                args.put(IN_SR, params.optString("inSR"));
                args.put(SPATIAL_REL, params.optString("spatialRel"));
                args.put(OUT_FIELDS, params.optString("outFields"));
                args.put(RETURN_GEOMETRY, params.optString("returnGeometry"));
                args.put(MAX_ALLOWABLE_OFFSET, params.optString("maxAllowableOffset"));
                args.put(GEOMETRY_PRECISION, params.optString("geometryPrecision"));
                args.put(OUT_SR, params.optString("outSR"));
                args.put(RETURN_DISTINCT_VALUES, params.optString("returnDistinctValues"));
                args.put(RETURN_IDS_ONLY, params.optString("returnIdsOnly"));
                args.put(RETURN_COUNT_ONLY, params.optString("returnCountOnly"));
                args.put(RETURN_EXTENT_ONLY, params.optString("returnExtentOnly"));
                args.put(ORDER_BY_FIELDS, params.optString("orderByFields"));
                args.put(GROUP_BY_FIELDS_FOR_STATISTICS, params.optString("groupByFieldsForStatistics"));
                args.put(OUT_STATISTICS, params.optString("outStatistics"));
                args.put(RESULT_OFFSET, params.optString("resultOffset"));
                args.put(RESULT_RECORD_COUNT, params.optString("resultRecordCount"));

                FeatureLayerInfo featureLayer = getFeatureLayerInfo(serviceName, service);
                org.json.JSONObject result;
                try {
                    // Unlike the multi-layer query route, a null result here is an error, raised
                    // as a RuntimeException that the generic catch wraps again.
                    result = FeatureLayerResource.query(featureLayer, args);
                    if (result == null) {
                        String msg = "Error querying FeatureLayer";
                        throw new RuntimeException(msg);
                    }

                } catch (ADSException e) {
                    throw handleADSException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return result.toString();
            }
        });


        // (GENERATE RENDERER) {service_name}/{ext_name}/layers/0/generateRenderer (JSON object containing classificationDef)
        addRoute("generateRenderer", "layers/*", EXTENSION_NAME, new RouteEntry.ADSAction() {
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params, org.json.JSONObject service) {
                HashMap<String, String> args = new HashMap<String, String>();
                args.put(WHERE, params.optString("where"));
                // classificationDef is read with getString, unlike every other request parameter
                // in this file, which uses optString.
                args.put("classificationDef", params.getString("classificationDef"));

                FeatureLayerInfo featureLayer = getFeatureLayerInfo(serviceName, service);
                org.json.JSONObject result;
                try {
                    result = FeatureLayerResource.generateRenderer(featureLayer, args);
                    if (result == null) {
                        String msg = "Error generating renderer";
                        throw new RuntimeException(msg);
                    }

                } catch (ADSException e) {
                    throw handleADSException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return result.toString();
            }
        });

    }

    /**
     * Class Constructor.
     */
    public QueryFSRestRouter(String relationalType, String relationalCatalogJson) {

        // Initialize the router's data relationalType
        super(relationalType);

        // Parsed eagerly, so malformed catalog JSON fails when the router is built rather than on
        // the first request.
        catalogJson = new org.json.JSONObject(relationalCatalogJson);
    }

    /**
     * Wraps the base handling so that the static handlers, which hold no reference to this
     * instance, can reach this router's catalog.
     */
    @Override
    public String handle(String serviceName, AGSRequest request) throws Exception {
        rcJson.set(catalogJson);
        try {
            return super.handle(serviceName, request);
        } finally {
            // Cleared in finally, even when handling throws, so a reused thread does not carry
            // this router's catalog into a later request.
            rcJson.remove();
        }
    }

    @Override
    protected boolean isMatchingRoute(AGSRequest request, RouteEntry route) {
        boolean match = false;
        // The extension name is compared case-sensitively here, though RouteEntry.matches ignores
        // case, so a request with extension "featureserver" matches no route of this router.
        if (request.getExtensionName() != null && EXTENSION_NAME.equals(request.getExtensionName())) {
            match = route.matches(request.getOperationName(), request.getResourceName(), EXTENSION_NAME);
        }
        return match;
    }

    /** Get the FeatureLayerInfo object from the cache or create it and place it in the cache. */
    private static FeatureLayerInfo getFeatureLayerInfo(String serviceName, org.json.JSONObject serviceJson) {
        // The cache is keyed by service name alone, so once an entry exists it is returned as is,
        // and neither serviceJson nor rcJson is read again for that name.
        FeatureLayerInfo featureLayerInfo;

        // Generate a cache key
        String cacheKey = CacheKeyGenerator.featureServerKey(serviceName);

        // Retrieve the feature layer info object from the cache
        featureLayerInfo = (FeatureLayerInfo) CacheFactory.getCache().get(cacheKey);

        // If the feature layer info object is not in the cache...
        if (featureLayerInfo == null) {
            // On a miss, the info is built from rcJson, which holds a catalog only while handle
            // runs on this thread, and from the service JSON passed in by the route.
            try {

                // This is built from the catalog of the router handling this request.
                RelationalCatalogInfo relationalCatalogInfo = new RelationalCatalogInfo(rcJson.get());

                // Build the feature layer info from the relational catalog and the service JSON
                featureLayerInfo = FeatureLayerResource.createFeatureLayerInfo(relationalCatalogInfo, serviceJson);

                // This RuntimeException is caught by the Throwable clause below and wrapped once
                // more.
                if (featureLayerInfo == null) {
                    String msg = "Feature layer info object is null.";
                    throw new RuntimeException(msg);
                }

                // Put the newly retrieved feature layer info object in the cache
                CacheFactory.getCache().put(cacheKey, featureLayerInfo);
            } catch (ADSException e) {
                // ADSException is a RuntimeException, as handleADSException returns it as one. It
                // is rethrown unchanged here, ahead of the Throwable clause that would otherwise
                // wrap it.
                throw e;
            } catch (Throwable ex) {
                // Anything else, Errors included, leaves wrapped in a RuntimeException, and
                // nothing is cached.
                throw new RuntimeException(ex);
            }
        }

        return featureLayerInfo;
    }

    /**
     * Decides how an ADSException leaves a route handler. A log code whose service logability is
     * ALL or FL_ONLY lets the original exception pass through; any other code is logged at debug
     * level and hidden inside a plain RuntimeException.
     */
    private static RuntimeException handleADSException(ADSException e){
        ADSLogCode errorCode = e.getLogCode();
        ADSLogCode.ServiceLogability serviceLogability = errorCode.appliesToService();
        if (serviceLogability == ADSLogCode.ServiceLogability.ALL || serviceLogability == ADSLogCode.ServiceLogability.FL_ONLY) {

            return e;
        } else {
            // Only wrapped exceptions are logged here; pass-through ones are left to whoever
            // catches them.
            LOGGER.debug(errorCode,e);
            return new RuntimeException(e);
        }
    }

}
