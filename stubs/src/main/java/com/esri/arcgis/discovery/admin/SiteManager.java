// Stand-in for the application-server host's SiteManager, written for this project: the site of a
// single local machine, whose configuration is the file-based config store in the folder
// "config-store" under the home folder (see ConfigStore for its layout).
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.security.SecurityManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Paths;

public final class SiteManager {

    private static SiteManager instance;

    private final ConfigStore configStore;
    private final UploadsManager uploadsManager;

    private SiteManager() {
        configStore = new ConfigStore(Paths.get(PathFinder.getArcGISHomeDir(), "config-store"));
        uploadsManager = new UploadsManager(configStore.getLocation().resolve("uploads"));
    }

    public static synchronized SiteManager getInstance() {
        if (instance == null) {
            instance = new SiteManager();
        }
        return instance;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public ServiceManager getServiceManager() {
        return new ServiceManager(configStore);
    }

    public SecurityManager getSecurityManager() {
        return new SecurityManager(configStore.getLocation().resolve("security"));
    }

    public DataspaceManager getDataspaceManager() throws AdminException {
        return new DataspaceManager(configStore.getLocation().resolve("data").resolve("items"));
    }

    public UploadsManager getUploadsManager() throws AdminException {
        return uploadsManager;
    }

    public RelationalDatastoreTypeResourceManager getRelationalDatastoreTypeManager() throws AdminException {
        return new RelationalDatastoreTypeResourceManager(configStore, uploadsManager);
    }
}
