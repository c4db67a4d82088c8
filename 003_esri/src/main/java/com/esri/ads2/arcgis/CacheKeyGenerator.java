package com.esri.ads2.arcgis;

/**
 * Keys under which the objects built for a service are cached.
 */
public final class CacheKeyGenerator {

    private CacheKeyGenerator() {
    }

    public static String featureServerKey(String serviceName) {
        return "FeatureServer:" + serviceName;
    }

    public static String relationalCatalogServerKey(String serviceName) {
        return "RelationalCatalogServer:" + serviceName;
    }
}
