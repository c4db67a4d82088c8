/*
 * Imports a feature set through the injected importer, passing it the tool's result receiver and
 * cancellation service. It then publishes the resulting Oracle dataset to the same receiver as the
 * tool's result.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.tools.toolutils.FeatureSetImporter;

public class AddFeatureSetTool implements Tool {
    private final FeatureSetImporter featureSetImporter;

    public AddFeatureSetTool(FeatureSetImporter importer) {
        featureSetImporter = importer;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        OracleDataset dataset = featureSetImporter.importFeatureSet(resultReceiver, cancellationService);
        resultReceiver.update(dataset);
    }
}
