package com.esri.insights.datasets;

import com.esri.insights.FeatureLayer;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Feature Set Dataset ~ a Simple Dataset that contains Features.
 */
public interface FeatureSetDataset extends SimpleDataset {

    void setExceededTransferLimit(boolean exceededTransferLimit);

    /**
     * Features stay in memory and are kept out of JSON.
     */
    @JsonIgnore
    List<FeatureLayer.Feature> getFeatures();

}
