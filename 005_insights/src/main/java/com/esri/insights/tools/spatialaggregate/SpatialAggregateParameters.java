package com.esri.insights.tools.spatialaggregate;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.tools.Statistic;
import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class SpatialAggregateParameters extends ToolParameters {
  /**
   * Tool identifier returned by getName.
   */
  public static final String name = "spatial-aggregate";

  // name of remote layer
  public String dataset;
  // shape to aggregate to
  public String polygonDataset;
  // name of shape field to use for spatial join
  public String polygonGeometry;
  // name of shape field to aggregate when spatial joining (blank for dataset itself)
  public String geometry;
  // statistics to run per bin/polygon
  public List<Statistic> statistics;
  public FeatureLayer.Extent extent;
  public FeatureClass.SpatialReference processSR;
  public BinType binType;
  public double binSize;
  public esriUnit binSizeUnit;

  public SpatialAggregateParameters() {
    super();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getInputDatasetIds() {
    // Order is dataset, then polygonDataset.
    return Lists.newArrayList(dataset, polygonDataset);
  }

  @Override
  public void replaceInputDatasetIds(String oldId, String newId) {
    // dataset must be non-null. Every field holding oldId is replaced.
    if (dataset.equals(oldId)) {
      dataset = newId;
    }
    if (polygonDataset != null && polygonDataset.equals(oldId)) {
      polygonDataset = newId;
    }
  }
}
