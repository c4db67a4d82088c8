/*
 * Manages feature services on the ArcGIS Server site and portal. It can remove services from the
 * site's config store, delete portal items, register an ADS-provided FeatureServer, look up a
 * service's item ID, and build feature service definitions. The constructor captures the portal,
 * its server URL and the request context. Site-level work goes through the Server.INSTANCE
 * singleton's site manager and service folder. createFeatureServiceDefinition builds the JSON with
 * FeatureServiceHelper, passes it to a metadata helper chosen by server version and loaded by
 * reflection, and pairs it with a URL from constructFeatureLayerUrl.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.insights.client.FeatureServiceAdmin;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.IMetadataUtil;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.utils.ReflectionUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class FeatureServiceServiceAGS implements FeatureServiceService {

    private final static Logger logger = InsightsLoggerFactory.getLogger(FeatureServiceServiceAGS.class);

    private final ArcGISPortal arcGISPortal;
    private final ServiceRequest requestContext;
    private final String hostingServerUrl;
    private final String datasourceName;
    private final RelationalDataStoreService relationalDataStoreService;
    private final ServiceUrlProvider serviceUrlProvider;

    public FeatureServiceServiceAGS(ArcGISPortal arcGISPortal,
                                    ServiceUrlProvider serviceUrlProvider,
                                    String datasourceName,
                                    RelationalDataStoreService relationalDataStoreService,
                                    ServiceRequest requestContext) {
        this.arcGISPortal = arcGISPortal;
        this.serviceUrlProvider = serviceUrlProvider;
        this.requestContext = requestContext;
        // Read once from the portal here; every URL this class returns starts with this value.
        this.hostingServerUrl = arcGISPortal.getServerURL();
        this.datasourceName = datasourceName;
        this.relationalDataStoreService = relationalDataStoreService;
    }

    @Override
    public void deleteFeatureService(String fsName) {
        deleteFeatureServices(
                Arrays.asList(fsName)
        );
    }

    /**
     * Each name is handled on its own, so an AdminException for one name is swallowed and the loop
     * moves on to the rest. The REST cache is cleared only when the removal in the same try
     * succeeded.
     */
    public void deleteFeatureServices(List<String> fsNames) {
        String serviceFolderName = Server.INSTANCE.getServiceFolderName();

        SiteManager siteManager = Server.INSTANCE.getSiteManager();
        ConfigStore configStore = siteManager.getConfigStore();

        for (String fsName : fsNames) {
            try {
                configStore.removeService(serviceFolderName, fsName, "FeatureServer");
                RestConfigManager.clearRestCache(serviceFolderName, fsName, "FeatureServer");
            } catch (AdminException exAddCache) {
                // No action
            }
        }
    }

    @Override
    public void deleteFeatureServiceItem(String id) {
        deleteFeatureServiceItems(Arrays.asList(id));
    }

    public void deleteFeatureServiceItems(List<String> ids) {
        // The caller's token and referrer are forwarded so the portal deletes the items as the
        // requesting user.
        String portalToken = requestContext.getRequestToken();
        String referrer = requestContext.getRequestReferer();

        try {
            // All ids go to the portal in one call; any failure, checked or not, is rethrown as an
            // unchecked RuntimeException.
            arcGISPortal.deleteItems(ids, portalToken, referrer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers a started, query-only FeatureServer with provider "ADS" in the shared service
     * folder, built from the given definition, and returns the URL of its layer 0. For example,
     * with server URL H, folder F and fsName s, it returns "H/rest/services/F/s/FeatureServer/0".
     */
    public String createADSFeatureService(String fsName, JSONObject serviceDefJson, String workbookItemId) {
        try {
            Service service = new Service(new ServiceTypeInfo("FeatureServer"));
            service.setProvider("ADS");
            service.setName(fsName);
            service.setConfiguredState(State.STARTED);
            service.setCapabilities("Query");
            service.setDescription("");

            // Service takes the discovery JSON type, so the org.json object is converted by
            // re-parsing its string form.
            com.esri.arcgis.discovery.json.JSONObject serviceDefinitionObject =
                    new com.esri.arcgis.discovery.json.JSONObject(serviceDefJson.toString());

            com.esri.arcgis.discovery.json.JSONObject adminServiceInfo =
                    serviceDefinitionObject.has("adminServiceInfo") ? serviceDefinitionObject.getJSONObject("adminServiceInfo") : null;

            // The name inside adminServiceInfo is overwritten so it matches fsName; a definition
            // without that block is left as is.
            if (adminServiceInfo != null) {
                adminServiceInfo.put("name", fsName);
            }

            service.setJSONProperties(serviceDefinitionObject);

            PortalProperties portalProperties = new PortalProperties();
            // Marks the service as hosted and links it to the workbook item, recorded as the
            // service item of type "Workbook Service".
            portalProperties.put("isHosted", true);

            JSONArray portalItems = new JSONArray();

            portalItems.put(
                    new com.esri.arcgis.discovery.json.JSONObject()
                            .put("itemID", workbookItemId)
                            .put("serviceItem", true)
                            .put("type", "Workbook Service")
            );
            portalProperties.put("portalItems", portalItems);

            service.setPortalProperties(portalProperties);

            String serviceFolderName = Server.INSTANCE.getServiceFolderName();

            SiteManager siteManager = Server.INSTANCE.getSiteManager();
            ServiceManager serviceManager = siteManager.getServiceManager();
            serviceManager.createService(serviceFolderName, service, true);

            return MessageFormat.format("{0}/rest/services/{1}/{2}/FeatureServer/0",
                    hostingServerUrl, serviceFolderName, fsName);
        } catch (AdminException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Signs the layer URL, fetches the service definition through it and returns the serviceItemId
     * from its jsonProperties. If either the signed URL or the definition is absent, it logs a
     * warning and returns null.
     */
    public String getServiceItemId(String datasetFeatureLayerUrl) {
        Optional<ServiceEndPoint> serviceEndpointSignedOptional = serviceUrlProvider.constructSignedUrl(datasetFeatureLayerUrl,
                ServiceUrlProvider.BackdoorType.INSIGHTS_SERVICE_TO_FS);
        if (serviceEndpointSignedOptional.isPresent()) {
            FeatureServiceAdmin featureServiceAdmin = new FeatureServiceAdmin(serviceEndpointSignedOptional.get());
            Optional<FeatureServiceAdmin.ServiceDefinition> serviceDefinitionOpt = featureServiceAdmin.getServiceDefinitionOpt(false);
            if (serviceDefinitionOpt.isPresent()) {
                FeatureServiceAdmin.ServiceDefinition serviceDefinition = serviceDefinitionOpt.get();
                FeatureServiceAdmin.Definition jsonProperties = serviceDefinition.jsonProperties;
                return jsonProperties.serviceItemId;
            }
        }
        logger.warn(LogCode.FAILED_TO_GET_GP_RESULT_LAYER_DEFINITION, datasetFeatureLayerUrl);
        return null;
    }
    @Override
    public FeatureService createFeatureServiceDefinition(Dataset dataset,
                                                         String datasetName,
                                                         String geodatabaseName,
                                                         Dataset.Field keyField,
                                                         Collection<? extends Dataset.Field> fields,
                                                         Integer maxRecordCount,
                                                         JsonNode renderer,
                                                         String displayField) {
        // Geometry fields are dropped because the shape is passed separately below. Any OID field
        // other than the key field is retyped to integer, so the key stays the only OID. For
        // example, with OID "a" as key, OID "b" and Geometry "g", the result is a (OID), b
        // (Integer), and g is dropped.
        List<FeatureClass.Field> dataFields = fields.stream()
                .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry)
                .map(d -> new FeatureClass.Field(d.getInternalName(), d.getAlias(), d.getType()))
                .peek(d -> {
                    if (d.type == esriFieldType.esriFieldTypeOID && !d.name.equals(keyField.getInternalName()))
                        // Change the type of the second and consequent OID fields to integer
                        d.type = esriFieldType.esriFieldTypeInteger;
                })
                .collect(Collectors.toList());

        String shapeField = null;
        esriGeometryType geometryType = null;
        FeatureLayer.Extent extent = null;
        // When the fields contain no geometry field, shapeField, geometryType and extent stay null
        // and are passed to the helper as null.
        Dataset.GeometryField geometryField = (Dataset.GeometryField) com.esri.insights.utils.Utils.getGeometryField(fields).orElse(null);
        if(geometryField != null) {
            shapeField = geometryField.getInternalName();
            geometryType = geometryField.getGeometryType();
            extent = geometryField.getExtent();
        }

        JSONObject serviceDefJson =
                FeatureServiceHelper.createServiceDefinition(dataset.getName(), datasetName, dataFields, keyField.getInternalName(), shapeField, geometryType, extent, renderer, displayField, datasourceName, maxRecordCount);

        try {
            String agsBuildVersion = Server.INSTANCE.getBuildVersion();
            final String metadataUtil;

            // The server build version selects the helper by prefix, so "10.6.1" gives
            // MetadataUtil_10_6. Any other version throws, and the catch below wraps that
            // exception in another RuntimeException.
            if (agsBuildVersion.startsWith("10.5"))
                metadataUtil = "com.esri.insights.utils.MetadataUtil_10_5";
            else if (agsBuildVersion.startsWith("10.6"))
                metadataUtil = "com.esri.insights.utils.MetadataUtil_10_6";
            else
                throw new RuntimeException("Unsupported AGS Server version for SDS Feature Layer");

            // The helper is instantiated through a constructor looked up by these parameter types,
            // so each helper class must declare a (JSONObject, RelationalDataStoreServiceBase)
            // constructor.
            Class[] paramTypes = new Class[]{ JSONObject.class, RelationalDataStoreServiceBase.class };
            IMetadataUtil metadataUtilHelper =
                    (IMetadataUtil) ReflectionUtil.getClassInstance(metadataUtil,
                            paramTypes,
                            serviceDefJson,
                            relationalDataStoreService);

            // Runs on the same serviceDefJson object that is placed in the returned
            // FeatureService.
            metadataUtilHelper.collectMetadata("", serviceDefJson);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // geodatabaseName fills the layer-id segment at the end of the URL.
        String featureLayerUrl = constructFeatureLayerUrl(dataset, geodatabaseName);

        return new FeatureService(
                featureLayerUrl,
                serviceDefJson
        );
    }

    /**
     * Builds the dataset's layer URL under the workspace service. For example, with server URL H,
     * folder F, workspace service W, dataset id 42 and layer id 0, it returns
     * "H/rest/services/F/W/WorkspaceServer/dataset/42/FeatureServer/0".
     */
    public String constructFeatureLayerUrl(Dataset dataset, String featureServiceLayerId) {
        return String.format("%s/rest/services/%s/%s/WorkspaceServer/dataset/%s/FeatureServer/%s",
                this.hostingServerUrl,
                Server.INSTANCE.getServiceFolderName(),
                dataset.getWorkspace().getServiceName(),
                dataset.getId(),
                featureServiceLayerId);
    }
}
