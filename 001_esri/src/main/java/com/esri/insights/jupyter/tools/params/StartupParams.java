/*
 * Holds the parameters of the tool registered under the "jupyter-startup" name. Jackson builds it
 * from a JSON object whose "params" member holds a "connection" gateway and a kernel "label". The
 * tool reads no input datasets, so its list of input ids is always empty.
 */
package com.esri.insights.jupyter.tools.params;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.jupyter.pojos.Gateway;
import com.esri.insights.jupyter.pojos.KernelLabel;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

@JsonDeserialize(as = StartupParams.class)
@ToolType(name = StartupParams.NAME)
public class StartupParams extends ToolParameters {
    public static final String NAME = "jupyter-startup";
    private final Params params;

    public StartupParams(@JsonProperty("params") Params params) {
        super(null);
        this.params = params;
    }

    @JsonGetter("params")
    public Params getParams() {
        return params;
    }

    @Override
    public List<String> getInputIds() {
        // The empty list is immutable, so callers cannot add input ids to it.
        return Collections.emptyList();
    }

    public static class Params {
        public final Gateway gateway;
        public final KernelLabel label;

        /**
         * The JSON key is "connection" while the field is named gateway, so renaming the key
         * breaks deserialization of existing requests.
         */
        public Params(@JsonProperty("connection") Gateway gateway, @JsonProperty("label") KernelLabel label) {
            this.gateway = gateway;
            this.label = label;
        }

        public Gateway getGateway() {
            return gateway;
        }

        public KernelLabel getLabel() {
            return label;
        }
    }
}
