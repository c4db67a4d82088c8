/*
 * Builds a map renderer for a dataset from a classification definition. The input is first brought
 * into Oracle through importIfNotOwned. The definition is then serialised to JSON and handed to
 * the shared RendererUtil, which fetches its data through a result provider that queries the
 * dataset with the SQL runner. The renderer JSON is parsed into a Renderer and sent to the
 * receiver.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.RendererUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.ClassificationDef;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.tools.toolutils.GenerateRendererUtils;

import org.json.JSONObject;

public class GenerateRendererTool implements Tool {

    private final Dataset<? extends Field> inDataset;
    private final ClassificationDef classificationDef;
    private OracleRunner sqlRunner;
    private final DatasetImporterOracle datasetImporter;

    public GenerateRendererTool(Dataset<? extends Field> inDataset, ClassificationDef classificationDef,
                                OracleRunner sqlRunner, DatasetImporterOracle datasetImporter ) {
        this.inDataset = inDataset;
        this.classificationDef = classificationDef;
        this.sqlRunner = sqlRunner;
        this.datasetImporter = datasetImporter;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        String classDefString = JsonUtils.toJson(classificationDef);
        try {
            RendererUtil renderer = new RendererUtil();
            // The provider gets the same cancellation service, so queries it runs while the
            // renderer is generated can be cancelled with the tool.
            JSONObject jsonObject = renderer.generateRenderer(
                    new GenerateRendererUtils.RendererResultProvider(sqlRunner, dataset, cancellationService),
                    classDefString);
            resultReceiver.update(Renderer.fromString(jsonObject.toString()));

        } catch (RendererException e) {
            // In this case the receiver gets no renderer. The exception is handed to
            // InsightsException.propagate.
            InsightsException.propagate(e);
        }
    }
}
