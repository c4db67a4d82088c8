/*
 * Names the dataset to import into the datastore, with an extent and a processing spatial
 * reference. Only the dataset id counts as input, so reporting and renaming touch that string and
 * nothing else.
 */
package com.esri.insights.tools.copytodatastore;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class CopyToDatastoreParameters extends ToolParameters {
  public static final String name = "importDataset-to-datastore";
  public String dataset;
  public FeatureLayer.Extent extent;
  public FeatureClass.SpatialReference processSR;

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
