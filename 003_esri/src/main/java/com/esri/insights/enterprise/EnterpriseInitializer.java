/*
 * The setup runs once, when the enum constant is first created; init() exists only to trigger that
 * class initialization.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.insights.SettingsService;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.featurelayer.SpatialReference;

import java.io.File;
import java.util.HashMap;

/**
 * Initializes enterprise logging, Insights settings and spatial references.
 */
public enum EnterpriseInitializer {
    INSTANCE;

    EnterpriseInitializer() {
        Logging.initialize();
        try {
            File arcgisHome = new File(PathFinder.getArcGISHomeDir() + "/framework/etc/");
            File propFile = new File(arcgisHome, "insights.json");
            // If building the path or initializing settings throws, the error is logged and
            // settings start from an empty map, so spatial reference setup still runs.
            SettingsProvider.init(() -> SettingsService.readSettings(propFile));
        } catch (Exception e) {
            LoggerFactory.getLogger(SettingsService.class).error("Failed to read Insights settings", e);
            SettingsProvider.init(HashMap::new);
        }
        SpatialReference.initialize();
    }

    public void init() {
        // do nothing: actual initialization happens in the enum constructor
    }

}
