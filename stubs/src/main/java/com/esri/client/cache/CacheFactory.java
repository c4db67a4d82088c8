// Stand-in for the application-server host's CacheFactory, written for this project: one cache in
// memory shared by the services of this process.
package com.esri.client.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class CacheFactory {

    private static final ConcurrentMap<String, Object> CACHE = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static ConcurrentMap<String, Object> getCache() {
        return CACHE;
    }
}
