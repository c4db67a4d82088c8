/*
 * Looks up a relational catalog service by tid and name, and decrypts keys.
 */
package com.esri.insights;

public interface RCSProvider {
    RelationalCatalogService getService(String tid, String serviceName);
    String decryptKey(String key);
}
