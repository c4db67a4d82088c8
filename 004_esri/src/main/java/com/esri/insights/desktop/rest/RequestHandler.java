/*
 * Routes each desktop REST request by its path to a handler and writes a JSON reply. handle takes
 * the path info, or the servlet path when that is absent, and creates a request context for the
 * desktop user. It then calls handleOrgResource, which tries the fixed paths first and then
 * regular expressions whose named groups supply the service name, the admin flag and the remaining
 * resource path. The catalog server, workspace, feature server and insights routes each get a new
 * RequestServiceDesktop pointed at the local portal. Any exception that escapes a route is turned
 * into a JSON error body by handle.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.DesktopPortal;
import com.esri.insights.desktop.DesktopUser;
import com.esri.insights.desktop.RequestServiceDesktop;
import com.esri.insights.desktop.connector.DesktopServiceBundle;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.esri.insights.desktop.services.RelationalDatastoreTypeServiceDesktop;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.utils.URIBuilder;

public class RequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RequestHandler.class);

    private static final Pattern REST_INFO = Pattern.compile("/rest/info");

    private static final Pattern RELATIONAL_DATASTORE_TYPE = Pattern.compile("/admin/data/relationalDatastoreTypes");

    private static final Pattern CACHE_CLEAR = Pattern.compile("/rest/cache/clear");

    /**
     * The type group accepts /rest or /admin as prefix, unlike the workspace and feature server
     * patterns, which use /rest/admin/. The separator before RelationalCatalogServer is any single
     * character because the dot is unescaped. For example,
     * /rest/services/Hosted/sales/RelationalCatalogServer/entities/t1 gives type rest, rcs sales
     * and resource entities/t1.
     */
    private static final Pattern RELATIONAL_CATALOG_SERVER = Pattern.compile("/(?<type>rest|admin)/services/Hosted/(?<rcs>.*)(/|.)RelationalCatalogServer/?(?<resource>.*)$");

    private static final Pattern INSIGHTS = Pattern.compile("/rest/insights/?(?<resource>.*)$");

    /**
     * Only the presence of the admin group matters. resource is empty rather than null when
     * nothing follows, so /rest/admin/services/Hosted/ws/WorkspaceServer gives admin set,
     * workspace ws and an empty resource.
     */
    private static final Pattern WORKSPACE_SERVER = Pattern.compile("/rest/(?<admin>admin/)?services/Hosted/(?<workspace>.*)/WorkspaceServer/?(?<resource>.*)$");

    private static final Pattern FEATURE_SERVER = Pattern.compile("/rest/(?<admin>admin/)?services/Hosted/(?<featureserver>.*)/FeatureServer/?(?<resource>.*)$");


    public RequestHandler() {
        LOG.trace("RequestHandler constructed");
    }

    private static void handleInfo(HttpServletResponse resp) {
        sendResponse(resp, InfoService.getInfo());
    }

    /**
     * Writes the object as UTF-8 JSON and closes the output stream, so this must be the last write
     * to the response. The HTTP status is not changed here, and an IOException is rethrown through
     * InsightsException.propagate.
     */
    static void sendResponse(HttpServletResponse resp, Object jsonSerializableObject) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            ServletOutputStream outputStream = resp.getOutputStream();
            outputStream.write(toJson(jsonSerializableObject));
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    private static byte[] toJson(Object jsonSerializableObject) {
        return JsonUtils.toJson(jsonSerializableObject).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The body code is always 500, while subcode carries the caller's code, so an error with code
     * 404 yields code 500, subcode 404. params is left out when it is null or empty.
     */
    private static void sendError(HttpServletResponse resp, Exception e, int code, Map<String, Object> params) {
        Json error = new Json().
                put("code", 500).
                put("subcode", code).
                put("message", e.getMessage());
        if (params != null && !params.isEmpty()) {
            error.put("params", JsonUtils.toJsonNode(params));
        }
        sendResponse(resp, new Json().
                put("error", error).
                toJsonNode());
    }

    protected static RequestServiceDesktop createRequestService(HttpServletRequest request) {
        try {
            String portalSharingUrl = new URIBuilder().
                    setScheme("http").
                    setHost("localhost").
                    setPort(DesktopPortal.PORT).
                    setPath("/sharing/rest").
                    build().
                    toURL().
                    toString();
            String token = request.getParameter("token");
            String referer = request.getHeader("Referer");
            return createRequestService(portalSharingUrl, token, referer);
        } catch (URISyntaxException | MalformedURLException e) {
            throw InsightsException.unknown("invalid url", e);
        }

    }

    private static RequestServiceDesktop createRequestService(String portalSharingUrl, String token, String referer) {
        return new RequestServiceDesktop(portalSharingUrl, token, referer);
    }

    private static void handleClearCache(HttpServletResponse resp) {
        Json success = new Json();
        success.put("success", true);
        sendResponse(resp, success);
    }

    private static void handleRelationalDatastoreTypes(HttpServletResponse response) {
        sendResponse(response, RelationalDatastoreTypeServiceDesktop.getBuiltInRelationalDatastoreTypes());
    }

    /**
     * A missing item raises RCS_NOT_EXISTS, which handle turns into a JSON error. A new service
     * bundle and RequestHandlerRCS are built for each request, so no connector is kept between
     * calls.
     */
    private static void handleRelationalCatalogServiceResource(HttpServletRequest req, HttpServletResponse resp, boolean isAdmin, String resource, String rcs) {
        Json rcsJson = ItemStore.findService(rcs, ItemType.RCS);
        if (rcsJson == null) {
            throw Errors.RCS_NOT_EXISTS.exception();
        }

        RequestServiceDesktop requestService = createRequestService(req);
        DesktopServiceBundle services = new DesktopServiceBundle(requestService);
        RequestHandlerRCS requestHandler = new RequestHandlerRCS(isAdmin, rcsJson, services);
        requestHandler.handle(req, resp, resource);
    }

    private static void handleFeatureServer(HttpServletRequest req, HttpServletResponse resp, boolean isAdmin, String resource, String name, RequestContext requestContext) {
        RequestHandlerFeatureServer.handle(req, resp, isAdmin, resource, name, RequestHandler.createRequestService(req), requestContext);
    }


    private static void handleWorkspaceResource(HttpServletRequest req, HttpServletResponse resp, String resource, String workspace, boolean isAdminRequest, RequestContext requestContext) {
        RequestHandlerWorkspace.handle(req, resp, workspace, resource, RequestHandler.createRequestService(req), isAdminRequest, requestContext);
    }

    /**
     * Declares IOException because the 404 branch uses the servlet's sendError.
     */
    private static void handleOrgResource(HttpServletRequest req, HttpServletResponse resp, String path, RequestContext requestContext) throws IOException {
        if (REST_INFO.matcher(path).matches()) {
            handleInfo(resp);
        } else if (RELATIONAL_DATASTORE_TYPE.matcher(path).matches()) {
            handleRelationalDatastoreTypes(resp);
        } else if (CACHE_CLEAR.matcher(path).matches()) {
            handleClearCache(resp);
        } else {
            // Patterns are tried in this order and the first full match wins. A path holding both
            // WorkspaceServer and a later RelationalCatalogServer goes to the catalog handler.
            Matcher matcher;
            if ((matcher = RELATIONAL_CATALOG_SERVER.matcher(path)).matches()) {
                handleRelationalCatalogServiceResource(req, resp, "admin".equals(matcher.group("type")), matcher.group("resource"), matcher.group("rcs"));
            } else if ((matcher = WORKSPACE_SERVER.matcher(path)).matches()) {
                handleWorkspaceResource(req, resp, matcher.group("resource"), matcher.group("workspace"), matcher.group("admin") != null, requestContext);
            } else if ((matcher = INSIGHTS.matcher(path)).matches()) {
                RequestServiceDesktop requestServiceDesktop = RequestHandler.createRequestService(req);

                // The insights service gets the whole remaining resource as one unsplit list
                // element.
                new InsightsServiceDesktop(req, resp, requestServiceDesktop, requestContext).handle(Collections.singletonList(matcher.group("resource")));
            } else if ((matcher = FEATURE_SERVER.matcher(path)).matches()) {
                handleFeatureServer(req, resp, matcher.group("admin") != null, matcher.group("resource"), matcher.group("featureserver"), requestContext);
            } else {
                // Unmatched paths get a plain container 404 instead of the JSON error body.
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    void handle(HttpServletRequest req, HttpServletResponse resp) {
        // getPathInfo is null when the servlet mapping consumes the whole path.
        String path = req.getPathInfo() != null ? req.getPathInfo() : req.getServletPath();
        try {
            RequestContext requestContext = new RequestContext(DesktopUser.INSTANCE);
            handleOrgResource(req, resp, path, requestContext);
        } catch (RequestException.AuthenticationError e) {
            sendResponse(resp, new Json().putObject("error", e.getError()).toJsonNode());
        } catch (InsightsException e) {
            LOG.error(e.getMessage(), e);
            sendError(resp, e, e.getError().getCode(), e.getError().getParams());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            sendError(resp, e, 500, null);
        }
    }
}
