/*
 * Delegates the whole job to a FeatureSetImporter: execute imports the feature set as a HANA
 * dataset and then publishes it to the result receiver.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.tools.toolutils.FeatureSetImporter;

public class AddFeatureSetTool implements Tool {

    private final FeatureSetImporter featureSetImporter;

    public AddFeatureSetTool(FeatureSetImporter importer) {
        this.featureSetImporter = importer;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // The importer also gets the result receiver and cancellation service, and only the
        // dataset it returns is passed on through update.
        HanaDataset dataset = featureSetImporter.importFeatureSet(resultReceiver, cancellationService);
        resultReceiver.update(dataset);
    }
}
