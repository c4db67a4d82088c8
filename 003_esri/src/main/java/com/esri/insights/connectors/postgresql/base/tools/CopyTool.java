/*
 * Copies a dataset into PostgreSQL by handing it to the importer with no row limit and passing the
 * imported dataset to the result receiver.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;

public class CopyTool implements Tool {
    private Dataset<? extends Field> inDataset;
    private final DatasetImporterPostgres datasetImporter;

    public CopyTool(Dataset<? extends Field> dataset, DatasetImporterPostgres datasetImporter) {
        inDataset = dataset;
        this.datasetImporter = datasetImporter;

    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService) {
        // The import reports through the same result receiver and query service provider, and
        // honors the cancellation service.
        PostgresDataset dataset = datasetImporter.importNoLimit(
            inDataset,
            resultReceiver,
            toolServices.getQueryServiceProvider(),
            cancellationService);
        resultReceiver.update(dataset);
    }
}
