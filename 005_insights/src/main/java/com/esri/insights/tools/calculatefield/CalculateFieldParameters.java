/*
 * Settings for the calc-field tool: one input dataset id plus the list of expressions to compute.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class CalculateFieldParameters extends ToolParameters {

  public static final String name = "calc-field";

  public String dataset;

  public List<Expression> calcs;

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
    // Expects dataset to be set, since equals is called on it.
    if (dataset.equals(oldId)) {
      dataset = newId;
    }
  }

}
