/*
 * Answers legacy catalog REST requests for one relational catalog server by reading its JSON
 * config, building its connector and keeping that connector's catalog service, if it has one.
 * handleRequest splits the resource name on "/" and routes "entities" to the table list and
 * "entities/<id>" to one table's details. Every other path throws the deprecated REST API error.
 * Both handlers serialize the catalog result to JSON and return it as UTF-8 bytes, and getSchema
 * returns null.
 */
package com.esri.insights.legacy;

import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.AGSSchemaRequest;
import com.esri.client.AGSSchemaResponse;
import com.esri.client.AGSService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExtensionManager;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.metadata.CatalogService;
import com.esri.insights.api.metadata.CatalogServiceProvider;
import com.esri.insights.enterprise.RelationalCatalogServerService;
import com.esri.insights.rcs.RelationalCatalogServer;
import com.google.common.base.Charsets;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;

import static com.esri.insights.api.json.JsonUtils.fromJson;
import static com.esri.insights.api.json.RestApi.toJson;

public class RelationalCatalogRequestHandler implements AGSService {
    private static final Logger LOG = LoggerFactory.getLogger(RelationalCatalogRequestHandler.class);
    /**
     * Null when the connector does not implement CatalogServiceProvider, in which case both
     * request handlers throw UnsupportedOperationException.
     */
    private final CatalogService catalogService;

    public RelationalCatalogRequestHandler(final String serviceConfigJSON,
                                           final ServiceBundle services) {

        // The connector type named in the config selects the factory that ExtensionManager has
        // registered for it.
        RelationalCatalogServer rcs = fromJson(serviceConfigJSON, RelationalCatalogServer.class);
        ConnectorFactory connectorFactory = ExtensionManager.INSTANCE.newInstance(rcs.getConnector());

        final Map<String, String> rcsSettings = RelationalCatalogServerService.getSettings(rcs);
        final Connector connector = connectorFactory.create(rcs.getId(), rcsSettings, services);
        catalogService = connector instanceof CatalogServiceProvider ? ((CatalogServiceProvider) connector).getCatalogService() : null;
    }

    @Override
    public AGSResponse handleRequest(AGSRequest agsRequest) {
        // String.split drops trailing empty strings, so "entities/" yields just ["entities"] and
        // is routed to the table list.
        final Deque<String> parts = new ArrayDeque<>(Arrays.asList(agsRequest.getResourceName().split("/")));
        String top;
        if (!parts.isEmpty()) {
            top = parts.pop();
            // For example, "entities/abc" becomes [entities, abc]: popping "entities" leaves one
            // part, so "abc" goes to handleTableDetails, while "entities/a/b" leaves two parts and
            // falls to the deprecated error.
            if ("entities".equals(top) && parts.isEmpty()) {
                return this.handleTables();
            } else if ("entities".equals(top) && parts.size() == 1) {
                return this.handleTableDetails(parts.pop());
            } else {
                throw Errors.DECPRECATED_REST_API.exception();
            }
        } else {
            throw Errors.UNKNOWN.exception("invalid url");
        }
    }

    private AGSResponse handleTableDetails(final String tableId) {
        if (catalogService != null) {
            // The path segment comes straight from the request URL, so it is turned into a table
            // through createTableFromUntrustedSource before the catalog is queried, not passed as
            // a table directly.
            return AGSResponse.newInstance(toJson(catalogService.getTableDetails(catalogService.createTableFromUntrustedSource(tableId))).getBytes(Charsets.UTF_8), null);
        }
        throw new UnsupportedOperationException("connector does not support metadata");
    }

    private AGSResponse handleTables() {
        if (catalogService != null) {
            return AGSResponse.newInstance(toJson(catalogService.getTables()).getBytes(Charsets.UTF_8), null);
        }
        throw new UnsupportedOperationException("connector does not support metadata");
    }

    @Override
    public AGSSchemaResponse getSchema(AGSSchemaRequest agsSchemaRequest) {
        return null;
    }
}
