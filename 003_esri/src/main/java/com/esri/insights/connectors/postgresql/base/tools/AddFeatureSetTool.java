/*
 * Wraps a FeatureSetImporter as a Tool. On execute it asks the importer to build a
 * PostgresDataset, passing the result receiver and cancellation service through, and then hands
 * that dataset to the result receiver as the tool's result.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.FeatureSetImporter;

public class AddFeatureSetTool implements Tool {

    private final FeatureSetImporter featureSetImporter;

    public AddFeatureSetTool(FeatureSetImporter featureSetImporter) {
        this.featureSetImporter = featureSetImporter;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        PostgresDataset dataset = featureSetImporter.importFeatureSet(resultReceiver, cancellationService);
        resultReceiver.update(dataset);
    }
}
