/*
 * Routes a feature-service request by its path segments: an empty path returns the service
 * description, a "query" segment runs one query per layer listed in the layerDefs parameter, and
 * any other segment is parsed as a layer id and handed to a FeatureLayerResource along with the
 * rest of the path. A DatasetToFeatureServiceMapper is built once in the constructor and serves
 * both the description and the lookup from layer id to layer. The multi-layer query wraps each
 * layer's result with its layer id, and the wrappers are collected in layerDefs order into one
 * response. handleRequest pops from the stored path deque, so each call consumes a segment.
 */
package com.esri.insights.featureservice;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.ConnectorStore;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.Errors;
import com.esri.insights.api.GeometryType;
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

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FeatureServiceResource {
    /**
     * Request parameter names that the multi-layer query reads or rewrites; QUERY is also the path
     * segment that selects that operation.
     */
    private static final String OPERATION_PARAM_LAYERDEFS = "layerDefs";
    private static final String OPERATION_PARAM_WHERE = "where";
    private static final String OPERATION_PARAM_OUTFIELDS = "outFields";
    private static final String QUERY = "query";

    private final ConnectorStore connectorStore;
    private final String datasetId;
    private final Dataset dataset;
    /**
     * Path segments still to be routed; handleRequest removes the first one before dispatching.
     */
    private final Deque<String> pathParts;
    /**
     * Request parameters: passed unchanged to a layer resource on a layer path, and copied then
     * rewritten for each layer in a multi-layer query.
     */
    private final Map<String, String> operationParameters;
    /**
     * Built once per resource; supplies the service description and resolves layer ids to layer
     * descriptions.
     */
    private final DatasetToFeatureServiceMapper featureService;

    public FeatureServiceResource(
            ConnectorStore connectorStore,
            String datasetId,
            Dataset dataset,
            List<Integer> entityTypes,
            List<FeatureServicePublisher.FieldOverride> fieldOverrides,
            Deque<String> pathParts,
            Map<String, String> operationParameters) {
        this.connectorStore = connectorStore;
        this.datasetId = datasetId;
        this.dataset = dataset;
        this.pathParts = ListUtils.newDeque(pathParts);
        this.operationParameters = operationParameters;
        this.featureService = createFeatureServiceMapper(dataset, entityTypes, fieldOverrides);
    }

    private static DatasetToFeatureServiceMapper createFeatureServiceMapper(
            Dataset dataset,
            List<Integer> entityTypes,
            List<FeatureServicePublisher.FieldOverride> fieldOverrides) {
        return new DatasetToFeatureServiceMapper(dataset, entityTypes, fieldOverrides);
    }

    /**
     * Picks the wrapper from the runtime type of the layer result, so the layer id sits beside
     * that result's own properties. Any type other than FeatureSet, ObjectIds or CountAndExtent
     * raises an UNKNOWN error, so a new kind of layer result needs its own branch here.
     */
    private static FeatureServiceResponseWrapper produceFeatureLayerResponseContainer(int layerId, Object featureLayerResponse) {
        FeatureServiceResponseWrapper featureLayerResponseContainer;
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

    private FeatureLayerQueryResponse handleQuery() {
        // layerDefs holds a JSON array; for example [{"layerId":0,"where":"1=1","outFields":"*"}]
        // yields a single query against layer 0.
        List<LayerDefinition> layerDefinitions = JsonUtils.listFromJson(operationParameters.get(OPERATION_PARAM_LAYERDEFS), LayerDefinition.class);
        List<FeatureServiceResponseWrapper> featureLayerResponses = new ArrayList<>();
        for (LayerDefinition layerDefinition : layerDefinitions) {
            // Each layer resource gets a fresh one-segment path, so it dispatches to its own query
            // handling rather than reading this resource's deque.
            LinkedList<String> queryPath = new LinkedList<>();
            queryPath.add(QUERY);
            // Starts from every request parameter so shared ones reach each layer, drops
            // layerDefs, and overwrites where and outFields with this definition's values; a
            // definition that omits them puts null in their place.
            Map<String, String> featureLayerParameters = new HashMap<>(operationParameters);
            featureLayerParameters.remove(OPERATION_PARAM_LAYERDEFS);
            featureLayerParameters.put(OPERATION_PARAM_OUTFIELDS, layerDefinition.getOutFields());
            featureLayerParameters.put(OPERATION_PARAM_WHERE, layerDefinition.getWhere());
            Object featureLayerResponse = new FeatureLayerResource(
                    connectorStore,
                    datasetId,
                    dataset,
                    queryPath,
                    featureLayerParameters,
                    featureService.getLayerById(layerDefinition.getLayerId()))
                    .handleRequest();
            // The wrapper is keyed by the same layer id that chose the layer, so each entry in the
            // response names the layer it came from.
            featureLayerResponses.add(produceFeatureLayerResponseContainer(layerDefinition.getLayerId(), featureLayerResponse));
        }
        return new FeatureLayerQueryResponse(featureLayerResponses);
    }

    /**
     * A segment that is neither "query" nor an integer makes Integer.valueOf throw
     * NumberFormatException before any layer is resolved.
     */
    public FeatureServiceResponse handleRequest() {
        if (pathParts.isEmpty()) {
            // describe service
            return handleFeatureServiceDescribe();
        } else {
            // next level
            String pathPart = pathParts.pop();
            if (QUERY.equals(pathPart)) {
                return handleQuery();
            } else {
                // The same deque, now without the layer id, is passed on, so the layer resource
                // continues from the segment after it.
                FeatureLayerResource featureLayerResource = new FeatureLayerResource(
                        connectorStore,
                        datasetId,
                        dataset,
                        pathParts,
                        operationParameters,
                        featureService.getLayerById(Integer.valueOf(pathPart)));
                return featureLayerResource.handleRequest();
            }
        }
    }

    private FeatureServiceDescription handleFeatureServiceDescribe() {
        return featureService.getFeatureServiceDescription();
    }

    /**
     * Exposes a feature set's properties together with its layerId. Nothing in this code calls the
     * getters, which is why they carry unused suppressions.
     */
    private static class LayersFeatureSet implements FeatureServiceResponseWrapper {
        private final int layerId;
        private final FeatureSet featureSet;

        public LayersFeatureSet(int layerId, FeatureSet featureSet) {
            this.layerId = layerId;
            this.featureSet = featureSet;
        }

        @SuppressWarnings("unused")
        public int getLayerId() {
            return layerId;
        }

        @SuppressWarnings("unused")
        public Boolean getExceededTransferLimit() {
            return featureSet.getExceededTransferLimit();
        }

        @SuppressWarnings("unused")
        public List<Field> getFields() {
            return featureSet.getFields();
        }

        @SuppressWarnings("unused")
        public GeometryType getGeometryType() {
            return featureSet.getGeometryType();
        }

        @SuppressWarnings("unused")
        public SpatialReference getSpatialReference() {
            return featureSet.getSpatialReference();
        }

        @SuppressWarnings("unused")
        public String getObjectIdFieldName() {
            return featureSet.getObjectIdFieldName();
        }

        @SuppressWarnings("unused")
        public List<Feature> getFeatures() {
            return featureSet.getFeatures();
        }

    }

    /**
     * Pairs a layer id with the object ids that layer's query returned.
     */
    private static class LayersObjectIds implements FeatureServiceResponseWrapper {
        private final int layerId;
        private final ObjectIds objectIds;

        public LayersObjectIds(int layerId, ObjectIds objectIds) {
            this.layerId = layerId;
            this.objectIds = objectIds;
        }

        @SuppressWarnings("unused")
        public int getLayerId() {
            return layerId;
        }

        @SuppressWarnings("unused")
        public List<Object> getObjectIds() {
            return objectIds.getObjectIds();
        }
    }

    /**
     * Pairs a layer id with the count and extent that layer's query returned.
     */
    private static class LayersCountAndExtent implements FeatureServiceResponseWrapper {
        private final int layerId;
        private final CountAndExtent countAndExtent;

        public LayersCountAndExtent(int layerId, CountAndExtent countAndExtent) {
            this.layerId = layerId;
            this.countAndExtent = countAndExtent;
        }

        @SuppressWarnings("unused")
        public int getLayerId() {
            return layerId;
        }

        @SuppressWarnings("unused")
        public Long getCount() {
            return countAndExtent.getCount();
        }

        @SuppressWarnings("unused")
        public Extent getExtent() {
            return countAndExtent.getExtent();
        }
    }

    /**
     * Response of the multi-layer query, holding one wrapper per layer definition in the order the
     * definitions were given.
     */
    private static class FeatureLayerQueryResponse implements FeatureServiceResponse {
        private final List<FeatureServiceResponseWrapper> layers;

        public FeatureLayerQueryResponse(List<FeatureServiceResponseWrapper> layers) {
            this.layers = ListUtils.newList(layers);
        }

        @SuppressWarnings("unused")
        public List<FeatureServiceResponseWrapper> getLayers() {
            return ListUtils.newList(layers);
        }
    }
}
