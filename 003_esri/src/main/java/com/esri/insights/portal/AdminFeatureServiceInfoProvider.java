/*
 * Declares a single-method lookup that returns AdminFeatureServiceInfo for a feature layer URL.
 */
package com.esri.insights.portal;

public interface AdminFeatureServiceInfoProvider {
    AdminFeatureServiceInfo getInfo(String featureLayerUrl);
}
