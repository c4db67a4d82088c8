/*
 * Builds the per-request context for a relational data store workspace on ArcGIS Server. It reads
 * the portal settings from the site's security configuration and creates a portal client for the
 * caller. It then wires one RelationalDataStoreService and one anonymous ServiceUrlProvider into a
 * FeatureServiceServiceAGS, a RelationalDataStoreWorkspace and the returned context, so all of
 * them share the same store and URL resolution. The URL provider asks the portal to map each
 * public service URL to a private one and builds endpoints from the answer. Admin failures while
 * reading the site configuration leave create as unchecked exceptions.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.insights.client.AGSPortal;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.utils.Request;
import com.esri.insights.workspace.RelationalDataStoreWorkspace;
import com.esri.insights.workspace.Workspace;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public class ArcGISServerRelationalDataStoreContext extends Context<FeatureServiceServiceAGS> {

    /**
     * Shared with the workspace and the feature service service built in create, so all three act
     * on the same store instance.
     */
    public final RelationalDataStoreService relationalDataStoreService;

    public ArcGISServerRelationalDataStoreContext(Workspace workspace,
                                                  FeatureServiceServiceAGS featureServiceService,
                                                  RelationalDataStoreService relationalDataStoreService,
                                                  Portal portal,
                                                  ServiceUrlProvider serviceUrlProvider) {
        super(workspace, featureServiceService, portal, serviceUrlProvider);
        this.relationalDataStoreService = relationalDataStoreService;
    }

    /**
     * readOnly is passed only to the RelationalDataStoreService; requestContext supplies the
     * token, referer and user name that the portal client and the signed endpoints reuse.
     */
    public static ArcGISServerRelationalDataStoreContext create(String workspaceId, ServiceRequest requestContext, boolean readOnly) {
        try {
            SiteManager siteManager = Server.INSTANCE.getSiteManager();
            final SiteSecurityManager securityManager = siteManager.getSecurityManager();
            final Map<String, String> portalProperties =
                    JSONUtil.toMap(securityManager.getSecurityConfig().getPortalProperties());

            String portalURL = portalProperties.get(ArcGISPortal.PORTAL_URL_PROP);
            String portalPrivateURL = portalProperties.get(ArcGISPortal.PORTAL_PRIVATE_URL_PROP);
            final String webgisServerTrustKey = portalProperties.get("webgisServerTrustKey");

            // The private portal URL wins when configured, so server-side calls use the internal
            // address and fall back to the public one otherwise.
            final String portalUrl = portalPrivateURL != null ? portalPrivateURL : portalURL;
            AuthenticationMode authMode = Server.INSTANCE.getAuthMode();
            // The last argument is true only for the two token-based authentication modes,
            // ARCGIS_PORTAL_TOKEN and ARCGIS_TOKEN.
            AGSPortal portal = new AGSPortal(portalUrl,
                    requestContext.getRequestToken(),
                    requestContext.getRequestReferer(),
                    requestContext.getUserName(),
                    (authMode == AuthenticationMode.ARCGIS_PORTAL_TOKEN ||
                            authMode == AuthenticationMode.ARCGIS_TOKEN));

            RelationalDataStoreService relationalDataStoreService =
                    new RelationalDataStoreService(workspaceId, readOnly);

            // The provider captures the portal, the request context and the trust key from this
            // call, so each context resolves URLs with its own caller's credentials.
            ServiceUrlProvider serviceUrlProvider = new ServiceUrlProvider() {
                @Override
                public ServiceEndPoint constructUrl(String serviceUrl) {
                    return createEndpoint(serviceUrl, null);
                }

                @Override
                public Optional<ServiceEndPoint> constructSignedUrl(String serviceUrl, BackdoorType backdoorType) {
                    // A signed request can yield null from createEndpoint, which becomes an empty
                    // Optional instead of an endpoint.
                    return Optional.ofNullable(createEndpoint(serviceUrl, backdoorType));
                }

                // Each call posts to the portal, so every URL construction costs one round trip. A
                // null backdoorType means an unsigned endpoint and a non-null one means a signed
                // endpoint.
                private ServiceEndPoint createEndpoint(String serviceUrl, BackdoorType backdoorType) {
                    Request.JsonResponse response = portal.post("/portals/self/servers/computePrivateServiceUrl",
                            ImmutableMap.of("serviceUrl", serviceUrl));
                    String privateServiceUrl = response.path("privateServiceUrl").asText();
                    // With no private URL, unsigned requests fall back to the public URL on both
                    // sides with no token, but signed requests get null because there is nothing
                    // to sign against.
                    if (privateServiceUrl == null || privateServiceUrl.isEmpty()) {
                        if (backdoorType != null) {
                            return null;
                        } else {
                            return new ServiceEndPoint(serviceUrl, serviceUrl, null, null, null, false, false, null);
                        }
                    } else {
                        if (backdoorType != null) {
                            if (backdoorType == BackdoorType.INSIGHTS_SERVICE_TO_FS) {
                                // The trust key goes in a Guava ImmutableMap, which rejects null
                                // values, so a portal configuration without webgisServerTrustKey
                                // makes this branch throw.
                                return new ServiceEndPoint(serviceUrl, privateServiceUrl,
                                        requestContext.getRequestToken(),
                                        requestContext.getRequestReferer(),
                                        ImmutableMap.of("webgisServerTrustKey", webgisServerTrustKey),
                                        true, true, null);
                            } else {
                                // Every backdoor type other than INSIGHTS_SERVICE_TO_FS fails here
                                // when a private URL exists.
                                throw new RuntimeException("No implementation to sign with " +
                                        (backdoorType));
                            }
                        } else {
                            return new ServiceEndPoint(serviceUrl, privateServiceUrl,
                                    requestContext.getRequestToken(),
                                    requestContext.getRequestReferer(), null, true, false, null);
                        }
                    }
                }
            };

            // This receives the ArcGISPortal read from the security configuration, not the
            // per-request AGSPortal built above. The datasource name is looked up by workspace id.
            FeatureServiceServiceAGS featureServiceService =
                    new FeatureServiceServiceAGS(ArcGISPortal.getArcGISPortal(securityManager.getSecurityConfig()),
                            serviceUrlProvider,
                            Server.INSTANCE.getDatasourceName(workspaceId),
                            relationalDataStoreService,
                            requestContext);

            RelationalDataStoreWorkspace relationalDataStoreWorkspace =
                    new RelationalDataStoreWorkspace(workspaceId,
                            relationalDataStoreService,
                            featureServiceService,
                            portal,
                            serviceUrlProvider);

            return new ArcGISServerRelationalDataStoreContext(relationalDataStoreWorkspace,
                    featureServiceService,
                    relationalDataStoreService,
                    portal,
                    serviceUrlProvider);

        } catch (AdminException e) {
            // Throwables.propagate wraps the checked AdminException in a RuntimeException, so
            // create declares no checked exceptions.
            throw Throwables.propagate(e);
        }
    }


}
