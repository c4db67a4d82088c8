/*
 * Immutable record of a started kernel: the gateway's kernel id, a locally made session id, and
 * the name and language copied from the label that started it. Jackson builds it through the
 * annotated constructor, its getters are shown in the RestApi.Visible view, and StartupTool
 * returns it in the result.
 */
package com.esri.insights.jupyter.pojos;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class Kernel {

    private final String kernelId;
    private final String sessionId;
    private final String name;
    private final String language;

    /**
     * The session id comes before the kernel id, the reverse of the field order; GatewayConnection
     * passes them in this order.
     */
    public Kernel(@JsonProperty("sessionId") String sessionId,
            @JsonProperty("kernelId") String kernelId,
                  @JsonProperty("name") String name,
                  @JsonProperty("language") String language){
        this.sessionId = sessionId;
        this.kernelId = kernelId;
        this.name = name;
        this.language = language;
    }

    @JsonView(RestApi.Visible.class)
    public String getKernelId() {
        return kernelId;
    }

    @JsonView(RestApi.Visible.class)
    public String getSessionId() {
        return sessionId;
    }

    @JsonView(RestApi.Visible.class)
    public String getName() {
        return name;
    }

    @JsonView(RestApi.Visible.class)
    public String getLanguage() {
        return language;
    }
}
