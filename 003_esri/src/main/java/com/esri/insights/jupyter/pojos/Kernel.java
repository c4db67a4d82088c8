/*
 * Immutable description of one kernel: its kernel id, session id, name and language. Jackson fills
 * it from JSON by property name, and writes each value back under the same key through getters
 * tagged with the RestApi.Visible view. There is no toString override, so it prints as a plain
 * Object.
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
   * The parameters take sessionId before kernelId, the reverse of the field order, so direct
   * callers must pass them in this order; Jackson matches them by key, not position.
   */
  public Kernel(@JsonProperty(value = "sessionId") String sessionId,
                @JsonProperty(value = "kernelId") String kernelId,
                @JsonProperty(value = "name") String name,
                @JsonProperty(value = "language") String language) {
    this.sessionId = sessionId;
    this.kernelId = kernelId;
    this.name = name;
    this.language = language;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "kernelId")
  public String getKernelId() {
    return kernelId;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "sessionId")
  public String getSessionId() {
    return sessionId;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "name")
  public String getName() {
    return name;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "language")
  public String getLanguage() {
    return language;
  }
}
