/*
 * Copies the input dataset into Oracle through the importer, with no row limit, and passes the
 * imported dataset to the result receiver. The receiver and the query service provider are handed
 * to the importer, and the tool's own update happens only after the import returns.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.importer.DatasetImporterOracle;

public class CopyTool implements Tool {

    private Dataset<? extends Field> inDataset;
    private final DatasetImporterOracle datasetImporter;

    public CopyTool(Dataset<? extends Field> dataset, DatasetImporterOracle datasetImporter) {
        this.inDataset = dataset;
        this.datasetImporter = datasetImporter;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        OracleDataset dataset = datasetImporter.importNoLimit(
                inDataset,
                resultReceiver,
                toolServices.getQueryServiceProvider(),
                cancellationService);
        resultReceiver.update(dataset);
    }
}
