/*
 * Hands the whole job to a FeatureSetImporter. The importer, which also gets the result receiver,
 * builds the dataset, and execute then publishes it with one update. Tool services and
 * cancellation are not used.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.services.FeatureSetImporter;

public class AddFeatureSetTool implements Tool {

  private final FeatureSetImporter featureSetImporter;

  public AddFeatureSetTool(FeatureSetImporter importer) {
    this.featureSetImporter = importer;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    DatasetJDBC dataset = featureSetImporter.importFeatureSet(resultReceiver);
    resultReceiver.update(dataset);
  }
}
