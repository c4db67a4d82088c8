/*
 * Turns a feature server layer URL, together with a portal, into a workspace feature layer.
 */
package com.esri.insights.datasets;

import com.esri.insights.WorkspaceFeatureLayer;
import com.esri.insights.client.Portal;

public interface FeatureServiceHandler {
    WorkspaceFeatureLayer featureLayerFor(String featureServerLayerUrl, Portal portal);
}
