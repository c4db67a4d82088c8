package com.esri.ads.dialect;

import java.util.Map;

/**
 * Supplies a dialect with its datastore type and the user's connection properties.
 */
public interface IADSService {
    IRelationalDatastoreType getRelationalDatastoreType();

    /**
     * Returns the user-provided properties through the Client API
     *
     * @return it returns the given connection objects stored as properties
     */
    Map<String, Object> getUserProperties();
}
