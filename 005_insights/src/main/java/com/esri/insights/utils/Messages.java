/*
 * Returns strings by key from the com.esri.insights.messages bundle, which is loaded once when the
 * enum initializes.
 */
package com.esri.insights.utils;

import java.util.ResourceBundle;

/**
 * Loads messages from resource bundle
 */
public enum Messages {
    INSTANCE;

    private final ResourceBundle rb = ResourceBundle.getBundle("com.esri.insights.messages");

    /**
     * Throws MissingResourceException for an unknown key.
     */
    public String get(String key) {
        return rb.getString(key);
    }
}
