/*
 * Answers requests for one stored relational catalog server item and is built new for each request
 * from the item's JSON: its id, its name and its text holding the connection properties. handle
 * splits the resource path on slashes into a deque, and the route methods pop segments from it
 * left to right. In admin mode the handler reads or replaces the stored connection properties.
 * Otherwise the constructor decrypts them, creates a connector and keeps its catalog service,
 * which serves the table list, metadata, table details, sample data and candidate key routes.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.HttpServletResponseUtils;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExtensionManager;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestFormat;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.metadata.CatalogService;
import com.esri.insights.api.metadata.CatalogServiceProvider;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.desktop.ConnectorFactoryJDBCDesktop;
import com.esri.insights.desktop.connector.DesktopServiceBundle;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.services.RelationalCatalogServerService;
import com.esri.insights.desktop.services.RelationalDatastoreTypeServiceDesktop;
import com.esri.insights.rcs.ConnectionProperties;
import com.esri.insights.rcs.RelationalCatalogServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class RequestHandlerRCS {
    /**
     * These keys nest properties as jsonProperties.connectionProperties. That shape is used in the
     * JSON read into RelationalCatalogServer, in the admin metadata reply and in the edit input.
     */
    public static final String JSON_PROPERTIES = "jsonProperties";
    public static final String CONNECTION_PROPERTIES = "connectionProperties";
    private final boolean isAdmin;
    private final String itemId;
    private final String serviceName;
    private final ConnectionProperties connectionProperties;
    /**
     * This is null in admin mode, where no connector is made. Otherwise it is always set, because
     * the constructor throws when the connector offers no catalog service.
     */
    private final CatalogService<? extends Column> catalogService;

    @SuppressWarnings("unchecked")
    public RequestHandlerRCS(boolean isAdmin, Json rcsJson, DesktopServiceBundle services) {
        this.isAdmin = isAdmin;
        itemId = rcsJson.toJsonNode().get("id").asText();
        serviceName = rcsJson.toJsonNode().get("name").asText();
        // These are the properties as stored in the item, and admin replies return them in this
        // form.
        connectionProperties = JsonUtils.fromJson(rcsJson.toJsonNode().get("text").toString(), ConnectionProperties.class);

        if (!isAdmin) {
            // Only the non-admin branch decrypts the properties and creates a connector.
            ConnectionProperties clearTextProperties = RelationalCatalogServerService.decryptConnectionProperties(connectionProperties);

            Json catalogServiceJson = new Json();
            catalogServiceJson.put("serviceName", serviceName);
            catalogServiceJson.put(JSON_PROPERTIES, new Json().put(CONNECTION_PROPERTIES, JsonUtils.toJsonNode(clearTextProperties)));

            // The decrypted properties are wrapped as serviceName plus
            // jsonProperties.connectionProperties and then read back as a RelationalCatalogServer.
            // That object supplies the datastore type, the connector name and the id.
            RelationalCatalogServer rcs = JsonUtils.fromJson(catalogServiceJson.toJsonNode().toString(), RelationalCatalogServer.class);

            String rdt = rcs.getConnectionProperties().getRelationalDatastoreType();
            RelationalDatastoreTypeInfo relationalDatastoreTypeInfo =
                    RelationalDatastoreTypeServiceDesktop.getInstance()
                            .getRelationalDatastoreType(rdt);
            ConnectorFactory connectorFactory;
            // Types flagged as generic internally use the desktop JDBC factory. Any other type
            // loads the connector named by the server through ExtensionManager.
            if (relationalDatastoreTypeInfo.isGenericInternally()) {
                connectorFactory = new ConnectorFactoryJDBCDesktop();
            } else {
                connectorFactory = ExtensionManager.INSTANCE.newInstance(rcs.getConnector());
            }

            Map<String, String> rcsSettings = RelationalCatalogServerService.getSettings(rcs, relationalDatastoreTypeInfo, connectorFactory);
            Connector<?> connector = connectorFactory.create(rcs.getId(), rcsSettings, services);
            // A connector that is not a CatalogServiceProvider fails construction with
            // IllegalArgumentException.
            if (connector instanceof CatalogServiceProvider) {
                catalogService = ((CatalogServiceProvider) connector).getCatalogService();
            } else {
                throw new IllegalArgumentException("Unexpected connector type: " + rcs.getId());
            }
        } else {
            catalogService = null;
        }
    }

    /**
     * Writes UTF-8 JSON and closes the stream, so nothing may be written to the response
     * afterwards.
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

    void handle(HttpServletRequest request, HttpServletResponse response, String path) {
        // String.split drops trailing empty strings. So entities/ gives [entities], an empty path
        // gives one empty element, and / gives no elements.
        Deque<String> parts = new ArrayDeque<>(Arrays.asList(path.split("/")));
        if (isAdmin) {
            handleAdmin(parts, request, response);
        } else {
            handleRest(parts, request, response);
        }
    }

    private void handleAdmin(Deque<String> parts, HttpServletRequest request, HttpServletResponse response) {
        String top = parts.pop();
        // An empty resource, as from .../RelationalCatalogServer or .../RelationalCatalogServer/,
        // returns the metadata. edit is accepted only as the last segment.
        if (StringUtils.isEmpty(top)) {
            handleConnectionMetaData(response);
        } else if ("edit".equals(top) && parts.isEmpty()) {
            handleConnectionEdit(request, response);
        } else {
            throw Errors.UNKNOWN.exception("invalid url");
        }
    }

    /**
     * Returns the stored, not decrypted, properties in the jsonProperties.connectionProperties
     * shape that handleConnectionEdit reads back. It also includes a portal item entry carrying
     * the item id.
     */
    private void handleConnectionMetaData(HttpServletResponse response) {
        Json adminInfo = new Json();
        Json connectionProps = new Json();
        connectionProps.put(CONNECTION_PROPERTIES, JsonUtils.toJsonNode(connectionProperties));
        adminInfo.put(JSON_PROPERTIES, connectionProps);
        adminInfo.put("serviceName", serviceName);
        adminInfo.put("type", "RelationalCatalogServer");
        Json portalProperties = new Json();
        Json portalItem = new Json();
        portalItem.put("itemID", itemId);
        portalItem.put("type", "Relational Database Connection");
        portalProperties.put("isHosted", true);
        portalProperties.put("portalItems", Collections.singletonList(portalItem));
        adminInfo.put("portalProperties", portalProperties);
        sendResponse(response, adminInfo);
    }

    private void handleConnectionEdit(HttpServletRequest request, HttpServletResponse response) {
        // The service parameter must hold JSON with clear-text
        // jsonProperties.connectionProperties. These are encrypted before being saved as the
        // item's text, which is the field the constructor reads.
        JsonNode service = JsonUtils.toJsonNode(request.getParameter("service"));
        ConnectionProperties cleartextJson = JsonUtils.fromJson(service.get(JSON_PROPERTIES).get(CONNECTION_PROPERTIES), ConnectionProperties.class);
        ConnectionProperties encryptedJson = RelationalCatalogServerService.encryptConnectionProperties(cleartextJson);
        ItemStore.update(itemId,
                ItemStore.ANY_FOLDER,
                null,
                null,
                JsonUtils.toJsonNode(encryptedJson).toString(),
                null,
                null,
                null);
        Json success = new Json();
        success.put("status", "success");
        sendResponse(response, success);
    }

    /**
     * Routes on what follows entities: entities lists tables, entities/metadata gives metadata,
     * entities/t1 gives details for t1, and entities/t1/sampleData runs an action. Any other first
     * segment raises the deprecated API error, and a path with no segments, such as /, is an
     * invalid url.
     */
    private void handleRest(Deque<String> parts, HttpServletRequest request, HttpServletResponse response) {
        if (!parts.isEmpty()) {
            String top = parts.pop();
            if (!"entities".equals(top)) {
                throw Errors.DECPRECATED_REST_API.exception();
            }
            if (parts.isEmpty()) {
                handleTables(response);
            } else if (parts.size() == 1 && "metadata".equals(parts.getFirst())) {
                handleMetaData(response);
            } else if (parts.size() == 1) {
                handleTableDetails(response, parts.pop());
            } else {
                handleEntityAction(request, response, parts);
            }
        } else {
            throw Errors.UNKNOWN.exception("invalid url");
        }
    }

    private void handleEntityAction(HttpServletRequest request, HttpServletResponse response, Deque<String> parts) {
        // Only the first two segments are read, so entities/t1/sampleData/x still returns sample
        // data.
        String tableId = parts.pop();
        String action = parts.pop();
        switch (action.toLowerCase(Locale.ENGLISH)) {
            case "sampledata":
                handleSampleData(request, response, tableId);
                break;
            case "candidatekeycolumns":
                handleCandidateKeyColumns(request, response, tableId);
                break;
            default:
                throw Errors.DECPRECATED_REST_API.exception();
        }
    }

    private void handleTableDetails(HttpServletResponse response, String tableId) {
        // Reached only when not in admin mode, because handle sends admin requests to handleAdmin.
        if (catalogService != null) {
            // The table id comes straight from the URL, so the table is built through the
            // catalog's untrusted-source factory.
            Table table = catalogService.createTableFromUntrustedSource(tableId);
            sendResponse(response, catalogService.getTableDetails(table));
        } else {
            throw new UnsupportedOperationException("connector does not support metadata");
        }
    }

    private void handleMetaData(HttpServletResponse response) {
        if (catalogService != null) {
            sendResponse(response, catalogService.getMetaData());
        } else {
            throw new UnsupportedOperationException("connector does not support metadata");
        }
    }

    private void handleTables(HttpServletResponse response) {
        if (catalogService != null) {
            sendResponse(response, catalogService.getTables());
        } else {
            throw new UnsupportedOperationException("connector does not support metadata");
        }
    }

    @SuppressWarnings("unchecked")
    private void handleCandidateKeyColumns(HttpServletRequest request, HttpServletResponse response, String tableId) {
        if (catalogService != null) {
            Table table = catalogService.createTableFromUntrustedSource(tableId);
            // Streams the candidate key columns as JSON into the response output. The catalog call
            // is given the cancellation service built by the cancellable response.
            HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON,
                    (outputStream, cancellationServiceFactory) ->
                            RestApi.toJsonSilent(catalogService.getCandidateKeyColumns(table, cancellationServiceFactory.build(null)), outputStream));
        } else {
            throw new UnsupportedOperationException("connector does not support metadata");
        }
    }

    @SuppressWarnings("unchecked")
    private void handleSampleData(HttpServletRequest request, HttpServletResponse response, String tableId) {
        if (catalogService != null) {
            Table table = catalogService.createTableFromUntrustedSource(tableId);
            // Uses the same streaming pattern as candidate key columns but writes the table
            // preview.
            HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON,
                    (outputStream, cancellationServiceFactory) ->
                            RestApi.toJsonSilent(catalogService.getTablePreview(table, cancellationServiceFactory.build(null)), outputStream));
        } else {
            throw new UnsupportedOperationException("connector does not support metadata");
        }
    }
}
