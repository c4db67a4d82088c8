/*
 * Handles a request addressed to one layer, choosing the action from the first remaining path
 * part. An empty path returns the layer description. "query" runs the request parameters through
 * FeatureLayerQuery, and "generateRenderer" builds a renderer from a JSON classification
 * definition. Any other part is read as an object id and fetched as a single feature. Each action
 * builds its own FeatureLayerQuery over a new Query on the connector store.
 */
package com.esri.insights.featureservice;

import com.esri.insights.ConnectorStore;
import com.esri.insights.Query;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.ClassificationDef;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureServiceResponse;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;

import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FeatureLayerResource {
  private static final String QUERY = "query";
  private static final String GENERATE_RENDERER = "generateRenderer";
  private final ConnectorStore connectorStore;
  private final String datasetId;
  private final Dataset dataset;
  private final Deque<String> pathParts;
  private final Map<String, String> operationParameters;
  private final FeatureLayerDescription featureLayer;

  public FeatureLayerResource(ConnectorStore connectorStore,
                              String datasetId,
                              Dataset dataset,
                              Deque<String> pathParts,
                              Map<String, String> operationParameters,
                              FeatureLayerDescription featureLayer) {

    this.connectorStore = connectorStore;
    this.datasetId = datasetId;
    this.dataset = dataset;
    this.pathParts = ListUtils.newDeque(pathParts);
    this.operationParameters = ListUtils.newMap(operationParameters);
    this.featureLayer = featureLayer;
  }

  private FeatureContainer handleFeature(String objectId) {
    FeatureContainer feature = null;
    // A non-numeric path part throws NumberFormatException. For example, object id field
    // "objectid_0" and path "12" give the where clause "objectid_0 = 12".
    int objectIdInt = Integer.parseInt(objectId);
    String where = featureLayer.getObjectIdField() + " = " + objectIdInt;
    Map<String, String> featureParameters = new HashMap<>();
    featureParameters.put("where", where);
    featureParameters.put("outFields", "*");
    featureParameters.put("returnGeometry", "true");
    FeatureLayerQuery featureLayerQuery =
            new FeatureLayerQuery(featureLayer, new Query(connectorStore), datasetId, dataset);
    FeatureServiceResponse result = featureLayerQuery.query(featureParameters);
    if (result instanceof FeatureSet) {
      FeatureSet featureSet = (FeatureSet) result;
      // Returns null unless exactly one feature matches, so a missing id or a duplicate id both
      // give no feature.
      if (featureSet.getFeatures().size() == 1) {
        feature = new FeatureContainer(featureSet.getFeatures().get(0));
      }
    }
    return feature;
  }

  private Renderer handleGenerateRenderer() {
    GenerateRendererParameters generateRendererParameters = generateRendererParameters();
    FeatureLayerQuery featureLayerQuery =
            new FeatureLayerQuery(featureLayer, new Query(connectorStore), datasetId, dataset);
    return featureLayerQuery.generateRenderer(generateRendererParameters);
  }

  private GenerateRendererParameters generateRendererParameters() {
    String where = operationParameters.get("where");
    // Any non-empty where parameter is rejected with UnsupportedOperationException.
    if (StringUtils.isNotEmpty(where)) {
      throw new UnsupportedOperationException("Where is not yet supported in Generate Renderer");
    }
    String outSR = "out";
    GenerateRendererParameters.Params params = (new GenerateRendererParameters.Params
            (datasetId, JsonUtils.fromJson(operationParameters.get("classificationDef"), ClassificationDef.class)));
    return new GenerateRendererParameters(outSR, params);
  }

  private FeatureServiceResponse handleQuery() {
    FeatureLayerQuery featureLayerQuery =
            new FeatureLayerQuery(featureLayer, new Query(connectorStore), datasetId, dataset);
    return featureLayerQuery.query(operationParameters);
  }

  public FeatureServiceResponse handleRequest() {
    FeatureServiceResponse response = null;

    Object result;
    if (pathParts.isEmpty()) {
      result = handleFeatureLayerDescribe();
    } else {
      // Only the first remaining path part is consumed, and any parts after it are not looked at.
      String pathPart = pathParts.pop();
      if (QUERY.equals(pathPart)) {
        result = handleQuery();
      } else if (GENERATE_RENDERER.equals(pathPart)) {
        result = handleGenerateRenderer();
      } else {
        result = handleFeature(pathPart);
      }
    }

    // A feature lookup with no single match gives a null response here.
    return (FeatureServiceResponse) result;
  }

  private FeatureLayerDescription handleFeatureLayerDescribe() {
    return featureLayer;
  }

  // Wraps a single feature so it can be returned as a response
  private static class FeatureContainer implements FeatureServiceResponse {
    /**
     * Holds the one feature found by an object id lookup.
     */
    private final Feature feature;

    public FeatureContainer(Feature feature) {
      this.feature = feature;
    }

    public Feature getFeature() {
      return feature;
    }

  }

}
