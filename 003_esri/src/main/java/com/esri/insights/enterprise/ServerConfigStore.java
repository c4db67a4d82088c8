/*
 * Keeps one ConfigStore per class loader as an enum singleton. The store is fetched when the enum
 * is first initialized, and getConfigStore returns that instance afterward.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.LoggerFactory;

public enum ServerConfigStore {
    INSTANCE;

    private final ConfigStore configStore;

    /**
     * A failure is logged and rethrown during enum initialization, so this and every later use of
     * the class fails.
     */
    ServerConfigStore() {
        try {
            configStore = ConfigStoreFactory.getConfigStore();
        } catch (final Exception e) {
            LoggerFactory.getLogger(getClass()).error("ConfigStoreFactory.getConfigStore() failed", e);
            throw InsightsException.propagate(e);
        }
    }

    public static ConfigStore getConfigStore() {
        return INSTANCE.configStore;
    }
}
