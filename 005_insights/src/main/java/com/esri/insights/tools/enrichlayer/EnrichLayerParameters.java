/*
 * Holds the request of the enrich-layer tool: the input dataset id, the variables to fetch, an
 * optional country, buffer settings, a boundaries flag and the output names. Only the dataset id
 * is reported or renamed as input.
 */
package com.esri.insights.tools.enrichlayer;

import com.esri.insights.enums.esriUnit;
import com.esri.insights.enums.travelMode;
import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class EnrichLayerParameters extends ToolParameters {

  public static final String name = "enrich-layer";
  public String dataset;
  public List<EnrichVariable> variables;
  public String country;
  public travelMode bufferType;
  public Double distance;
  public esriUnit units;
  public Boolean returnBoundaries;
  public String outField;
  public String geometryField;

  @Override
  public String getName() {
    return name;
  }

  /**
   * One requested variable; EnrichLayerTool sends only analysisVariable to the service.
   */
  public static class EnrichVariable {
    public String analysisVariable;
    public String outField;
  }

  @Override
  public List<String> getInputDatasetIds() {
    return Lists.newArrayList(dataset);
  }

  @Override
  public void replaceInputDatasetIds(String oldId, String newId) {
    if (dataset.equals(oldId)) {
      dataset = newId;
    }
  }

}
