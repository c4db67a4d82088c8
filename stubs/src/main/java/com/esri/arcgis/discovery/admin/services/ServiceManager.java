// Stand-in for the application-server host's ServiceManager, written for this project: looks
// services up in the config store.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

public class ServiceManager {

    private final ConfigStore configStore;

    public ServiceManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Null when there is no such service.
     */
    public Service getService(String folder, String name, String type) throws AdminException {
        return configStore.getService(folder, name, type);
    }
}
