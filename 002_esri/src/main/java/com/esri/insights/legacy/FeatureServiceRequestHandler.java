/*
 * Answers feature service requests for one published service, taking its data from a dataset named
 * in the service's configuration JSON. The dataset is named either by reference, as a workspace id
 * plus a dataset id, or by value, as an encoded dataset. The constructor parses that configuration
 * once. Each handleRequest call resolves the dataset, turns the resource name and operation into a
 * path, normalizes the operation input and delegates to FeatureServiceResource. A service
 * description is then expanded layer by layer and table by table through FeatureLayerResource into
 * an AGSResponseContainer, while any other response is serialized directly.
 */
package com.esri.insights.legacy;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.AGSSchemaRequest;
import com.esri.client.AGSSchemaResponse;
import com.esri.client.AGSService;
import com.esri.insights.ConnectorStore;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.PreAuthenticatedUserProvider;
import com.esri.insights.Utils;
import com.esri.insights.WorkspaceService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureServiceDescription;
import com.esri.insights.api.featurelayer.FeatureServiceResponse;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.enterprise.EnterpriseServiceBundle;
import com.esri.insights.featureservice.FeatureLayerResource;
import com.esri.insights.featureservice.FeatureServiceResource;
import com.esri.insights.featureservice.LayerDefinition;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FeatureServiceRequestHandler implements AGSService {

  /**
   * Operation input key whose value mapParameters rewrites into a JSON list of layer definitions.
   */
  private static final String PARAM_LAYER_DEFS = "layerDefs";
  private static final Logger LOG = LoggerFactory.getLogger(FeatureServiceRequestHandler.class);
  /**
   * Null when the configuration names no dataset; handleRequest then fails with "No dataset".
   */
  private final DatasetWrapper datasetWrapper;
  /**
   * Entity type indexes and field overrides are filled once in the constructor, and the same list
   * instances are passed to every FeatureServiceResource.
   */
  private final List<Integer> entityTypes = new ArrayList<>();
  private final List<FeatureServicePublisher.FieldOverride> fieldOverrides = new ArrayList<>();
  private final EnterpriseServiceBundle services;

  public FeatureServiceRequestHandler(String serviceConfigJson) {
    final JSONObject featureService = new JSONObject(serviceConfigJson);

    // A missing jsonProperties, or one with neither workspaceId nor dataset, leaves the handler
    // without a dataset and skips reading entity types and overrides.
    final JSONObject jsonProperties = featureService.optJSONObject("jsonProperties");
    if (jsonProperties == null || (!jsonProperties.has("workspaceId") && !jsonProperties.has("dataset"))) {
      datasetWrapper = null;
    } else {
      String dataset = jsonProperties.optString("dataset");
      // A non-empty dataset takes precedence over workspaceId when both are present; it is decoded
      // with JsonUtils.fromJson64 and must yield a Dataset.
      if (!StringUtils.isEmpty(dataset)) {
        Result result = JsonUtils.fromJson64(dataset, Result.class);
        if (!(result instanceof Dataset)) {
          throw new IllegalStateException("Not a dataset");
        }

        datasetWrapper = new DatasetByVal((Dataset) result);

      } else {
        // By reference, only the ids are kept here; the dataset itself is loaded from this
        // workspace on each request.
        String workspaceId = jsonProperties.optString("workspaceId");
        String datasetId = jsonProperties.optString("datasetId");

        datasetWrapper = new DatasetByRef(datasetId, workspaceId);
      }

      final JSONArray entityTypesJson = jsonProperties.optJSONArray("entityTypes");
      if (entityTypesJson != null) {
        // Elements are read as ints and kept in array order.
        for (int i = 0; i < entityTypesJson.length(); i++) {
          int entityType = entityTypesJson.getInt(i);
          entityTypes.add(entityType);
        }
      }

      final JSONArray fieldOverridesJson = jsonProperties.optJSONArray("fieldOverrides");
      if (fieldOverridesJson != null) {
        for (int i = 0; i < fieldOverridesJson.length(); i++) {
          // Each element is a string holding its own JSON document, which is parsed separately
          // into a FieldOverride.
          String fieldOverride = fieldOverridesJson.getString(i);
          fieldOverrides.add(JsonUtils.fromJson(fieldOverride, FeatureServicePublisher.FieldOverride.class));
        }
      }
    }

    // Outgoing HTTP requests to Portal and services are not supported here.
    services = new EnterpriseServiceBundle(new NoopRequestService());
  }

  /**
   * Only a FeatureServiceDescription is expanded; any other response is written as it is with
   * RestApi.toJson and encoded as UTF-8.
   */
  private static AGSResponse createAGSResponse(AGSRequest agsRequest, FeatureServiceResponse response,
                                               ConnectorStore connectorStore,
                                               String datasetId,
                                               Dataset dataset,
                                               RequestContext requestContext) {

    if (response instanceof FeatureServiceDescription) {
      return createFeatureServiceAGSResponse(agsRequest, (FeatureServiceDescription) response, connectorStore, datasetId, dataset, requestContext);
    } else {
      return AGSResponse.newInstance(RestApi.toJson(response).getBytes(Charset.forName("utf-8")), null);
    }
  }

  /**
   * Each layer and table is described by its own FeatureLayerResource, given an empty path and no
   * parameters. The result is cast to FeatureLayerDescription, so a resource returning anything
   * else fails with ClassCastException.
   */
  private static AGSResponse createFeatureServiceAGSResponse(AGSRequest agsRequest,
                                                             FeatureServiceDescription response, ConnectorStore connectorStore,
                                                             String datasetId,
                                                             Dataset dataset,
                                                             RequestContext requestContext) {
    final ArrayList<AGSResponseContainer.InnerResource> layers = new ArrayList<>();
    final ArrayList<AGSResponseContainer.InnerResource> tables = new ArrayList<>();
    for (FeatureServiceDescription.Layer layer : response.getLayers()) {
      FeatureLayerResource resource = new FeatureLayerResource(connectorStore, datasetId, dataset,
          new LinkedList<>(), new HashMap<>(), layer.getFeatureLayerDescription(), requestContext);
      FeatureLayerDescription layerDefinition = (FeatureLayerDescription) resource.handleRequest(CancellationService.noop());
      layers.add(new AGSResponseContainer.InnerResource(layer.getName(), layerDefinition));
    }

    // Tables go through the same steps as layers but land in their own group.
    for (FeatureServiceDescription.Layer table : response.getTables()) {
      FeatureLayerResource resource = new FeatureLayerResource(connectorStore, datasetId, dataset,
          new LinkedList<>(), new HashMap<>(), table.getFeatureLayerDescription(), requestContext);
      FeatureLayerDescription layerDefinition = (FeatureLayerDescription) resource.handleRequest(CancellationService.noop());
      tables.add(new AGSResponseContainer.InnerResource(table.getName(), layerDefinition));
    }

    // Empty groups are left out, so a service without tables yields only a layers entry, and one
    // with neither yields an empty resources list.
    final ArrayList<AGSResponseContainer.OuterResource> outerResources = new ArrayList<>();
    if (ListUtils.isNotEmpty(layers)) {
      outerResources.add(new AGSResponseContainer.OuterResource("layers", layers));
    }
    if (ListUtils.isNotEmpty(tables)) {
      outerResources.add(new AGSResponseContainer.OuterResource("tables", tables));
    }

    // The request's extension name becomes the container name, and the whole description is kept
    // as contents alongside the expanded groups.
    final AGSResponseContainer body = new AGSResponseContainer(agsRequest.getExtensionName(), response, outerResources);
    return AGSResponse.newInstance(JsonUtils.toJson(body)
        .getBytes(Charset.forName("utf-8")), null);
  }

  private static Map<String, String> getOperationParameters(AGSRequest agsRequest) {
    JSONObject parameters = agsRequest.getOperationInput();
    return mapParameters(parameters);
  }

  /**
   * A null input gives an empty map. A layerDefs value is parsed and re-serialized, so "0:POP >
   * 10" arrives downstream as a JSON list holding one definition for layer 0 with that where
   * clause and outFields "*". Every other key keeps its optString value.
   */
  private static Map<String, String> mapParameters(JSONObject parameters) {
    Map<String, String> mapParameters = new HashMap<>();

    if (parameters != null) {
      for (String key : parameters.keySet()) {
        if (PARAM_LAYER_DEFS.equals(key)) {
          List<LayerDefinition> layerDefinitions = LayerDefinitionFactory.parseLayerDefs(parameters.optString(key));
          String layerDefs = JsonUtils.toJson(layerDefinitions);
          mapParameters.put(PARAM_LAYER_DEFS, layerDefs);
        } else {
          mapParameters.put(key, parameters.optString(key));
        }
      }
    }

    return mapParameters;
  }

  /**
   * Resource name "a/1" splits into two parts and adds "1"; a four-part name adds its second and
   * fourth parts; a name of any other length adds nothing. A non-empty operation name such as
   * "query" is appended last, giving ["1", "query"].
   */
  private static Deque<String> getPathParts(AGSRequest request) {
    Deque<String> pathParts = new LinkedList<>();

    final String resourceName = request.getResourceName();
    if (StringUtils.isNotEmpty(resourceName)) {
      final String[] resourceParts = resourceName.split("/");
      if (resourceParts.length == 2) {
        pathParts.add(resourceParts[1]);
      } else if (resourceParts.length == 4) {
        pathParts.add(resourceParts[1]);
        pathParts.add(resourceParts[3]);
      }
    }

    final String operationName = request.getOperationName();
    if (!StringUtils.isEmpty(operationName)) {
      pathParts.add(operationName);
    }
    return pathParts;
  }

  public AGSResponse handleRequest(AGSRequest agsRequest) {
    // For each request, the user comes from the pre-authenticated request, and the connector store
    // is built over the service bundle, whose request service refuses HTTP calls.
    RequestContext requestContext = new RequestContext(PreAuthenticatedUserProvider.getUser(agsRequest));
    ConnectorStore connectorStore = WorkspaceFactory.createConnectorStore(services, requestContext);
    String datasetId;
    Dataset dataset;

    // By reference, the dataset is fetched from the configured workspace on every request and must
    // be a Dataset.
    if (datasetWrapper instanceof DatasetByRef) {
      datasetId = ((DatasetByRef) datasetWrapper).getDatasetId();
      String workspaceId = ((DatasetByRef) datasetWrapper).getWorkspaceId();

      WorkspaceService workspaceService = WorkspaceFactory.createWorkspaceService(
          connectorStore, workspaceId, services.requestService(), requestContext);

      Result result = workspaceService.get(datasetId);
      if (!(result instanceof Dataset)) {
        throw new IllegalStateException("Not a dataset");
      }

      dataset = (Dataset) result;

    } else if (datasetWrapper instanceof DatasetByVal) {
      // By value, the embedded dataset is used with a new id from Utils.generateId, so the id
      // differs between requests.
      dataset = ((DatasetByVal) datasetWrapper).getDataset();
      datasetId = Utils.generateId();
    } else {
      throw new IllegalStateException("No dataset");
    }

    Deque<String> path = getPathParts(agsRequest);
    // The path is logged joined by "/", together with the raw operation input.
    LOG.trace("FS request {}: {}", String.join("/", path), agsRequest.getOperationInput());
    FeatureServiceResource resource = new FeatureServiceResource(
        connectorStore,
        datasetId,
        dataset,
        entityTypes,
        fieldOverrides,
        path,
        getOperationParameters(agsRequest),
        requestContext);

    // Runs without cancellation; the same dataset and id are reused for the per-layer expansion.
    FeatureServiceResponse response = resource.handleRequest(CancellationService.noop());
    return createAGSResponse(agsRequest, response, connectorStore, datasetId, dataset, requestContext);
  }

  public AGSSchemaResponse getSchema(AGSSchemaRequest agsSchemaRequest) {
    // Schema requests are not supported.
    return null;
  }

  /**
   * Marker type for the two ways the configuration can name a dataset; handleRequest tells them
   * apart with instanceof.
   */
  private interface DatasetWrapper {
  }

  private static final class DatasetByRef implements DatasetWrapper {
    private final String datasetId;
    private final String workspaceId;

    private DatasetByRef(String datasetId, String workspaceId) {
      this.datasetId = datasetId;
      this.workspaceId = workspaceId;
    }

    public String getDatasetId() {
      return datasetId;
    }

    public String getWorkspaceId() {
      return workspaceId;
    }
  }

  private static final class DatasetByVal implements DatasetWrapper {
    private final Dataset dataset;

    private DatasetByVal(Dataset dataset) {
      this.dataset = dataset;
    }

    public Dataset getDataset() {
      return dataset;
    }
  }
}
