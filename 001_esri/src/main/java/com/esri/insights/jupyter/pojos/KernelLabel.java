/*
 * Immutable description of the kernel to start, mapped from the JSON keys name, display_name and
 * language. Only name is sent to the gateway on start, and name and language are copied into the
 * resulting Kernel.
 */
package com.esri.insights.jupyter.pojos;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class KernelLabel {
    private final String name;
    private final String displayName;
    private final String language;

    public KernelLabel(@JsonProperty("name") String name,
                       @JsonProperty("display_name") String displayName,
                       @JsonProperty("language") String language){
        this.name = name;
        this.displayName = displayName;
        this.language = language;
    }

    @JsonView(RestApi.Visible.class)
    public String getName() {
        return name;
    }

    @JsonView(RestApi.Visible.class)
    public String getDisplayName() {
        return displayName;
    }

    @JsonView(RestApi.Visible.class)
    public String getLanguage() {
        return language;
    }

}
