/*
 * Runs a feature-set import as a tool. The importer given at construction builds a
 * SqlServerDataset from the result receiver and the cancellation service, and execute then hands
 * that dataset to the receiver's update as the tool's result.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.tools.toolutils.FeatureSetImporter;

public class AddFeatureSetTool implements Tool {

  private final FeatureSetImporter importer;

  public AddFeatureSetTool(FeatureSetImporter featureSetImporter) {
    importer = featureSetImporter;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService
  ) {
    SqlServerDataset dataset = importer.importFeatureSet(resultReceiver, cancellationService);
    resultReceiver.update(dataset);
  }
}
