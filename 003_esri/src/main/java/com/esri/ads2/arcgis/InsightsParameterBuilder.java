package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.esriQueryMode;

/**
 * Reads the parameters of a request made in the Insights query mode.
 */
public class InsightsParameterBuilder extends FeatureLayerParameterBuilder {

    public InsightsParameterBuilder(IFeatureLayer featureLayer) {
        super(featureLayer);
        setQueryMode(esriQueryMode.INSIGHTS);
    }
}
