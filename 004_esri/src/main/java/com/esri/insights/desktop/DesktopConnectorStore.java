/*
 * Creates connectors from connector IDs. Two fixed IDs select either the hosted desktop connector
 * or a remote connector. Any other ID is resolved as a relational catalog server, whose stored,
 * encrypted connection settings are decrypted and handed to a connector factory. The hosted
 * connector wraps the store's DataSource together with ST_Geometry release info. That info is
 * loaded once per DataSource into a static cache shared by every store and evicted after an hour
 * without access, and fallback also returns the hosted connector.
 */
package com.esri.insights.desktop;

import com.esri.insights.ConnectorStore;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExtensionManager;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.connectors.postgresql.base.STGeometryRelease;
import com.esri.insights.connectors.postgresql.base.STGeometryReleaseLoader;
import com.esri.insights.connectors.remote.RemoteConnector;
import com.esri.insights.desktop.connector.DesktopConnector;
import com.esri.insights.desktop.connector.DesktopServiceBundle;
import com.esri.insights.desktop.services.RelationalCatalogServerService;
import com.esri.insights.desktop.services.RelationalDatastoreTypeServiceDesktop;
import com.esri.insights.rcs.ConnectionProperties;
import com.esri.insights.rcs.RelationalCatalogServer;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DesktopConnectorStore implements ConnectorStore {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopConnectorStore.class);

    private final DataSource dataSource;
    private final Function<String, Json> rcsSearchFunction;
    private final DesktopServiceBundle services;

    private final static LoadingCache<DataSource, Optional<STGeometryRelease>> stGeometryReleases =
            CacheBuilder.newBuilder()
                    .expireAfterAccess(1, TimeUnit.HOURS)
                    .build(new STGeometryReleaseLoader());

    public DesktopConnectorStore(DataSource dataSource,
                                 Function<String, Json> rcsSearchFunction,
                                 DesktopServiceBundle services) {

        this.dataSource = dataSource;
        this.rcsSearchFunction = rcsSearchFunction;
        this.services = services;
    }

    RelationalCatalogServer getRelationalCatalogServer(String connectorId) {
        // The ID is expected in the form folder/name, and only the second segment is searched:
        // "x/server1" looks up "server1", while an ID without a slash throws
        // ArrayIndexOutOfBoundsException here.
        String[] folderAndName = connectorId.split("/");
        String name = folderAndName[1];
        Json serviceJson = rcsSearchFunction.apply(name);

        if (serviceJson == null)
            throw Errors.RCS_NOT_EXISTS.exception();

        // The search result's "text" field carries the encrypted connection properties as JSON; it
        // is serialized back to a string and parsed into ConnectionProperties before decryption.
        ConnectionProperties encryptedProperties =
                JsonUtils.fromJson(serviceJson.toJsonNode().get("text").toString(), ConnectionProperties.class);

        ConnectionProperties clearTextConnection = RelationalCatalogServerService
                .decryptConnectionProperties(encryptedProperties);

        // The server name comes from the search result, not from the connector ID.
        String serviceName = serviceJson.toJsonNode().get("name").asText();

        return new RelationalCatalogServer(
                serviceName,
                new RelationalCatalogServer.JsonProperties(clearTextConnection),
                null);
    }

    private Connector createUserManagedConnector(String connectorId) {
        try {
            RelationalCatalogServer rcs = getRelationalCatalogServer(connectorId);

            String rdt = rcs.getConnectionProperties().getRelationalDatastoreType();
            RelationalDatastoreTypeInfo relationalDatastoreTypeInfo = RelationalDatastoreTypeServiceDesktop.getInstance().getRelationalDatastoreType(rdt);

            ConnectorFactory connectorFactory;

            // Datastore types that are handled generically use the desktop JDBC factory; any other
            // type gets a factory that the extension manager creates from the connector named in
            // the server record.
            if (relationalDatastoreTypeInfo.isGenericInternally()) {
                connectorFactory = new ConnectorFactoryJDBCDesktop();
            } else {
                connectorFactory = ExtensionManager.INSTANCE.newInstance(rcs.getConnector()) ;
            }

            Map<String, String> rcsSetting = RelationalCatalogServerService.getSettings(rcs, relationalDatastoreTypeInfo, connectorFactory);
            return connectorFactory.create(connectorId, rcsSetting, services);
        } catch (Exception e) {
            // Every failure, including a missing catalog server, is rethrown through
            // InsightsException.propagate.
            throw InsightsException.propagate(e);
        }
    }

    private DesktopConnector createHostedConnector() {
        try {
            // The first lookup for a DataSource runs the release loader; an empty result means
            // there is no release info, and it is passed on as null.
            Optional<STGeometryRelease> stGeometryRelease = stGeometryReleases.get(dataSource);
            return new DesktopConnector(dataSource, services, stGeometryRelease.orElse(null));
        } catch (ExecutionException e) {
            LOG.error("failed to retrieve STGeometry release info", e);
            // The cache wraps loader failures in ExecutionException, so the root cause is what
            // gets propagated after logging.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            throw InsightsException.propagate(rootCause);
        }
    }

    @Override
    public Connector create(String connectorId) {
        Connector connector;
        if ("desktop-connector".equals(connectorId)) {
            connector = createHostedConnector();
        } else if ("remote-connector".equals(connectorId)) {
            connector = new RemoteConnector(services);
        } else {
            connector = createUserManagedConnector(connectorId);
        }
        return connector;
    }

    @Override
    public DesktopConnector fallback() {
        return createHostedConnector();
    }


}
