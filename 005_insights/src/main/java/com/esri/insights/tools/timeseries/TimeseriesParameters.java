package com.esri.insights.tools.timeseries;

import com.esri.insights.enums.esriTimeInterval;
import com.esri.insights.tools.Statistic;
import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Inputs for the timeseries tool. intervalType sets the bucket width.
 */
public class TimeseriesParameters extends ToolParameters {
  public static final java.lang.String name = "timeseries";

  // name of remote layer
  public String dataset;
  // name of the date field to bucket by
  public String field;
  // interval for timeseries
  public esriTimeInterval intervalType;
  /**
   * Optional. Null means no grouping.
   */
  public String[] groupByFields;
  // statistics to run per time bucket
  public Statistic[] statistics;

  public TimeseriesParameters() {
    super();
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
    // dataset must be non-null. Any other id is ignored.
    if (dataset.equals(oldId)) {
      dataset = newId;
    }
  }
}
