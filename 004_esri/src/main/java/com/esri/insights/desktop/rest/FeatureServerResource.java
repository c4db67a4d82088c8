/*
 * Answers feature-service REST and admin requests for one desktop feature server by turning its
 * workspace datasets into a feature service description. handle takes either the admin branch,
 * which returns portal layer and table info, or the REST branch, which routes the path to service
 * info, the layer list, one layer, or a layer query. Each handler resolves the datasets afresh
 * through a new WorkspaceDefinitionService data source and DesktopConnectorStore.
 * getFeatureServiceDescription then picks the single-dataset or multi-dataset mapper by how many
 * datasets resolve. Queries run through FeatureLayerResource and stream JSON through a cancellable
 * response.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.HttpServletResponseUtils;
import com.esri.insights.Query;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.RequestFormat;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureServiceDescription;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.desktop.DesktopConnectorStore;
import com.esri.insights.desktop.DesktopWorkspace;
import com.esri.insights.desktop.RequestServiceDesktop;
import com.esri.insights.desktop.connector.DesktopFeatureServer;
import com.esri.insights.desktop.connector.DesktopServiceBundle;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.esri.insights.desktop.services.WorkspaceDefinitionService;
import com.esri.insights.featureservice.DatasetToFeatureServiceMapper;
import com.esri.insights.featureservice.FeatureLayerResource;
import com.esri.insights.featureservice.MultiDatasetToFeatureServiceMapper;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.AdminLayerInfo;
import com.esri.insights.portal.Layer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class FeatureServerResource {

    private static final String LAYERS = "layers";
    private static final String TABLES = "tables";
    private static final String QUERY = "query";

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final RequestServiceDesktop requestServiceDesktop;
    private final DesktopFeatureServer desktopFeatureServer;
    /**
     * When true, handle ignores the path entirely and answers with admin info.
     */
    private final boolean isAdmin;
    private final RequestContext requestContext;

    public FeatureServerResource(HttpServletRequest request,
                                 HttpServletResponse response,
                                 boolean isAdmin,
                                 RequestServiceDesktop requestServiceDesktop,
                                 DesktopFeatureServer desktopFeatureServer,
                                 RequestContext requestContext) {
        this.response = response;
        this.request = request;
        this.isAdmin = isAdmin;
        this.requestServiceDesktop = requestServiceDesktop;
        this.desktopFeatureServer = desktopFeatureServer;
        this.requestContext = requestContext;
    }

    /**
     * Rejects segments left after the action. For example, "3/query/extra" leaves "extra" and
     * fails with "Invalid path: /extra".
     */
    private static void throwIfNonEmptyRemainingPath(Deque<String> path) {
        if (!path.isEmpty()) {
            throw new IllegalAccessError("Invalid path: /" + path.stream().collect(Collectors.joining("/")));
        }
    }

    /**
     * Used by the query and single-layer routes, where the first segment must have parsed as an
     * integer.
     */
    private static void throwIfEmptyLayer(Integer layer) {
        if (layer == null) {
            throw new IllegalAccessError("Invalid path: /query without a layerId");
        }
    }

    /**
     * Copies a layer description into a portal Layer and sets the admin geometry field only when
     * the description names one. The other admin info slots stay null, and all three advanced
     * query capabilities are switched on.
     */
    private static Layer createPortalLayer(FeatureLayerDescription desc) {
        AdminFeatureServiceInfo.GeometryField geometryField = null;
        if (desc.getGeometryFieldName() != null) {
            geometryField = new AdminFeatureServiceInfo.GeometryField(desc.getGeometryFieldName());
        }
        AdminLayerInfo adminLayerInfo = new AdminLayerInfo(
                geometryField,
                null,
                null,
                null,
                null,
                null
        );

        return new Layer.Builder(desc.getId(), desc.getName(), desc.getObjectIdField())
                .withAdminLayerInfo(adminLayerInfo)
                .withDisplayField(desc.getDisplayField())
                .withFields(desc.getFields())
                .withTypeIdField(desc.getTypeIdField())
                .withTypes(desc.getTypes())
                .withGeometryType(desc.getGeometryType())
                .withExtent(desc.getExtent())
                .withDrawingInfo(desc.getDrawingInfo())
                .withMaxRecordCount(desc.getMaxRecordCount())
                .withCapabilities(desc.getCapabilities())
                .withAdvancedQueryCapabilities(new Layer.AdvancedQueryCapabilities(true, true, true))
                .build();
    }

    public void handle(List<String> path) {

        if (isAdmin) {
            handleAdmin();
        } else {
            handleRest(path);
        }
    }

    private void handleAdmin() {
        // Layers and tables are converted separately; an empty list skips generatePortalLayers and
        // the extra dataset lookup it performs.
        FeatureServiceDescription desc = getFeatureServiceDescription();

        List<Layer> layers = new ArrayList<>();
        List<FeatureLayerDescription> layersDesc = desc.getLayers().stream()
                .map(FeatureServiceDescription.Layer::getFeatureLayerDescription)
                .collect(Collectors.toList());
        if (!layersDesc.isEmpty()) {
            layers = generatePortalLayers(layersDesc);
        }

        List<Layer> tables = new ArrayList<>();
        List<FeatureLayerDescription> tablesDesc = desc.getTables().stream()
                .map(FeatureServiceDescription.Layer::getFeatureLayerDescription)
                .collect(Collectors.toList());
        if (!tablesDesc.isEmpty()) {
            tables = generatePortalLayers(tablesDesc);
        }

        // The feature server's item id is sent with the converted layers and tables.
        AdminFeatureServiceInfo info = new AdminFeatureServiceInfo(layers, tables, null, desktopFeatureServer.getItemId());
        HttpServletResponseUtils.sendResponseJson(
                request,
                response,
                JsonUtils.toJsonNode(info)
        );
    }

    /**
     * With exactly one dataset, every description is converted in order. Otherwise each dataset,
     * in dataset order, takes the first description whose name equals its name ignoring case, so
     * unmatched descriptions are left out. For example, datasets "A" and "B" with descriptions "b"
     * and "c" yield a single layer from "b".
     */
    private List<Layer> generatePortalLayers(List<FeatureLayerDescription> descriptions) {
        List<Dataset> datasets = getFeatureServiceDatasets();
        List<Layer> portalLayers = new ArrayList<>();
        if (datasets.size() == 1) {
            for (FeatureLayerDescription description : descriptions) {
                portalLayers.add(createPortalLayer(description));
            }
        } else {
            for (Dataset<?> dataset : datasets) {
                descriptions.stream()
                        .filter(desc -> dataset.getName().equalsIgnoreCase(desc.getName()))
                        .findFirst()
                        .ifPresent(desc -> portalLayers.add(createPortalLayer(desc)));
            }
        }
        return portalLayers;
    }

    private void handleRest(List<String> path) {
        // A mutable copy, so segments can be popped without touching the caller's list.
        Deque<String> pathParts = new LinkedList<>(path);
        if (pathParts.isEmpty()) {
            handleGetFeatureServiceInfo();
        } else {
            String pathPart = pathParts.pop();
            Integer layer = null;
            // If the first segment is a number, it becomes the layer id and the next segment (or
            // "" when none is left) becomes the action. Otherwise the first segment is itself the
            // action and layer stays null.
            try {
                layer = Integer.parseInt(pathPart);
                pathPart = pathParts.isEmpty() ? "" : pathParts.pop();
            } catch (NumberFormatException e) { /*do nothing*/ }

            // Examples: "layers" lists all layers and tables, and "3/query" queries layer 3. "3"
            // alone falls to default and returns layer 3, while "query" or "foo" without a number
            // fails the layer check.
            switch (pathPart) {
                // A leading layer id, as in "3/layers", is parsed but not used here.
                case LAYERS:
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleGetLayersInfo();
                    break;
                case QUERY:
                    throwIfNonEmptyRemainingPath(pathParts);
                    throwIfEmptyLayer(layer);
                    handleQueryLayer(layer);
                    break;
                default:
                    throwIfNonEmptyRemainingPath(pathParts);
                    throwIfEmptyLayer(layer);
                    handleGetLayer(layer);
                    break;
            }
        }
    }

    private void handleGetFeatureServiceInfo() {
        FeatureServiceDescription desc = getFeatureServiceDescription();
        HttpServletResponseUtils.sendResponseJson(
                request,
                response,
                JsonUtils.toJsonNode(desc)
        );
    }

    private void handleGetLayersInfo() {
        FeatureServiceDescription desc = getFeatureServiceDescription();
        // Layers and tables are unwrapped to their FeatureLayerDescription and sent under separate
        // "layers" and "tables" keys.
        List<FeatureLayerDescription> layersDesc = desc.getLayers().stream()
                .map(FeatureServiceDescription.Layer::getFeatureLayerDescription)
                .collect(Collectors.toList());
        List<FeatureLayerDescription> tablesDesc = desc.getTables().stream()
                .map(FeatureServiceDescription.Layer::getFeatureLayerDescription)
                .collect(Collectors.toList());

        HttpServletResponseUtils.sendResponseJson(
                request,
                response,
                new Json()
                        .put(LAYERS, JsonUtils.toJsonNode(layersDesc))
                        .put(TABLES, JsonUtils.toJsonNode(tablesDesc))
                        .toJsonNode()
        );
    }

    /**
     * Layer ids are searched in layers first, then tables, and the first entry with that id wins.
     */
    private void handleQueryLayer(int layer) {
        FeatureServiceDescription desc = getFeatureServiceDescription();
        Optional<FeatureServiceDescription.Layer> layerDef = Stream.concat(desc.getLayers().stream(),
                desc.getTables().stream())
                .filter(l -> l.getId() == layer).findFirst();

        if (!layerDef.isPresent()) {
            throw new IllegalAccessError("Invalid path: /query without a layerId");
        }

        // Both lists come from the same ids under the same Dataset filter. So with several
        // datasets the layer id doubles as the position in each list, while with exactly one,
        // position 0 is used whatever the layer id. Example: layer 2 of a three-dataset service
        // takes the third id and the third dataset.
        List<String> datasetIds = getResolvedDatasetIds();
        String datasetId = datasetIds.size() == 1 ? datasetIds.get(0) : datasetIds.get(layer);

        List<Dataset> datasets = getFeatureServiceDatasets();
        Dataset dataset = datasets.size() == 1 ? datasets.get(0) : datasets.get(layer);

        handleQueryLayer(datasetId, dataset, layerDef.get());
    }

    /**
     * Builds its own connector store and hands FeatureLayerResource a path of just "query", the
     * request's query parameters and the chosen layer's description.
     */
    private void handleQueryLayer(String datasetId, Dataset dataset, FeatureServiceDescription.Layer layerDef) {
        final WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
        DataSource dataSource = workspaceDefinitionService.getDatasource();

        DesktopConnectorStore connectorStore = new DesktopConnectorStore(
                dataSource,
                connectorId -> ItemStore.findService(connectorId, ItemType.RCS),
                new DesktopServiceBundle(requestServiceDesktop)
        );

        LinkedList<String> queryPath = new LinkedList<>();
        queryPath.add(QUERY);
        FeatureLayerResource featureLayerResource = new FeatureLayerResource(
                connectorStore,
                datasetId,
                dataset,
                queryPath,
                Query.getQueryParameters(request),
                layerDef.getFeatureLayerDescription(),
                requestContext
        );

        // The resource's result is written straight to the response stream as JSON, and the
        // cancellation service passed to it is built from the dataset id.
        HttpServletResponseUtils.cancellableResponse(
                request,
                response,
                RequestFormat.JSON,
                (outputStream, cancellationServiceFactory) ->
                        RestApi.toJsonSilent(
                                featureLayerResource.handleRequest(cancellationServiceFactory.build(datasetId)),
                                outputStream
                        )
        );
    }

    /**
     * Uses the same layers-then-tables lookup as handleQueryLayer and returns the matching
     * description as JSON.
     */
    private void handleGetLayer(int layer) {
        FeatureServiceDescription desc = getFeatureServiceDescription();
        Optional<FeatureServiceDescription.Layer> layerDef = Stream.concat(desc.getLayers().stream(),
                desc.getTables().stream())
                .filter(l -> l.getId() == layer).findFirst();

        if (!layerDef.isPresent()) {
            throw new IllegalAccessError("Invalid path: /query without a layerId");
        }

        JsonNode featureServiceNode = JsonUtils.toJsonNode(layerDef.get().getFeatureLayerDescription());

        HttpServletResponseUtils.sendResponseJson(request, response, featureServiceNode);
    }

    /**
     * Resolves each configured dataset id through a DesktopWorkspace bound to this server's
     * workspace and item id, keeping only Dataset results in getDatasetIds order. Any other result
     * is dropped, so the list can be shorter than the id list.
     */
    protected List<Dataset> getFeatureServiceDatasets() {
        final WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
        DataSource dataSource = workspaceDefinitionService.getDatasource();

        DesktopConnectorStore connectorStore = new DesktopConnectorStore(
                dataSource,
                connectorId -> ItemStore.findService(connectorId, ItemType.RCS),
                new DesktopServiceBundle(requestServiceDesktop)
        );

        String serviceItemId = desktopFeatureServer.getItemId();
        String workspaceId = desktopFeatureServer.getWorkspaceId();
        DesktopWorkspace workspace = new DesktopWorkspace(workspaceId, dataSource, connectorStore, serviceItemId);

        List<String> datasetIds = desktopFeatureServer.getDatasetIds();
        return datasetIds.stream().map(workspace::getResult)
                .filter(d -> d instanceof Dataset)
                .map(r -> (Dataset) r)
                .collect(Collectors.toList());
    }

    /**
     * Applies the same Dataset filter to the same id list but keeps the ids, so positions line up
     * with getFeatureServiceDatasets.
     */
    private List<String> getResolvedDatasetIds() {
        DataSource dataSource = new WorkspaceDefinitionService().getDatasource();
        DesktopConnectorStore connectorStore = new DesktopConnectorStore(
                dataSource,
                connectorId -> ItemStore.findService(connectorId, ItemType.RCS),
                new DesktopServiceBundle(requestServiceDesktop)
        );
        DesktopWorkspace workspace = new DesktopWorkspace(desktopFeatureServer.getWorkspaceId(), dataSource,
                connectorStore, desktopFeatureServer.getItemId());
        return desktopFeatureServer.getDatasetIds().stream()
                .filter(id -> workspace.getResult(id) instanceof Dataset)
                .collect(Collectors.toList());
    }

    /**
     * Exactly one resolved dataset uses the single-dataset mapper, limited to its first entity
     * type when the server's limitSingleLayer flag is set. Zero datasets, or more than one, go to
     * the multi-dataset mapper.
     */
    private FeatureServiceDescription getFeatureServiceDescription() {
        List<Dataset> datasets = getFeatureServiceDatasets();
        if (datasets.size() == 1) {
            if (desktopFeatureServer.isLimitSingleLayer()) {
                return limitSingleLayerFSDescription(datasets.get(0));
            }
            return getSingleDatasetFSDescription(datasets.get(0));
        }
        return getMultiDatasetFSDescription(datasets);
    }

    private static FeatureServiceDescription limitSingleLayerFSDescription(Dataset dataset) {
        // Only entity type index 0 is mapped, so just the first entity type is described.
        List<Integer> entityTypeIdx = List.of(0);
        DatasetToFeatureServiceMapper mapper = new DatasetToFeatureServiceMapper(dataset, entityTypeIdx, new ArrayList<>());
        return mapper.getFeatureServiceDescription();
    }

    private static FeatureServiceDescription getSingleDatasetFSDescription(Dataset dataset) {
        List<Integer> entityTypes = new ArrayList<>();
        // Lists every entity type index; for example, three entity types give [0, 1, 2].
        for (int i = 0; i < dataset.getEntityTypes().size(); i++) {
           entityTypes.add(i);
        }
        DatasetToFeatureServiceMapper mapper = new DatasetToFeatureServiceMapper(dataset, entityTypes, new ArrayList<>());
        return mapper.getFeatureServiceDescription();
    }

    private FeatureServiceDescription getMultiDatasetFSDescription(List<Dataset> datasets) {
        // The multi-dataset mapper also receives the server's name.
        String serviceName = desktopFeatureServer.getName();
        MultiDatasetToFeatureServiceMapper mapper = new MultiDatasetToFeatureServiceMapper(datasets, serviceName);
        return mapper.getFeatureServiceDescription();
    }
}
