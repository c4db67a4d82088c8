/*
 * Jackson builds this tool-parameter object from JSON holding an outDataset name and a nested
 * params object with a feature layer URL and a lower-case-field-names flag. The ToolType
 * annotation registers it under NAME. It reports no input dataset ids and a fixed connector id, so
 * the tool depends on no upstream dataset.
 */
package com.esri.insights.desktop.connector.params;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(as = AddDesktopFeatureLayer.class)
@ToolType(name = AddDesktopFeatureLayer.NAME)
public class AddDesktopFeatureLayer extends ToolParameters {

  public static final String NAME = "add-feature-layer";

  private final Params params;

  public AddDesktopFeatureLayer(@JsonProperty("outDataset") final String outDataset,
                                @JsonProperty("params") final Params params) {
    super(outDataset);
    this.params = params;
  }

  @Override
  public List<String> getInputIds() {
    return new ArrayList<>();
  }

  @Override
  public String getConnectorId() {
    return "desktop-connector";
  }

  public Params getParams() {
    return params;
  }

  public static class Params {
    private final String url;
    private final Boolean lowerCaseFieldNames;

    public Params(@JsonProperty("url") final String url,
                  @JsonProperty("lowerCaseFieldNames") final Boolean lowerCaseFieldNames) {
      this.url = url;
      this.lowerCaseFieldNames = lowerCaseFieldNames;
    }

    public String getUrl() {
      return url;
    }

    public boolean isLowerCaseFieldNames() {
      // A null or missing lowerCaseFieldNames in the JSON yields false, because only Boolean.TRUE
      // matches.
      return Boolean.TRUE.equals(lowerCaseFieldNames);
    }
  }

}
