/*
 * Builds Connector instances for a connector id. Three reserved ids map to the portal, hosted
 * relational-datastore and remote connectors. Every other id is read as a RelationalCatalogServer
 * service path: its stored connection properties are loaded, the password is decrypted and the
 * result goes to a connector factory. Hosted connectors share a static, time-limited cache of
 * STGeometry release info keyed by data source. getUnauthorizedConnection reuses the same service
 * lookup but returns the catalog server with its password property removed instead of building a
 * connector.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExtensionManager;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;
import com.esri.insights.connectors.enterprise.hosted.EnterpriseHostedConnector;
import com.esri.insights.connectors.enterprise.portal.DataItemProvider;
import com.esri.insights.connectors.enterprise.portal.PortalEnterpriseConnector;
import com.esri.insights.connectors.postgresql.base.STGeometryRelease;
import com.esri.insights.connectors.postgresql.base.STGeometryReleaseLoader;
import com.esri.insights.connectors.remote.RemoteConnector;
import com.esri.insights.rcs.ConnectionProperties;
import com.esri.insights.rcs.RelationalCatalogServer;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class EnterpriseConnectorStore implements ConnectorStore {

    /**
     * Name of the user-defined connection property holding the encrypted password, and also the
     * settings key whose absence makes the caller's portal user name required instead.
     */
    private static final String PASSWORD = "password";
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseConnectorStore.class);
    /**
     * Shared by every store instance: each data source's STGeometry release is loaded by
     * STGeometryReleaseLoader on first request and loaded again on the first request more than an
     * hour after it was written, so an empty Optional is also kept for that hour.
     */
    private static final LoadingCache<DataSource, Optional<STGeometryRelease>> stGeometryReleasePool = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new STGeometryReleaseLoader());
    private final DataSource insightsManagedDataSource;
    private final DataSource sdsManagedDataSource;
    private final DataItemProvider dataItemProvider;
    /**
     * May be null, as in the store EnterpriseState builds for orphaned dataset cleanup;
     * createUserManagedConnector then skips its access check.
     */
    private final ServiceBundle services;
    private final RequestContext requestContext;

    public EnterpriseConnectorStore(DataSource insightsManagedDataSource, DataSource sdsManagedDataSource, DataItemProvider dataItemProvider,
                                    ServiceBundle services, RequestContext requestContext) {
        this.insightsManagedDataSource = insightsManagedDataSource;
        this.sdsManagedDataSource = sdsManagedDataSource;
        this.dataItemProvider = dataItemProvider;
        this.services = services;
        this.requestContext = requestContext;
    }

    /**
     * Splits the id on '/': "sales/orders" looks up service "orders" in folder "sales", while
     * "orders" looks it up with an empty folder. The service's JSON is re-parsed into a
     * RelationalCatalogServer; a missing service raises RCS_NOT_EXISTS, and that and any other
     * failure leave through InsightsException.propagate.
     */
    private static RelationalCatalogServer getRelationalCatalogServer(String connectorId) {
        try {
            String[] folderAndService = connectorId.split("/");
            boolean hasFolder = folderAndService.length == 2;
            String folder = hasFolder ? folderAndService[0] : "";
            String service = hasFolder ? folderAndService[1] : folderAndService[0];
            Service relationalCatalogService = SiteManager.getInstance().getServiceManager().getService(folder, service, "RelationalCatalogServer");
            if (relationalCatalogService == null) {
                throw Errors.RCS_NOT_EXISTS.exception();
            }
            return JsonUtils.fromJson(relationalCatalogService.toJSON(false).toString(), RelationalCatalogServer.class);
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Loads the catalog server, checks access, swaps the encrypted password for its decrypted
     * value, picks a connector factory from the datastore type and creates the connector from the
     * server's settings.
     */
    private Connector createUserManagedConnector(String connectorId, ServiceBundle services) {
        try {
            RelationalCatalogServer rcs = getRelationalCatalogServer(connectorId);

            // The access check against the server's portal item runs only when an enterprise
            // request service is present.
            if (services != null && services.requestService() instanceof RequestServiceEnterprise) {
                RCSAuthorizationService service = new RCSAuthorizationService((RequestServiceEnterprise) services.requestService());
                service.checkAccess(requestContext.getUser(), rcs.getItemId());
            }

            // Only the property named password is decrypted; all other user-defined properties
            // pass through unchanged and keep their order.
            List<ConnectionProperties.UserProperty> userProperties = rcs.getConnectionProperties().getUserDefinedProperties().stream()
                    .map(userProperty -> {
                        if (PASSWORD.equals(userProperty.getName())) {
                            String encryptedPassword = userProperty.getValueAsString();
                            String decryptedPassword = new Cryptographer().decryptWithPrefix(encryptedPassword);
                            return new ConnectionProperties.UserProperty(PASSWORD, decryptedPassword);
                        } else {
                            return userProperty;
                        }
                    })
                    .collect(Collectors.toList());

            // Rebuilds the server with the same id, connector and portal properties but the
            // decrypted list, so the settings derived below carry the plain password.
            rcs = new RelationalCatalogServer(rcs.getId(),
                    new RelationalCatalogServer.JsonProperties(
                            new ConnectionProperties(
                                    rcs.getConnector(),
                                    userProperties)
                    ),
                    rcs.getPortalProperties());

            RelationalDatastoreType rdt = RelationalDatastoreTypeService.getRelationalDatastoreType(rcs.getConnectionProperties().getRelationalDatastoreType());
            RelationalDatastoreTypes type = RelationalDatastoreTypes.fromId(rdt.getId());

            ConnectorFactory connectorFactory;
            // Types handled generically get the JDBC enterprise factory bound to the resolved
            // datastore type; otherwise the connector named by the server is instantiated through
            // the extension manager.
            if (type.isGenericInternally()) {
                connectorFactory = new ConnectorFactoryJDBCEnterprise(rdt);
            } else {
                connectorFactory = ExtensionManager.INSTANCE.newInstance(rcs.getConnector());
            }

            Map<String, String> rcsSettings = RelationalCatalogServerService.getSettings(rcs);
            // Without a stored password the connection relies on the caller's identity, so only a
            // named user is accepted; any other user gets a token-required authentication error.
            if (!rcsSettings.containsKey(PASSWORD)) {
                RequestContext.User user = requestContext.getUser();
                if (!(user instanceof RequestContext.NamedUser)) {
                    throw new RequestException.AuthenticationError(RequestException.TOKEN_REQUIRED, "Token required");
                }
                rcsSettings.put("portalUser", ((RequestContext.NamedUser) user).getName());
            }

            return connectorFactory.create(connectorId, rcsSettings, services);
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    private EnterpriseHostedConnector createHostedConnector() {
        try {
            // The cache key is the SDS data source, and an empty release becomes null for the
            // connector. A loader failure is logged, and its root cause is propagated rather than
            // the cache's ExecutionException.
            Optional<STGeometryRelease> stGeometryRelease = stGeometryReleasePool.get(sdsManagedDataSource);
            return new EnterpriseHostedConnector(insightsManagedDataSource, sdsManagedDataSource, services, stGeometryRelease.orElse(null));
        } catch (ExecutionException e) {
            LOG.error("failed to retrieve STGeometry release info", e);
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            throw InsightsException.propagate(rootCause);
        }
    }

    @Override
    public Connector create(String connectorId) {
        Connector connector;
        // Reserved ids select fixed connector kinds; any other id, e.g. "sales/orders", is treated
        // as a catalog server service path.
        if ("connector-portal-enterprise".equals(connectorId)) {
            connector = new PortalEnterpriseConnector(dataItemProvider, services, sdsManagedDataSource);
        } else {
            if ("arcgis-relational-datastore".equals(connectorId)) {
                connector = createHostedConnector();
            } else if ("remote-connector".equals(connectorId)) {
                connector = new RemoteConnector(services);
            } else {
                connector = createUserManagedConnector(connectorId, services);
            }
        }
        return connector;
    }

    @Override
    public EnterpriseHostedConnector fallback() {
        return createHostedConnector();
    }

    /**
     * Same service lookup as createUserManagedConnector, but with no access check and no
     * decryption: the password property is dropped, so the returned server holds only the other
     * properties.
     */
    public RelationalCatalogServer getUnauthorizedConnection(String connectorId) {
        try {
            RelationalCatalogServer rcs = getRelationalCatalogServer(connectorId);

            List<ConnectionProperties.UserProperty> unauthorizedProperties = rcs.getConnectionProperties().getUserDefinedProperties().stream()
                    .filter(prop -> !PASSWORD.equals(prop.getName()))
                    .collect(Collectors.toList());

            return new RelationalCatalogServer(rcs.getId(),
                    new RelationalCatalogServer.JsonProperties(
                            new ConnectionProperties(
                                    rcs.getConnector(),
                                    unauthorizedProperties)
                    ),
                    rcs.getPortalProperties());
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

}
