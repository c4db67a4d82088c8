/*
 * Copies a dataset by importing it without a row limit through the HANA importer and handing the
 * imported dataset to the receiver as the result. No other change is made to it.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.dataset.HanaDataset;

public class CopyTool implements Tool {
  private Dataset<? extends Field> inDataset;
  private final DatasetImporterHana datasetImporter;

  public CopyTool(Dataset<? extends Field> dataset, DatasetImporterHana datasetImporter) {
    this.inDataset = dataset;
    this.datasetImporter = datasetImporter;
  }

  @Override
	public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
		// imports the input dataset without a row limit
		HanaDataset dataset = datasetImporter.importNoLimit(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
		// The imported dataset itself is the tool's result.
		resultReceiver.update(dataset);
	}
}
