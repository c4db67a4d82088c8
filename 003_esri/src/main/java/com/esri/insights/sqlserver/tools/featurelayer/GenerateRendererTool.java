package com.esri.insights.sqlserver.tools.featurelayer;

import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.RendererUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import org.json.JSONObject;

/**
 * Implementation of the {@link Tool} interface which generates the renderer for a Sql Server dataset
 * */
public class GenerateRendererTool implements Tool {

  private final GenerateRendererParameters parameters;

  private final SqlServerDataset inDataset;
  private final SQLServerSQLRunner runner;
  private final RendererUtil rendererUtil;

  public GenerateRendererTool(SQLServerSQLRunner runner, GenerateRendererParameters parameters, SqlServerDataset dataset, RendererUtil rendererUtil) {
    this.parameters = parameters;
    this.inDataset = dataset;
    this.runner = runner;
    this.rendererUtil = rendererUtil;
  }

  /**
   * Generates the renderer and sends the result to the result receiver
   *
   * @param resultReceiver      where to send the renderer
   * @param toolServices        the {@link ToolServices}
   * @param cancellationService the {@link CancellationService}
   */
  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // The renderer utility takes the classification definition as a JSON string, so the typed
    // definition is serialized first.
    String classDefString = JsonUtils.toJson(parameters.getParams().getClassificationDef());
    try {
      // A new provider is built for each run so that every statistics query it issues carries this
      // run's cancellation service.
      JSONObject jsonObject = rendererUtil.generateRenderer(new RendererResultProvider(
              runner, inDataset, cancellationService), classDefString);
      resultReceiver.update(Renderer.fromString(jsonObject.toString()));
    } catch (RendererException e) {
      // A RendererException reaches the caller only as the result of InsightsException.propagate.
      throw InsightsException.propagate(e);
    }
  }
}
