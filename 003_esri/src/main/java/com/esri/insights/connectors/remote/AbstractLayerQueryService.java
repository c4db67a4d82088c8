/*
 * Decides once, at construction, how a feature layer is queried. If the hosted dataset factory
 * resolves the URL, the layer description and dataset come from it. Otherwise the layer
 * description is fetched over HTTP and wrapped in a remote dataset. In both cases a connector is
 * created from the dataset's connector id, and its query service answers record counts. The field
 * list combines the layer's declared fields that the dataset knows with at most one geometry
 * field, and all state is fixed in the constructor.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.ConnectorStore;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.portal.AdminLayerInfo;
import com.esri.insights.portal.FeatureServiceAndLayerInfoProvider;
import com.esri.insights.portal.HostedDatasetFactory;
import com.esri.insights.portal.Layer;
import com.esri.insights.portal.LayerQueryService;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public abstract class AbstractLayerQueryService<D extends Dataset<? extends Field>> implements LayerQueryService {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractLayerQueryService.class);

    private final Dataset<? extends Field> dataset;

    private final RequestService requestService;
    private final QueryService queryService;
    private final Layer layerInfo;
    private final boolean hosted;

    protected AbstractLayerQueryService(String featureLayerUrl, @Nullable String serviceToken, HostedDatasetFactory<D> hostedDatasetFactory,
            RequestService requestService, ConnectorStore connectorStore) {
        this.requestService = requestService;
        // An empty result from the factory marks the layer as not hosted, which sends construction
        // down the remote branch below.
        HostedDatasetFactory.HostedDataset<D> hostedDataset = hostedDatasetFactory.create(featureLayerUrl, false).orElse(null);
        hosted = hostedDataset != null;
        if (hosted) {
            LOG.trace("Layer [{}] will be queried through database directly", featureLayerUrl);
            layerInfo = hostedDataset.getLayer();
            dataset = hostedDataset.getDataset();
        } else {
            LOG.trace("Layer [{}] will be queried through Feature Service API", featureLayerUrl);
            layerInfo = getLayerInfoOfRemoteLayer(featureLayerUrl, serviceToken);
            dataset = new RemoteDataset.Builder(featureLayerUrl, layerInfo).withToken(serviceToken).build();
        }
        // The connector is chosen by the dataset's connector id, so hosted and remote layers can
        // get different query services.
        Connector connector = connectorStore.create(dataset.getConnectorId());
        queryService = connector.getQueryService();
    }

    private Layer getLayerInfoOfRemoteLayer(String featureLayerUrl, @Nullable String serviceToken) {
        FeatureServiceAndLayerInfoProvider infoProvider = new FeatureServiceAndLayerInfoProvider(requestService);
        Layer layer = infoProvider.getFeatureLayerInfo(featureLayerUrl, serviceToken);
        // Layers without query support fail construction here with NO_QUERY_CAPABILITY, rather
        // than yielding a service that cannot run queries.
        if (!layer.supportsQuery()) {
            throw Errors.NO_QUERY_CAPABILITY.exception("url", featureLayerUrl);
        }
        return layer;
    }

    @Override
    public com.esri.insights.api.QueryService getQueryService() {
        return queryService;
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public long getNumberOfRecords(CancellationService cancellationService) {
        // The entity type is built from getFields(), so counts run against the same field set,
        // geometry included, that callers see.
        EntityType<? extends Field> entityType = dataset.getEntityTypeForFields(getFields());
        return queryService.getNumberOfRecords(dataset, entityType, cancellationService);
    }

    @Override
    public Layer getLayerInfo() {
        return layerInfo;
    }

    @Override
    public List<? extends Field> getFields() {
        // Layer fields the dataset lacks are dropped, and layer order is kept. This lazy stream is
        // consumed by exactly one of the branches below.
        Stream<? extends Field> fields = layerInfo.getFields().stream().filter(f -> dataset.hasField(f.getName()))
                .map(f -> dataset.getField(f.getName()));
        AdminLayerInfo adminLayerInfo = layerInfo.getAdminLayerInfo();
        // A geometry field named in the admin layer info takes precedence; it is looked up by name
        // in the dataset and appended last.
        if (adminLayerInfo != null && adminLayerInfo.getGeometryField() != null) {
            Field geometryField = dataset.getField(adminLayerInfo.getGeometryField().getName());
            return Stream.concat(fields, Stream.of(geometryField)).collect(Collectors.toList());
        } else {
            // Otherwise the dataset's GEOMETRY fields are reduced with StreamUtils.onlyOne. For
            // example, layer fields [id, name, extra], where the dataset lacks extra and has one
            // geometry field shape, give [id, name, shape].
            Field geometryField = dataset.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY)
                    .reduce(StreamUtils.onlyOne()).orElse(null);
            if (geometryField != null) {
                return Stream.concat(fields, Stream.of(geometryField)).collect(Collectors.toList());
            } else {
                return fields.collect(Collectors.toList());
            }
        }
    }

    @Override
    public boolean isHosted() {
        // True only when the hosted dataset factory resolved the URL during construction.
        return hosted;
    }

}
