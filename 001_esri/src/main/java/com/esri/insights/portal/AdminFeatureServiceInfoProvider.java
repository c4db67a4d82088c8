/*
 * Contract for resolving a feature layer URL to its admin description.
 */
package com.esri.insights.portal;

public interface AdminFeatureServiceInfoProvider {

  AdminFeatureServiceInfo getInfo(String featureLayerUrl);

  boolean isOwnedBySystem(String ServiceUrl);
}
