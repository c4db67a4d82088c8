// Stand-in for the application-server host's ConfigStoreFactory, written for this project.
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.SiteManager;

public final class ConfigStoreFactory {

    private ConfigStoreFactory() {
    }

    public static ConfigStore getConfigStore() {
        return SiteManager.getInstance().getConfigStore();
    }
}
