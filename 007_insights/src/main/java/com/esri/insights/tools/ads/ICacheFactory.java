/*
 * Defines a string-keyed cache that stores and returns untyped objects.
 */
package com.esri.insights.tools.ads;

public interface ICacheFactory {
    Object get(String key);
    void put(String key, Object value);
}
