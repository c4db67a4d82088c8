/*
 * Answers one feature-layer request by the next path segment. With no segment left, handleRequest
 * returns the layer description itself. "query" sends the request parameters through
 * FeatureLayerQuery, and "generateRenderer" builds renderer parameters from the classificationDef
 * JSON. Any other segment is read as an object id and fetched as a single feature wrapped in
 * FeatureContainer. Each handler creates its own FeatureLayerQuery over a new Query for the store
 * and request context.
 */
package com.esri.insights.featureservice;

import com.esri.insights.ConnectorStore;
import com.esri.insights.Query;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.ClassificationDef;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureServiceResponse;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.annotations.VisibleForTesting;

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
  /**
   * handleRequest pops at most one segment from the front; any segments after it are not used by
   * this class.
   */
  private final Deque<String> pathParts;
  private final Map<String, String> operationParameters;
  private final FeatureLayerDescription featureLayer;
  private final RequestContext requestContext;

  public FeatureLayerResource(ConnectorStore connectorStore, String datasetId, Dataset dataset, Deque<String> pathParts,
      Map<String, String> operationParameters, FeatureLayerDescription featureLayer, RequestContext requestContext) {
    this.connectorStore = connectorStore;
    this.datasetId = datasetId;
    this.dataset = dataset;
    this.pathParts = ListUtils.newDeque(pathParts);
    this.operationParameters = ListUtils.newMap(operationParameters);
    this.featureLayer = featureLayer;
    this.requestContext = requestContext;
  }


  /**
   * Builds where "<objectIdField> = n" with all fields and geometry, and runs it through
   * FeatureLayerQuery.query, so that method's defaults and id handling apply. Returns null unless
   * the result is a FeatureSet with exactly one feature. No match, several matches, or another
   * response type all give null.
   */
  private FeatureContainer handleFeature(String objectId, CancellationService cancellationService) {
    FeatureContainer feature = null;
    // Parsing to int and printing back keeps only the number in the where text: "007" becomes
    // "OBJECTID = 7", and a non-numeric segment throws NumberFormatException.
    int objectIdInt = Integer.parseInt(objectId);
    String where = featureLayer.getObjectIdField() + " = " + objectIdInt;
    Map<String, String> featureParameters = new HashMap<>();
    featureParameters.put("where", where);
    featureParameters.put("outFields", "*");
    featureParameters.put("returnGeometry", "true");
    FeatureLayerQuery featureLayerQuery = new FeatureLayerQuery(featureLayer, new Query(connectorStore, requestContext), datasetId, dataset);
    FeatureServiceResponse result = featureLayerQuery.query(featureParameters, cancellationService);
    if (result instanceof FeatureSet) {
      FeatureSet featureSet = (FeatureSet) result;
      if (featureSet.getFeatures().size() == 1) {
        feature = new FeatureContainer(featureSet.getFeatures().get(0));
      }
    }
    return feature;
  }


  private Renderer handleGenerateRenderer(CancellationService cancellationService) {
    GenerateRendererParameters generateRendererParameters = generateRendererParameters();
    FeatureLayerQuery featureLayerQuery = new FeatureLayerQuery(featureLayer, new Query(connectorStore, requestContext), datasetId, dataset);
    return featureLayerQuery.generateRenderer(generateRendererParameters, cancellationService);
  }

  /**
   * Any non-empty where parameter is rejected with UnsupportedOperationException. Otherwise
   * classificationDef is parsed from JSON into a ClassificationDef for this dataset, and the
   * parameters are named "out".
   */
  private GenerateRendererParameters generateRendererParameters() {
    String where = operationParameters.get("where");
    if (StringUtils.isNotEmpty(where)) {
      throw new UnsupportedOperationException("Where is not yet supported in Generate Renderer");
    }
    GenerateRendererParameters.Params params =
        new GenerateRendererParameters.Params(datasetId, JsonUtils.fromJson(operationParameters.get("classificationDef"), ClassificationDef.class));
    return new GenerateRendererParameters("out", params);
  }

  private FeatureServiceResponse handleQuery(CancellationService cancellationService) {
    FeatureLayerQuery featureLayerQuery = new FeatureLayerQuery(featureLayer, new Query(connectorStore, requestContext), datasetId, dataset);
    return featureLayerQuery.query(operationParameters, cancellationService);
  }

  /**
   * Examples: an empty path returns the description, ["query"] runs a query, ["generateRenderer"]
   * builds a renderer, and ["42"] fetches feature 42 or null.
   */
  public FeatureServiceResponse handleRequest(CancellationService cancellationService) {
    FeatureServiceResponse response = null;
    if (pathParts.isEmpty()) {
      response = handleFeatureLayerDescribe();
    } else {
      String pathPart = pathParts.pop();
      if (QUERY.equals(pathPart)) {
        response = handleQuery(cancellationService);
      } else if (GENERATE_RENDERER.equals(pathPart)) {
        response = handleGenerateRenderer(cancellationService);
      } else {
        response = handleFeature(pathPart, cancellationService);
      }
    }
    return response;
  }

  private FeatureLayerDescription handleFeatureLayerDescribe() {
    return featureLayer;
  }


  /**
   * Lets a single feature be returned as a FeatureServiceResponse. It is serialized as an object
   * with one "feature" property, visible under the RestApi.Visible view.
   */
  @VisibleForTesting
  protected static class FeatureContainer implements FeatureServiceResponse {
    private final Feature feature;

    protected FeatureContainer(Feature feature) {
      this.feature = feature;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("feature")
    public Feature getFeature() {
      return feature;
    }
  }

}
