/*
 * Admin-side service provider for services of type WorkspaceServer. On create it sets the default
 * capabilities, upload file types and started state, then stores the service; if storing fails, it
 * restores the prior configuration or removes the entry. On delete it removes the backing
 * relational workspace. Edit, start, stop and warmup do nothing.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.enterprise.ConnectorStoreProvider;
import com.esri.insights.enterprise.EnterpriseInitializer;
import com.esri.insights.enterprise.EnterpriseServiceBundle;
import com.esri.insights.enterprise.EnterpriseState;
import com.esri.insights.enterprise.RelationalDataStoreWorkspace;
import com.google.common.base.Throwables;

import java.util.Map;

public class WorkspaceServiceProvider implements ServiceManagementProvider {
  private static final String DEFAULT_INSIGHTS_CAPABILITIES = "upload";
  private static final String DEFAULT_INSIGHTS_ALLOWEDUPLOADFILETYPES = "xlsx,csv";
  private static final Logger LOG;
  private static final String WORKSPACE_SERVER_TYPE = "WorkspaceServer";

  /**
   * Set only by initialize; createService dereferences it, so initialize must be called first.
   */
  private ConfigStore configStore = null;


  static {
    // Runs once at class load, before the logger is obtained.
    EnterpriseInitializer.INSTANCE.init();
    LOG = LoggerFactory.getLogger(WorkspaceServiceProvider.class);
  }


  @Override
  public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
    this.configStore = configStore;
  }

  @Override
  public void createService(String folderName, Service service) throws Exception {
    createService(folderName, service, null);
  }

  @Override
  public void createService(String folderName, Service service, Map<String, Object> params) throws Exception {
    if (WORKSPACE_SERVER_TYPE.equals(service.getType())) {
      Service currentService = null;
      // The flag must be a Boolean: another type throws ClassCastException and a null value a
      // NullPointerException on unboxing. When it is true, the stored copy is read before being
      // overwritten, so it can be restored.
      if (null != params && params.containsKey("SERVICE_ALREADY_EXISTS") && (Boolean) params.get("SERVICE_ALREADY_EXISTS")) {
        currentService = configStore.getService(folderName, service.getName(), service.getType());
      }
      service.setCapabilities(DEFAULT_INSIGHTS_CAPABILITIES);
      service.setAllowedUploadFileTypes(DEFAULT_INSIGHTS_ALLOWEDUPLOADFILETYPES);
      service.setConfiguredState(State.STARTED);

      try {
        configStore.putService(folderName, service);
      } catch (Exception e) {
        // Rollback: put back the earlier configuration if one existed, otherwise remove the partly
        // stored entry.
        if (null != currentService) {
          configStore.putService(folderName, currentService);
        } else {
          try {
            configStore.removeService(folderName, service.getName(), service.getType());
          } catch (AdminException ex) {
            throw Throwables.propagate(ex);
          }
        }

        // The original failure is rethrown after the rollback.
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
    // Matches the type ignoring case, while createService compares exactly.
    if (WORKSPACE_SERVER_TYPE.equalsIgnoreCase(service.getType())) {
      // A new connector store is made for each deletion.
      ConnectorStore connectorStore = ConnectorStoreProvider.createConnectorStore(new EnterpriseServiceBundle(null));
      RelationalDataStoreWorkspace workspace = getWorkspace(service, connectorStore);
      workspace.delete();
    } else if ("FeatureServer".equalsIgnoreCase(service.getType())) {
      LOG.trace("Deleting Feature Service {}", service.getName());
    }

  }

  /**
   * The workspace is identified by the service name and portal item id, in the managed data
   * source.
   */
  RelationalDataStoreWorkspace getWorkspace(Service service, ConnectorStore connectorStore) {
    return new RelationalDataStoreWorkspace(service.getName(), EnterpriseState.INSTANCE.getInsightsManagedDataSource(),
            service.getPortalItemId(), connectorStore);
  }
}
