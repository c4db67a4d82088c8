/*
 * Hooks WorkspaceServer services into the server's service lifecycle. initialize must run first,
 * since it supplies the config store that createService reads and writes. On creation the service
 * gets fixed capabilities, allowed upload types and a STARTED state and is stored, with a rollback
 * to the earlier copy if storing fails. On deletion a connector store is built and the service's
 * relational workspace is deleted, while the other lifecycle hooks do nothing.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.enterprise.ConnectorStoreProvider;
import com.esri.insights.enterprise.EnterpriseInitializer;
import com.esri.insights.enterprise.EnterpriseServiceBundle;
import com.esri.insights.enterprise.EnterpriseState;
import com.esri.insights.enterprise.RelationalDataStoreWorkspace;

import java.util.Map;

public class WorkspaceServiceProvider implements ServiceManagementProvider {
    /**
     * These defaults overwrite whatever capabilities and upload types the incoming service
     * carried.
     */
    private static final String DEFAULT_INSIGHTS_CAPABILITIES = "upload";
    private static final String DEFAULT_INSIGHTS_ALLOWEDUPLOADFILETYPES = "xlsx,csv";
    private static final Logger LOG;

    static {
        // Runs once when the class loads, before the logger is obtained.
        EnterpriseInitializer.INSTANCE.init();
        LOG = LoggerFactory.getLogger(WorkspaceServiceProvider.class);
    }

    private static final String WORKSPACE_SERVER_TYPE = "WorkspaceServer";

    private ConfigStore configStore = null;

    @Override
    public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
        this.configStore = configStore;
    }

    @Override
    public void createService(String folderName, Service service) throws Exception {
        createService(folderName, service, null);
    }


    @Override
    public void createService(String folderName, Service service, Map<String, Object> map) throws Exception {
        // The type must match exactly here, while deleteService compares ignoring case; other
        // service types are not stored by this provider.
        if(WORKSPACE_SERVER_TYPE.equals(service.getType())) {
            Service currentService = null;
            // Only a Boolean TRUE value marks an existing service; a string "true" does not.
            if (map != null && map.containsKey("SERVICE_ALREADY_EXISTS") &&
                    Boolean.TRUE.equals(map.get("SERVICE_ALREADY_EXISTS"))) {
                // The stored copy is read before it is overwritten so it can be put back if the
                // write fails.
                currentService = configStore.getService(folderName, service.getName(), service.getType());
            }
            service.setCapabilities(DEFAULT_INSIGHTS_CAPABILITIES);
            service.setAllowedUploadFileTypes(DEFAULT_INSIGHTS_ALLOWEDUPLOADFILETYPES);
            service.setConfiguredState(State.STARTED);

            try {
                configStore.putService(folderName, service);

            } catch (Exception e) {
                // roll back to the previous service, or remove the partially stored one
                if (currentService != null) {
                    configStore.putService(folderName, currentService);
                } else {
                    try {
                        // If removal itself fails, that AdminException is thrown in place of the
                        // original storing error.
                        configStore.removeService(folderName, service.getName(), service.getType());

                    } catch (AdminException ex) {
                        throw InsightsException.propagate(ex);
                    }
                }
                // After the rollback the original storing error is rethrown to the caller.
                throw e;
            }
        }
    }

    @Override
    public void editService(String folderName, Service service) {

    }

    @Override
    public void startService(String folderName, Service service) {

    }

    @Override
    public void stopService(String folderName, Service service) {

    }

    @Override
    public void warmupService(String folderName, Service service) {

    }

    @Override
    public void deleteService(String folderName, Service service) {
        if("WorkspaceServer".equalsIgnoreCase(service.getType())) {
            ConnectorStore connectorStore = ConnectorStoreProvider.createConnectorStore(new EnterpriseServiceBundle(null), null);
            RelationalDataStoreWorkspace workspace = getWorkspace(service, connectorStore);
            // Deleting the service also deletes its relational workspace data.
            workspace.delete();
        } else if ("FeatureServer".equalsIgnoreCase(service.getType())) {
            // Feature services are only logged; no data is removed here.
            LOG.trace("Deleting Feature Service {}", service.getName());
        }
    }

    /**
     * The workspace is identified by the service name and portal item id and uses the managed data
     * source held in EnterpriseState.
     */
    RelationalDataStoreWorkspace getWorkspace(Service service, ConnectorStore connectorStore) {
        return new RelationalDataStoreWorkspace(service.getName(), EnterpriseState.INSTANCE.getInsightsManagedDataSource(), service.getPortalItemId(), connectorStore);
    }
}
