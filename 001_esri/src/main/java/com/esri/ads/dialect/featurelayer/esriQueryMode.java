/*
 * Two query modes, read through IFeatureLayerParameters.getQueryMode.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriQueryMode {
    INSIGHTS,
    ARCGISSERVER
}
