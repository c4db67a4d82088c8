/*
 * Abstract parameters for adding a portal feature layer. Jackson builds them from outDataset and a
 * nested params object holding the layer URL and the field-name flag. The enterprise subclass
 * supplies the connector id.
 */
package com.esri.insights.connectors.portal.params;

import com.esri.insights.api.ToolParameters;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public abstract class AddPortalFeatureLayer extends ToolParameters {

    public static final String NAME = "add-feature-layer";

    private final Params params;

    public AddPortalFeatureLayer(
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("params") Params params
    ) {
        super(outDataset);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        // The tool reads no other dataset, so it lists no inputs.
        return Collections.emptyList();
    }

    public Params getParams() {
        return params;
    }

    public static class Params {
        private final String url;
        private final Boolean lowerCaseFieldNames;

        public Params(
                @JsonProperty("url") String url,
                @JsonProperty("lowerCaseFieldNames") Boolean lowerCaseFieldNames
        ) {
            this.url = url;
            this.lowerCaseFieldNames = lowerCaseFieldNames;
        }

        public String getUrl() {
            return url;
        }

        public boolean isLowerCaseFieldNames() {
            // The boxed flag may be missing from the JSON; null and false both read as false.
            return Boolean.TRUE.equals(lowerCaseFieldNames);
        }
    }
}
