/*
 * Holds one process-wide ConfigProvider in an enum singleton; getSetting asks it for a setting by
 * name and parses the returned string.
 */
package com.esri.insights.config;

import org.apache.commons.lang3.StringUtils;

/**
 * Manager of configurations
 */
public enum ConfigManager {
  INSTANCE;

  private ConfigProvider configProvider;

  public static void init(ConfigProvider settings) {
    INSTANCE.configProvider = settings;
  }

  public static <T> T getSetting(Setting<T> setting) {
    // Before init is called, every lookup returns the setting's default.
    if (INSTANCE.configProvider == null) {
      return setting.getDefault();
    }
    String value = INSTANCE.configProvider.getValue(setting.getName());
    // A null or empty string falls back to the default; Setting.Integer throws
    // NumberFormatException on non-numeric text.
    return !StringUtils.isEmpty(value) ? setting.valueOf(value) : setting.getDefault();
  }
}
