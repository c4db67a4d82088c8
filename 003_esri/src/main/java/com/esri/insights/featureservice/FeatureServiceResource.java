/*
 * Answers requests for a feature service built from one dataset. The constructor builds a
 * DatasetToFeatureServiceMapper from the dataset, entity types and field overrides. handleRequest
 * returns that mapper's service description when the path is empty and runs a multi-layer query
 * for "query". Any other first segment is parsed as a layer id, and the rest of the path goes to
 * that layer's FeatureLayerResource. The multi-layer query runs each layerDefs entry as its own
 * layer query and wraps each result with its layer id, giving a list serialized under "layers".
 */
package com.esri.insights.featureservice;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.ConnectorStore;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.CountAndExtent;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureServiceDescription;
import com.esri.insights.api.featurelayer.FeatureServiceResponse;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.ObjectIds;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FeatureServiceResource {
  private static final String OPERATION_PARAM_LAYERDEFS = "layerDefs";
  private static final String OPERATION_PARAM_WHERE = "where";
  private static final String OPERATION_PARAM_OUTFIELDS = "outFields";
  private static final String QUERY = "query";
  private final ConnectorStore connectorStore;
  private final String datasetId;
  private final Dataset dataset;
  private final Deque<String> pathParts;
  private final Map<String, String> operationParameters;
  private final DatasetToFeatureServiceMapper featureService;
  private final RequestContext requestContext;

  public FeatureServiceResource(ConnectorStore connectorStore, String datasetId, Dataset dataset,
      List<Integer> entityTypes, List<FeatureServicePublisher.FieldOverride> fieldOverrides,
      Deque<String> pathParts, Map<String, String> operationParameters, RequestContext requestContext) {
    this.connectorStore = connectorStore;
    this.datasetId = datasetId;
    this.dataset = dataset;
    this.pathParts = ListUtils.newDeque(pathParts);
    this.operationParameters = operationParameters;
    this.requestContext = requestContext;
    this.featureService = createFeatureServiceMapper(dataset, entityTypes, fieldOverrides);
  }

  private static DatasetToFeatureServiceMapper createFeatureServiceMapper(Dataset dataset, List<Integer> entityTypes,
      List<FeatureServicePublisher.FieldOverride> fieldOverrides) {
    return new DatasetToFeatureServiceMapper(dataset, entityTypes, fieldOverrides);
  }

  /**
   * Picks the wrapper by response type: FeatureSet, ObjectIds or CountAndExtent. Any other type,
   * null included, throws an Errors.UNKNOWN exception, so one layer's unexpected answer fails the
   * whole multi-layer query.
   */
  private static FeatureServiceResponseWrapper produceFeatureLayerResponseContainer(int layerId, Object featureLayerResponse) {
    FeatureServiceResponseWrapper featureLayerResponseContainer = null;
    if (featureLayerResponse instanceof FeatureSet) {
      featureLayerResponseContainer = new LayersFeatureSet(layerId, (FeatureSet) featureLayerResponse);
    } else if (featureLayerResponse instanceof ObjectIds) {
      featureLayerResponseContainer = new LayersObjectIds(layerId, (ObjectIds) featureLayerResponse);
    } else if (featureLayerResponse instanceof CountAndExtent) {
      featureLayerResponseContainer = new LayersCountAndExtent(layerId, (CountAndExtent) featureLayerResponse);
    } else {
      throw Errors.UNKNOWN.exception("Unknown Layer response");
    }
    return featureLayerResponseContainer;
  }

  /**
   * layerDefs is parsed as a JSON list of LayerDefinition. Each entry is run in list order and
   * gives one wrapped result.
   */
  private FeatureLayerQueryResponse handleQuery(CancellationService cancellationService) {
    List<LayerDefinition> layerDefinitions = JsonUtils.listFromJson(operationParameters.get(OPERATION_PARAM_LAYERDEFS),
        LayerDefinition.class);

    List<FeatureServiceResponseWrapper> featureLayerResponses = new ArrayList<>();

    for (LayerDefinition layerDefinition : layerDefinitions) {
      // A path holding only "query" makes FeatureLayerResource route straight to its query
      // handler.
      LinkedList<String> queryPath = new LinkedList<>();
      queryPath.add(QUERY);

      // Each layer gets a fresh copy of all request parameters, minus layerDefs, with outFields
      // and where replaced by the definition's values. This happens even when those values are
      // null. For example, top-level where "a>1" with layerDefs [{"layerId":0,"where":"b<2"}]
      // queries layer 0 with where "b<2" and a null outFields.
      Map<String, String> featureLayerParameters = new HashMap<>(operationParameters);
      featureLayerParameters.remove(OPERATION_PARAM_LAYERDEFS);
      featureLayerParameters.put(OPERATION_PARAM_OUTFIELDS, layerDefinition.getOutFields());
      featureLayerParameters.put(OPERATION_PARAM_WHERE, layerDefinition.getWhere());

      Object featureLayerResponse = new FeatureLayerResource(connectorStore, datasetId, dataset, queryPath, featureLayerParameters,
          featureService.getLayerById(layerDefinition.getLayerId()), requestContext).handleRequest(cancellationService);
      featureLayerResponses.add(produceFeatureLayerResponseContainer(layerDefinition.getLayerId(), featureLayerResponse));
    }
    return new FeatureLayerQueryResponse(featureLayerResponses);
  }

  /**
   * Examples: an empty path returns the service description, and ["query"] runs the multi-layer
   * query. ["0","query"] queries layer 0, ["0","5"] fetches feature 5 of layer 0, and ["0"]
   * returns layer 0's description. A non-numeric layer segment throws NumberFormatException from
   * Integer.valueOf.
   */
  public FeatureServiceResponse handleRequest(CancellationService cancellationService) {

    if (pathParts.isEmpty()) {
      return handleFeatureServiceDescribe();
    }

    String pathPart = pathParts.pop();

    if (QUERY.equals(pathPart)) {
      return handleQuery(cancellationService);
    }

    // The remaining segments, after the layer id was popped, become the layer resource's path.
    FeatureLayerResource featureLayerResource = new FeatureLayerResource(connectorStore, datasetId, dataset, pathParts, operationParameters,
        featureService.getLayerById(Integer.valueOf(pathPart)), requestContext);
    return featureLayerResource.handleRequest(cancellationService);
  }

  private FeatureServiceDescription handleFeatureServiceDescribe() {
    return featureService.getFeatureServiceDescription();
  }

  /**
   * Serializes as layerId next to the FeatureSet's own properties in one flat object, rather than
   * nesting the set under a key.
   */
  @VisibleForTesting
  protected static class LayersFeatureSet implements FeatureServiceResponseWrapper {
    private final int layerId;
    private final FeatureSet featureSet;

    protected LayersFeatureSet(int layerId, FeatureSet featureSet) {
      this.layerId = layerId;
      this.featureSet = featureSet;
    }

    @JsonProperty("layerId")
    public int getLayerId() {
      return layerId;
    }

    @JsonProperty("exceededTransferLimit")
    public Boolean getExceededTransferLimit() {
      return featureSet.getExceededTransferLimit();
    }

    @JsonProperty("fields")
    public List<Field> getFields() {
      return featureSet.getFields();
    }

    @JsonProperty("geometryType")
    public GeometryType getGeometryType() {
      return featureSet.getGeometryType();
    }

    @JsonProperty("spatialReference")
    public SpatialReference getSpatialReference() {
      return featureSet.getSpatialReference();
    }

    @JsonProperty("objectIdFieldName")
    public String getObjectIdFieldName() {
      return featureSet.getObjectIdFieldName();
    }

    @JsonProperty("features")
    public List<Feature> getFeatures() {
      return featureSet.getFeatures();
    }
  }


  /**
   * Serializes as layerId plus the objectIds list of one layer.
   */
  @VisibleForTesting
  protected static class LayersObjectIds implements FeatureServiceResponseWrapper {
    private final int layerId;
    private final ObjectIds objectIds;

    protected LayersObjectIds(int layerId, ObjectIds objectIds) {
      this.layerId = layerId;
      this.objectIds = objectIds;
    }

    @JsonProperty("layerId")
    public int getLayerId() {
      return layerId;
    }

    @JsonProperty("objectIds")
    public List<Object> getObjectIds() {
      return objectIds.getObjectIds();
    }
  }


  /**
   * Serializes as layerId plus the count and extent of one layer.
   */
  @VisibleForTesting
  protected static class LayersCountAndExtent implements FeatureServiceResponseWrapper {
    private final int layerId;
    private final CountAndExtent countAndExtent;

    protected LayersCountAndExtent(int layerId, CountAndExtent countAndExtent) {
      this.layerId = layerId;
      this.countAndExtent = countAndExtent;
    }

    @JsonProperty("layerId")
    public int getLayerId() {
      return layerId;
    }

    @JsonProperty("count")
    public Long getCount() {
      return countAndExtent.getCount();
    }

    @JsonProperty("extent")
    public Extent getExtent() {
      return countAndExtent.getExtent();
    }
  }


  /**
   * Top-level multi-layer answer. The list is passed through ListUtils.newList both when it is
   * stored and each time getLayers is called.
   */
  @VisibleForTesting
  protected static class FeatureLayerQueryResponse implements FeatureServiceResponse {
    private final List<FeatureServiceResponseWrapper> layers;

    protected FeatureLayerQueryResponse(List<FeatureServiceResponseWrapper> layers) {
      this.layers = ListUtils.newList(layers);
    }

    @JsonProperty("layers")
    public List<FeatureServiceResponseWrapper> getLayers() {
      return ListUtils.newList(layers);
    }
  }
}
