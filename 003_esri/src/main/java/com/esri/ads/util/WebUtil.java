package com.esri.ads.util;

/**
 * Helpers for request parameters.
 */
public final class WebUtil {

    private WebUtil() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
