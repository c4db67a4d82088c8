/*
 * Joins catalog and feature-layer support; initialize receives separate admin and user property
 * maps.
 */
package com.esri.ads.dialect;

import java.util.Map;

public interface IDialect
        extends IRelationalCatalogSupport, IFeatureLayerSupport, AutoCloseable {

    void initialize(
            final Map<String, Object> adminProperties,
            final Map<String, Object> userProperties);
}
