/*
 * Extends a parsed hosted feature service URL with a layer number read from the matcher's LayerId
 * group, and builds layer URLs by appending it, so layer 3 gives the service URL plus /3.
 */
package com.esri.insights.api.featurelayer;

import java.util.regex.Matcher;

public abstract class HostedFeatureLayerURL extends HostedFeatureServiceURL {

    private final int layerId;

    protected HostedFeatureLayerURL(Matcher matcher) {
        super(matcher);
        // A LayerId group that is not an integer makes parseInt throw NumberFormatException.
        layerId = Integer.parseInt(matcher.group("LayerId"));
    }

    public String getAdminFeatureLayerUrl() {
        return getAdminFeatureServiceUrl() + "/" + this.layerId;
    }

    public String getFeatureLayerUrl() {
        return getFeatureServiceUrl() + "/" + this.layerId;
    }

    public int getLayerId() {
        return layerId;
    }

}
