/*
 * Decides once, at construction, whether a service is served through LegacyADSService or through
 * the newer feature and catalog handlers, then dispatches each request that way. The legacy path
 * is chosen when a relational catalog configuration is given and the service configuration has a
 * jsonProperties object with neither a workspaceId nor a dataset key. Otherwise FeatureServer and
 * MapServer extensions go to a fresh FeatureServiceRequestHandler. Remaining requests go to a
 * RelationalCatalogRequestHandler, but only when the service type is RelationalCatalogServer.
 * Errors on the non-legacy path are rethrown as HttpException.
 */
package com.esri.ads.router.restHandlers;

import com.esri.ads.util.JSONUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.AGSSchemaRequest;
import com.esri.client.AGSSchemaResponse;
import com.esri.client.AGSService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.enterprise.EnterpriseInitializer;
import com.esri.insights.enterprise.EnterpriseServiceBundle;
import com.esri.insights.legacy.FeatureServiceRequestHandler;
import com.esri.insights.legacy.NoopRequestService;
import com.esri.insights.legacy.RelationalCatalogRequestHandler;
import com.esri.rf.HttpException;

import org.apache.commons.lang3.StringUtils;

/**
 * A service that routes requests either to the legacy handler or to the feature/catalog request handlers.
 */

public class Service implements AGSService {

    private static final Logger LOG;

    static {
        // Enterprise initialization runs once per class load, before the logger is obtained.
        EnterpriseInitializer.INSTANCE.init();
        LOG = LoggerFactory.getLogger(Service.class);
    }

    private static final String SERVICE_TYPE_CATALOG = "RelationalCatalogServer";
    private static final String SERVICE_TYPE_FEATURE_SERVICE = "FeatureServer";
    private static final String SERVICE_TYPE_MAP_SERVICE = "MapServer";

    private final String serviceType;
    private final String serviceConfigJSON;
    /**
     * This bundle is built around a NoopRequestService and is shared by every catalog request this
     * instance handles.
     */
    private final EnterpriseServiceBundle services;

    private final LegacyADSService legacyADSService;

	/**
	 * @param serviceName                 name of the service
	 * @param serviceType                 type of the service
	 * @param relationalTypeJson          relational datastore type as JSON
	 * @param serviceConfigJson           service configuration
	 * @param rcsServiceConfigJson        service configuration for relational catalog service
	 */
    public Service(String serviceName, String serviceType, String relationalTypeJson, String serviceConfigJson, String rcsServiceConfigJson) {
        String response = JSONUtil.checkForNull(null).toString();
        this.serviceType = serviceType;
        this.serviceConfigJSON = serviceConfigJson;
        services = new EnterpriseServiceBundle(new NoopRequestService());
        if (isLegacyFeatureService(serviceConfigJson, rcsServiceConfigJson)) {
            legacyADSService = new LegacyADSService(serviceName, serviceType, relationalTypeJson, serviceConfigJson, rcsServiceConfigJson);
        } else {
            legacyADSService = null;
        }
    }

    /**
     * For example, a non-empty catalog configuration with a service configuration of
     * {"jsonProperties":{}} is legacy. One whose jsonProperties holds a dataset key is not, and a
     * configuration with no jsonProperties object is never legacy.
     */
    private static boolean isLegacyFeatureService(String serviceConfigJson, String rcsServiceConfigJson) {
        final JSONObject featureService = new JSONObject(serviceConfigJson);
        final JSONObject jsonProperties = featureService.optJSONObject("jsonProperties");
        return StringUtils.isNotEmpty(rcsServiceConfigJson) && jsonProperties != null && !jsonProperties.has("workspaceId") && !jsonProperties.has("dataset");
    }

    /**
     * Handles incoming service requests.
     */
    @Override
    public AGSResponse handleRequest(final AGSRequest agsRequest) {
        LOG.trace(agsRequest.toString());
        // Legacy services return before the try block, so the HttpException thrown by the legacy
        // service reaches the caller unchanged.
        if (legacyADSService != null) {
            return legacyADSService.handleRequest(agsRequest);
        }
        try {
            final String extension = agsRequest.getExtensionName();
            if (SERVICE_TYPE_FEATURE_SERVICE.equals(extension) || SERVICE_TYPE_MAP_SERVICE.equals(extension)) {
                return new FeatureServiceRequestHandler(serviceConfigJSON).handleRequest(agsRequest);
            } else if (!SERVICE_TYPE_CATALOG.equals(serviceType)) {
                LOG.error("Cannot handle service type: " + serviceType);
                throw new UnsupportedOperationException("Cannot handle service type: " + serviceType);
            }
            return new RelationalCatalogRequestHandler(serviceConfigJSON, services).handleRequest(agsRequest);
        } catch (InsightsException e) {
            LOG.debug(e.getMessage(), e);
            throw new HttpException(e.getError().getCode(), e.getMessage());
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            throw new HttpException(e.getMessage());
        }
    }

    @Override
    public AGSSchemaResponse getSchema(AGSSchemaRequest agsSchemaRequest) {
        return null;
    }
}
