/*
 * Wraps a protobuf feature collection so a query result in that binary form can be passed around
 * as a QueryResult; the buffer is stored and returned as given.
 */
package com.esri.insights.api.featurelayer;

import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer;
import com.esri.insights.api.QueryResult;

public class FeatureSetPBF implements QueryResult {

  private final FeatureCollectionPBuffer featureCollectionPBuffer;

  public FeatureSetPBF(FeatureCollectionPBuffer featureCollectionPBuffer) {
    this.featureCollectionPBuffer = featureCollectionPBuffer;
  }

  public FeatureCollectionPBuffer getFeatureCollectionPBuffer() {
    return featureCollectionPBuffer;
  }

}
