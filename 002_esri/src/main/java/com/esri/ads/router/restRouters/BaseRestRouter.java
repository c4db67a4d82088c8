/*
 * Base for routers that look up a request's route in a static set of RouteEntry objects shared by
 * all subclasses, then run that route's action. The constructor parses the relational type JSON
 * and makes sure the dialects for it are registered. If setServiceCongfig is called before handle,
 * the service JSON it sets is passed to the action. Subclasses register routes through addRoute
 * and decide what matches through isMatchingRoute.
 */
package com.esri.ads.router.restRouters;

import com.esri.ads2.factory.DialectRegistry;
import com.esri.client.AGSRequest;
import com.esri.client.util.ClientUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

public abstract class BaseRestRouter implements IRestRouter {

    public static final String PORTAL_TID = "PORTAL_TID";
    /**
     * Registry of every route known to the routers.
     */
    protected static Set<RouteEntry> routeEntries = new HashSet<RouteEntry>();
    /**
     * Stays null until setServiceCongfig is called, and handle passes it on as it is.
     */
    protected JSONObject serviceJSON;
    protected JSONObject relationalTypeJson;

    protected BaseRestRouter(String relationalType) {
        this.relationalTypeJson = new JSONObject(relationalType);
        DialectRegistry.ensureDialectsRegistered(relationalTypeJson);
    }

    public void setServiceCongfig(String serviceJSON) {
        this.serviceJSON = new JSONObject(serviceJSON);
    }

    public String handle(final String serviceName, final AGSRequest request) throws Exception {
        final RouteEntry route = lookupRouteFor(request);

        final PathParams pathParams = new PathParams(request);
        return route.getAction().handleRequest(serviceName, pathParams, request.getOperationInput(), serviceJSON);

    }

    protected static void addRoute(final String operation, final String path, final String extension,
                                   final RouteEntry.ADSAction action) {
        routeEntries.add(new RouteEntry(operation, path, extension, action));
    }

    /**
     * Routes are scanned in HashSet order, so when several match, which one wins is not fixed. If
     * none matches, a RuntimeException naming the resource and operation is thrown.
     */
    protected RouteEntry lookupRouteFor(AGSRequest request) {
        for (RouteEntry route : routeEntries) {
            if (isMatchingRoute(request, route)) {
                return route;
            }
        }

        final String msg = "operation not implemented yet. " +
                "\"" + request.getResourceName() + ": " + request.getOperationName() + "\"";
        ClientUtil.logger().log(Level.SEVERE, "Runtime exception at lookupRouteFor.");
        throw new RuntimeException(msg);
    }

    protected abstract boolean isMatchingRoute(AGSRequest request, RouteEntry route);

    /**
     * Returns null by default; subclasses may override it to supply response properties.
     */
    public String getResponseProperties() {
        return null;
    }
}
