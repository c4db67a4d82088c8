/*
 * Generates a map renderer for a dataset in HANA. execute first imports the dataset into HANA
 * unless it is already owned, then serializes the classification definition from the parameters to
 * JSON. A RendererResultProvider wraps the runner, the imported dataset and the cancellation
 * service so that RendererUtil can compute the renderer from it. The resulting JSON is parsed into
 * a Renderer and sent to the result receiver, while a RendererException goes to
 * InsightsException.propagate.
 */
package com.esri.insights.saphana.tools;

import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.RendererUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.toolutils.GenerateRendererUtils;

import org.json.JSONObject;

public class GenerateRendererTool implements Tool {
  private final GenerateRendererParameters parameters;
  private final Dataset<? extends Field> dataset;
  private final HanaSQLRunner runner;
  private final RendererUtil rendererUtil;
  private final DatasetImporterHana datasetImporterHana;

  public GenerateRendererTool(HanaSQLRunner runner,
                              GenerateRendererParameters parameters,
                              Dataset<? extends Field> dataset,
                              RendererUtil rendererUtil,
                              DatasetImporterHana datasetImporterHana) {
    this.parameters = parameters;
    this.dataset = dataset;
    this.runner = runner;
    this.rendererUtil = rendererUtil;
    this.datasetImporterHana = datasetImporterHana;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // Everything after this point works on the imported HanaDataset, not on the incoming dataset,
    // which may be of any Field type.
    HanaDataset inDataset = datasetImporterHana.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    //convert classification definition to json string:
    String classDefString = JsonUtils.toJson(parameters.getParams().getClassificationDef());

    // The provider is the only link between RendererUtil and HANA; it carries the runner, the
    // imported dataset and the cancellation service.
    GenerateRendererUtils.RendererResultProvider rendererResultProvider = new GenerateRendererUtils.RendererResultProvider(runner, inDataset, cancellationService);
    try {
      JSONObject jsonObject = rendererUtil.generateRenderer(rendererResultProvider, classDefString);
      // The JSONObject is round-tripped through its string form to build the Renderer, and the
      // receiver is updated only when generation succeeded.
      resultReceiver.update(Renderer.fromString(jsonObject.toString()));
    } catch (RendererException e) {
      // On failure the exception goes to InsightsException.propagate, and resultReceiver.update is
      // never reached.
      InsightsException.propagate(e);
    }
  }
}
