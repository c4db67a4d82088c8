/*
 * JSON-bound parameters for adding a portal feature layer. They hold the output dataset name and a
 * nested params object with the layer URL and a lowercase flag. The class is abstract, so only
 * subclass instances are bound.
 */
package com.esri.insights.connectors.portal.params;

import com.esri.insights.api.ToolParameters;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public abstract class AddPortalFeatureLayer extends ToolParameters {

  public static final String NAME = "add-feature-layer";
  private final Params params;

  public AddPortalFeatureLayer(@JsonProperty("outDataset") String outDataset,
      @JsonProperty("params") Params params) {
    super(outDataset);
    this.params = params;
  }

  @Override
  public List<String> getInputIds() {
    return Collections.emptyList();
  }

  public Params getParams() {
    return params;
  }

  @Override
  public String toString() {
    return "AddPortalFeatureLayer{" +
        "params=" + params +
        "} " + super.toString();
  }

  /**
   * Bound from the "params" key of the tool parameter JSON.
   */
  public static class Params {

    private final String url;
    /**
     * Boxed, so a flag left out of the JSON stays null.
     */
    private final Boolean lowerCaseFieldNames;

    public Params(@JsonProperty("url") String url, @JsonProperty("lowerCaseFieldNames") Boolean lowerCaseFieldNames) {
      this.url = url;
      this.lowerCaseFieldNames = lowerCaseFieldNames;
    }

    public String getUrl() {
      return url;
    }

    /**
     * Null and false both read as false, so lowercasing happens only when the flag is explicitly
     * true.
     */
    public boolean isLowerCaseFieldNames() {
      return Boolean.TRUE.equals(lowerCaseFieldNames);
    }

    @Override
    public String toString() {
      return "Params{" +
          "url='" + url + '\'' +
          ", lowerCaseFieldNames=" + lowerCaseFieldNames +
          '}';
    }
  }


}
