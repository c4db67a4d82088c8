/*
 * Produces a renderer for a JDBC dataset from a classification definition. The definition is
 * serialized to JSON and passed to RendererUtil together with a
 * GenerateRendererUtils.RendererResultProvider. That provider is built from the dialect, the
 * dataset, the SQL runner and the cancellation service, and it supplies the data behind the
 * renderer. The resulting JSON is parsed into a Renderer and sent to the result receiver.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.RendererUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.featurelayer.ClassificationDef;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.tools.toolutils.GenerateRendererUtils;
import com.esri.insights.jdbc.SQLRunner;

import org.json.JSONObject;

public class GenerateRendererTool implements Tool {

    private final SQLDialect sqlDialect;
    private final DatasetJDBC dataset;
    private final SQLRunner sqlRunner;
    private final ClassificationDef classificationDef;

    public GenerateRendererTool(final SQLDialect sqlDialect, final DatasetJDBC dataset, final SQLRunner sqlRunner,
                                final ClassificationDef classificationDef) {
        this.sqlDialect = sqlDialect;
        this.dataset = dataset;
        this.sqlRunner = sqlRunner;
        this.classificationDef = classificationDef;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        String classDefString = JsonUtils.toJson(classificationDef);
        try {
            final JSONObject jsonObject = new RendererUtil()
                    .generateRenderer(new GenerateRendererUtils.RendererResultProvider(sqlDialect, dataset, sqlRunner, cancellationService), classDefString);
            // The renderer JSON goes through a string round trip into the API's Renderer type.
            resultReceiver.update(Renderer.fromString(jsonObject.toString()));
        } catch (RendererException e) {
            // A renderer failure is handed to InsightsException.propagate. When that happens, no
            // result is sent to the receiver.
            InsightsException.propagate(e);
        }
    }
}
