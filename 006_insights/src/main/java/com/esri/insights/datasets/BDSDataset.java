/*
 * Marker type for BDS datasets, with a simple variant and a joined variant. The joined variant
 * exposes its join parameters, its left and right datasets, a feature-layer query, the right-side
 * join and key fields, and a check for whether a field name comes from the right dataset.
 */
package com.esri.insights.datasets;

import com.esri.insights.tools.join.JoinParameters;
import com.fasterxml.jackson.annotation.JsonIgnore;

public interface BDSDataset {

  interface Simple extends SimpleDataset, BDSDataset {

  }


  interface Joined extends MultiDataset, BDSDataset {

    FeatureLayerQuery getGaFeatureLayerQuery();

    void setGaFeatureLayerQuery(FeatureLayerQuery gaFeatureLayerQuery);

    JoinParameters getJoinParameters();

    SimpleDataset getLeftDataset();

    SimpleDataset getRightDataset();

    /**
     * The right-side accessors and the field-origin check are excluded from JSON.
     */
    @JsonIgnore
    Field getRightJoinField();

    @JsonIgnore
    Field getRightKeyField();

    @JsonIgnore
    boolean fromRightDatasetField(String fieldName);
  }

}
