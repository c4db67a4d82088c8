/*
 * Hands out RelationalDataStoreWorkspace objects by name. Each is bound to the store's data source
 * and connector store and to the portal item id of the matching hosted WorkspaceServer service.
 * Loading the class first runs EnterpriseInitializer's one-time setup.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.insights.ConnectorStore;
import com.esri.insights.Workspace;
import com.esri.insights.WorkspaceStore;
import com.esri.insights.api.InsightsException;

import javax.sql.DataSource;

public class EnterpriseWorkspaceStore implements WorkspaceStore {

    static {
        EnterpriseInitializer.INSTANCE.init(); // make sure logging, settings and spatial references are initialized
    }

    private final DataSource dataSource;
    private final ConnectorStore connectorStore;

    public EnterpriseWorkspaceStore(DataSource dataSource, ConnectorStore connectorStore) {
        this.dataSource = dataSource;
        this.connectorStore = connectorStore;
    }

    /**
     * Looks up a WorkspaceServer service of that name in the Hosted folder; returns null when none
     * exists and propagates lookup failures.
     */
    private static String getItemId(String name) {
        try {
            Service service = ServerConfigStore.getConfigStore().getService("Hosted", name, "WorkspaceServer");
            if (service == null) {
                return null;
            }
            return service.getPortalItemId();
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    public Workspace get(String name) {
        // A new workspace is built on every call, and its item id may be null.
        return new RelationalDataStoreWorkspace(name, dataSource, getItemId(name), connectorStore);
    }

}
