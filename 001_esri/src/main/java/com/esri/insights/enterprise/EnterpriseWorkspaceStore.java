/*
 * Hands out relational data store workspaces by name. Each workspace carries the portal item id of
 * the hosted WorkspaceServer service with that name, when one exists.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.insights.ConnectorStore;
import com.esri.insights.Workspace;
import com.esri.insights.WorkspaceStore;
import com.google.common.base.Throwables;

import javax.sql.DataSource;

public class EnterpriseWorkspaceStore implements WorkspaceStore {

    static {
        // Loading this class forces EnterpriseInitializer construction, so logging and settings
        // are set up before any store is created.
        EnterpriseInitializer.INSTANCE.init();
    }

    private final DataSource dataSource;
    private final ConnectorStore connectorStore;

    public EnterpriseWorkspaceStore(DataSource dataSource, ConnectorStore connectorStore) {
        this.dataSource = dataSource;
        this.connectorStore = connectorStore;
    }

    private static String getItemId(String name) {
        try {
            Service service = ConfigStoreFactory.getConfigStore().getService("Hosted", name, "WorkspaceServer");
            if (service == null) {
                // A missing hosted WorkspaceServer service yields a null item id rather than an
                // error.
                return null;
            }
            return service.getPortalItemId();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Workspace get(String name) {
        // A new workspace object is built on every call, with the item id looked up again each
        // time.
        return new RelationalDataStoreWorkspace(name, dataSource, getItemId(name), connectorStore);
    }
}
