/*
 * Enum singleton whose construction sets up logging, then the settings reader; init() only
 * triggers it.
 */
package com.esri.insights.enterprise;

import com.esri.insights.api.SettingsProvider;

public enum EnterpriseInitializer {

    INSTANCE;

    EnterpriseInitializer() {
        Logging.initialize();
        SettingsProvider.init(SettingsService::readSettings);
    }

    public void init() {
    }
}
