/*
 * Describes one run of the centroid tool: one input dataset id, the geometry field to use, and
 * whether the results join back to the input (on by default). The ToolParameters overrides report
 * and rename that single id.
 */
package com.esri.insights.tools.centroid;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class CentroidParameters extends ToolParameters {
  public static final String name = "centroid";

  public String dataset;
  public String geometryField;
  public boolean joinToOriginalDataset = true;

  public void setJoinToOriginalDataset(boolean joinToOriginalDataset) {
    this.joinToOriginalDataset = joinToOriginalDataset;
  }

  @Override
  public String getName() {
    return name;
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
