/*
 * Maps a connector id to a Connector for the enterprise deployment. Three fixed ids select
 * built-in connectors. Any other id is read as the path of a RelationalCatalogServer service on
 * the site. That service's stored connection settings are loaded, given a decrypted password and
 * handed to the factory registered for its connector type. The data sources, data item provider
 * and service bundle are injected once and passed on to the connectors that use them.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExtensionManager;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connectors.enterprise.hosted.EnterpriseHostedConnector;
import com.esri.insights.connectors.enterprise.portal.DataItemProvider;
import com.esri.insights.connectors.enterprise.portal.PortalEnterpriseConnector;
import com.esri.insights.connectors.remote.RemoteConnector;
import com.esri.insights.rcs.ConnectionProperties;
import com.esri.insights.rcs.RelationalCatalogServer;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class EnterpriseConnectorStore implements ConnectorStore {

    private final DataSource insightsManagedDataSource;
    private final DataSource sdsManagedDataSource;
    private final DataItemProvider dataItemProvider;
    private final ServiceBundle services;

    public EnterpriseConnectorStore(DataSource insightsManagedDataSource, DataSource sdsManagedDataSource, DataItemProvider dataItemProvider, ServiceBundle services) {
        this.insightsManagedDataSource = insightsManagedDataSource;
        this.sdsManagedDataSource = sdsManagedDataSource;
        this.dataItemProvider = dataItemProvider;
        this.services = services;
    }


    private static Connector createUserManagedConnector(String connectorId, ServiceBundle services) {
        try {
            // A single slash splits folder from service, e.g. "sales/orders" gives folder "sales"
            // and service "orders", while "orders" gives folder "" and service "orders". An id
            // with two or more slashes counts as having no folder and uses only its first segment.
            String[] folderAndService = connectorId.split("/");
            boolean hasFolder = folderAndService.length == 2;
            String folder = hasFolder ? folderAndService[0] : "";
            String service = hasFolder ? folderAndService[1] : folderAndService[0];

            Service relationalCatalogService = SiteManager.getInstance().getServiceManager()
                    .getService(folder, service, "RelationalCatalogServer");
            // A missing service on the site is reported as RCS_NOT_EXISTS rather than producing a
            // null connector.
            if (relationalCatalogService == null) {
                throw Errors.RCS_NOT_EXISTS.exception();
            }
            RelationalCatalogServer rcs = JsonUtils.fromJson(relationalCatalogService.toJSON(false).toString(), RelationalCatalogServer.class);
            // Only the property named exactly "password" is decrypted; all other user properties
            // are kept as they are, in their original order.
            List<ConnectionProperties.UserProperty> userProperties = rcs.getConnectionProperties().getUserDefinedProperties()
                    .stream()
                    .map(userProperty -> {
                        if ("password".equals(userProperty.getName())) {
                            String encryptedPassword = userProperty.getValue();
                            String decryptedPassword = new Cryptographer()
                                    .decryptWithPrefix(encryptedPassword);
                            return new ConnectionProperties.UserProperty("password", decryptedPassword);
                        }
                        return userProperty;
                    })
                    .collect(Collectors.toList());
            // The server object is rebuilt around the new property list, keeping its id and
            // connector name, so the settings built below carry the decrypted password.
            rcs = new RelationalCatalogServer(
                    rcs.getId(),
                    new RelationalCatalogServer.JsonProperties(
                            new ConnectionProperties(
                                    rcs.getConnector(),
                                    userProperties
                            )
                    )
            );
            // The factory class is found by the connector name stored in the service, and a new
            // factory instance is made on every call.
            Class<? extends ConnectorFactory> factoryClass = ExtensionManager.INSTANCE.connectorType(rcs.getConnector());
            if (factoryClass == null) {
                throw Errors.UNKNOWN_CONNECTOR.exception("connector", rcs.getConnector());
            }
            ConnectorFactory connectorFactory = factoryClass.newInstance();
            Map<String, String> rcsSettings = RelationalCatalogServerService.getSettings(rcs);
            return connectorFactory.create(connectorId, rcsSettings, services);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Connector create(String connectorId) {
        Connector connector;
        // Ids are compared exactly, so any other spelling or case falls through to the site
        // service lookup.
        if ("connector-portal-enterprise".equals(connectorId)) {
            connector = new PortalEnterpriseConnector(dataItemProvider, services);
        } else if ("arcgis-relational-datastore".equals(connectorId)) {
            connector = new EnterpriseHostedConnector(insightsManagedDataSource, sdsManagedDataSource, services);
        } else if ("remote-connector".equals(connectorId)) {
            connector = new RemoteConnector(services);
        } else {
            connector = createUserManagedConnector(connectorId, services);
        }
        return connector;
    }

    @Override
    public Connector fallback() {
        // The fallback is a fresh hosted relational connector over the same two data sources on
        // each call.
        return new EnterpriseHostedConnector(insightsManagedDataSource, sdsManagedDataSource, services);
    }
}
