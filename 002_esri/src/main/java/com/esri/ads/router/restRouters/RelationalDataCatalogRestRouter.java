/*
 * Serves RelationalDataCatalogServer REST requests that list a service's catalog entities or show
 * one entity's details, fields or related entities. Each route registered in the static block gets
 * a RelationalCatalogInfo from getRCSupport, which caches it by service name and builds it from
 * the request's service JSON on a miss. The route then passes it, with the entity id from the
 * path, to a new RelationalCatalogResource. ADSExceptions go through handleADSException, which
 * lets through those whose logability is ALL or RCS_ONLY and logs and wraps the rest. Responses
 * carry an empty ETag.
 */
package com.esri.ads.router.restRouters;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads2.arcgis.CacheKeyGenerator;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.rest.RelationalCatalogResource;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.client.cache.CacheFactory;

import org.json.JSONArray;

/**
 * Class that handles the relational data catalog specific routes.
 *
 */

public class RelationalDataCatalogRestRouter extends BaseRestRouter {

    /**
     * Used only by handleADSException, for exceptions that are wrapped rather than passed through.
     */
    private static final ADSLogger LOGGER = ADSLoggerFactory.getLogger(RelationalDataCatalogRestRouter.class);


    /**
     * Operation name and path key used by the entity routes.
     */
    public static final String ENTITY = "entities";
    /** This is the name of the extension that the routes in this class will be handling. */
    public static final String EXTENION_NAME = "RelationalDataCatalogServer";

    static {


        // Lists the entities in the catalog. A null listing raises a NullPointerException at
        // toString, which the generic catch wraps in a RuntimeException.
        addRoute(ENTITY, ENTITY, EXTENION_NAME,
                new RouteEntry.ADSAction() {
                    @Override
                    public String handleRequest(String serviceName, PathParams pathParams, JSONObject params,
                                                org.json.JSONObject service) {
                        String retVal;

                        // Fetched outside the try, so its failures do not pass through
                        // handleADSException.
                        RelationalCatalogInfo relationalCatalogInfo = getRCSupport(service, serviceName);
                        RelationalCatalogResource resource = new RelationalCatalogResource();

                        try {
                            org.json.JSONObject entities = resource.listEntities(relationalCatalogInfo);
                            retVal = entities.toString();
                        } catch (ADSException e) {
                            throw handleADSException(e);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                        return retVal;
                    }
                });
        // Details of one entity, identified by the path parameter stored under the "entities" key.
        addRoute(ENTITY, "entities/*", EXTENION_NAME, new RouteEntry.ADSAction() {
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params, org.json.JSONObject service) {
                String retVal;
                String entityCatalogId = pathParams.getValue(ENTITY);
                RelationalCatalogInfo relationalCatalogInfo = getRCSupport(service, serviceName);
                RelationalCatalogResource resource = new RelationalCatalogResource();

                try {
                    org.json.JSONObject entityDetails = resource.getEntityDetails(relationalCatalogInfo, entityCatalogId);
                    retVal = entityDetails.toString();
                } catch (ADSException e) {
                    throw handleADSException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return retVal;
            }
        });
        // Fields of one entity, identified the same way as in the details route.
        addRoute(ENTITY, "entities/*/fields", EXTENION_NAME, new RouteEntry.ADSAction() {
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params, org.json.JSONObject service) {
                String retVal;
                String entityCatalogId = pathParams.getValue(ENTITY);
                RelationalCatalogInfo relationalCatalogInfo = getRCSupport(service, serviceName);
                RelationalCatalogResource resource = new RelationalCatalogResource();

                try {
                    org.json.JSONObject fields = resource.listFields(relationalCatalogInfo, entityCatalogId);
                    retVal = fields.toString();
                } catch (ADSException e) {
                    throw handleADSException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return retVal;
            }
        });
        // Related entities of one entity, returned as {"relatedEntities":[...]}.
        addRoute(ENTITY, "entities/*/relatedEntities", EXTENION_NAME, new RouteEntry.ADSAction() {
            @Override
            public String handleRequest(String serviceName, PathParams pathParams, JSONObject params, org.json.JSONObject service) {
                String retVal;

                String entityCatalogId = pathParams.getValue(ENTITY);
                RelationalCatalogInfo relationalCatalogInfo = getRCSupport(service, serviceName);
                RelationalCatalogResource resource = new RelationalCatalogResource();

                try {
                    JSONArray joins = resource.listJoins(relationalCatalogInfo, entityCatalogId);
                    org.json.JSONObject container = new org.json.JSONObject();
                    // When no joins array comes back, the response is an empty object {} rather
                    // than an empty list.
                    if (joins != null) {
                        container.put("relatedEntities", joins);
                    }
                    retVal = container.toString();
                } catch (ADSException e) {
                    throw handleADSException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return retVal;
            }
        });

    }

    /**
     * Holds no catalog of its own; each route builds its catalog info from the service JSON.
     */
    public RelationalDataCatalogRestRouter(String relationalType) {
        super(relationalType);
    }

    @Override
    protected boolean isMatchingRoute(AGSRequest request, RouteEntry route) {
        boolean match = false;
        // A case-sensitive extension check runs before the case-insensitive RouteEntry.matches, so
        // only the exact name RelationalDataCatalogServer is routed here.
        if (request.getExtensionName() != null && EXTENION_NAME.equals(request.getExtensionName())) {
            match = route.matches(request.getOperationName(), request.getResourceName(), EXTENION_NAME);
        }
        return match;
    }

    /**
     * Returns the response properties, with an empty ETag so that clients do not cache the response.
     *
     * @return the response properties as a JSON string
     */

    @Override
    public String getResponseProperties() {
        // Add additional response properties to disable etag caching on the client side
        JSONObject responseProperties = new JSONObject()
                .put("ETag","" );
        return responseProperties.toString();
    }

    /**
     * Get the RelationalCatalogInfo object from the cache or create it and place it in the cache.
     */
    private static RelationalCatalogInfo getRCSupport(org.json.JSONObject serviceJson, String serviceName) {
        // Keyed by service name alone, so a cached entry is returned without reading serviceJson.
        RelationalCatalogInfo relationalCatalogInfo;

        // Generate a cache key
        String cacheKey = CacheKeyGenerator.relationalCatalogServerKey(serviceName);

        // Retrieve the relational catalog info object from the cache
        relationalCatalogInfo = (RelationalCatalogInfo) CacheFactory.getCache().get(cacheKey);

        // If the relational catalog info object is not in the cache...
        if (relationalCatalogInfo == null) {

                // Built without a try block, so any exception from the constructor reaches the
                // route handler unwrapped, before the handler's own try.
                relationalCatalogInfo = new RelationalCatalogInfo(serviceJson);

                // Put the newly retrieved relationalCatalogInfo object in the cache
                CacheFactory.getCache().put(cacheKey, relationalCatalogInfo);

        }


        return relationalCatalogInfo;
    }

    /**
     * Same pass-or-wrap rule as the feature router, but here the pass-through logability values
     * are ALL and RCS_ONLY; any other value is logged at debug level and wrapped in a
     * RuntimeException.
     */
    private static RuntimeException handleADSException(ADSException e){
        ADSLogCode errorCode = e.getLogCode();
        ADSLogCode.ServiceLogability serviceLogability = errorCode.appliesToService();
        if (serviceLogability == ADSLogCode.ServiceLogability.ALL || serviceLogability == ADSLogCode.ServiceLogability.RCS_ONLY) {

            return e;
        } else {
            LOGGER.debug(errorCode,e);
            return new RuntimeException(e);
        }
    }

}
