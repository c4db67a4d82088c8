/*
 * Gives one feature layer URL a query interface that reads either straight from a hosted dataset
 * or through the Feature Service API. The constructor makes that choice once by asking the hosted
 * dataset factory. If the factory yields nothing, layer metadata is fetched over HTTP and a
 * RemoteDataset is built instead. Either way, the dataset's connector id selects a connector from
 * the ConnectorStore, and that connector's QueryService serves both row streaming and record
 * counts. Field lists come from the layer metadata, limited to fields the dataset knows, with a
 * geometry field appended last.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.ConnectorStore;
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
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public abstract class AbstractLayerQueryService<D extends Dataset<? extends Field>> implements LayerQueryService {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractLayerQueryService.class);
    /**
     * Either the hosted dataset or a RemoteDataset built from layer metadata; every query and
     * count below goes through it.
     */
    private final Dataset<? extends Field> dataset;
    private final RequestService requestService;
    /**
     * Taken from the connector that matches the dataset's connector id, so hosted and remote
     * datasets are each queried by their own connector.
     */
    private final QueryService queryService;
    private final Layer layerInfo;
    private final boolean hosted;



    protected AbstractLayerQueryService(String featureLayerUrl, @Nullable String serviceToken, HostedDatasetFactory<D> hostedDatasetFactory, RequestService requestService, ConnectorStore connectorStore)  {
        this.requestService = requestService;
        // An empty Optional from the factory means the URL is not a hosted layer; it is turned
        // into null so the hosted flag can be derived from it.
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
        // Runs after both branches so the connector always matches the dataset that was actually
        // chosen.
        Connector connector = connectorStore.create(dataset.getConnectorId());
        queryService = connector.getQueryService();
    }

    /**
     * Fetches layer metadata over HTTP with the optional token and rejects layers that do not
     * advertise query support, so such a layer fails while the service is being constructed rather
     * than on its first query.
     */
    private Layer getLayerInfoOfRemoteLayer(String featureLayerUrl, @Nullable String serviceToken) {
        FeatureServiceAndLayerInfoProvider infoProvider = new FeatureServiceAndLayerInfoProvider(requestService);
        Layer layer = infoProvider.getFeatureLayerInfo(featureLayerUrl, serviceToken);
        if (!layer.supportsQuery()) {
            throw Errors.NO_QUERY_CAPABILITY.exception("url", featureLayerUrl);
        }
        return layer;
    }

    @Override
    public void query(List<? extends Field> fields, Consumer<Object[]> rowConsumer) {
        // Only field names are passed on; filter, output spatial references, max records and limit
        // are all null, so every row of the layer is streamed, with geometries as Java geometry
        // objects.
        queryService.queryStream(dataset, fields.stream().map(Field::getName).collect(Collectors.toList()), null, null, rowConsumer, QueryService.GeometryFormat.JAVA_GEOMETRY, null, null);
    }

    @Override
    public long getNumberOfRecords() {
        // The entity type is built from getFields, so the count covers the same field set that
        // queries expose.
        EntityType<? extends Field> entityType = dataset.getEntityTypeForFields(getFields());
        return queryService.getNumberOfRecords(dataset, entityType);
    }

    @Override
    public Layer getLayerInfo() {
        return layerInfo;
    }

    @Override
    public List<? extends Field> getFields() {
        // Keeps the layer's declared field order, drops fields the dataset cannot resolve, and
        // swaps each remaining one for the dataset's own Field object.
        Stream<? extends Field> fields = layerInfo.getFields().stream().filter(f -> dataset.hasField(f.getName())).map(f -> dataset.getField(f.getName()));
        AdminLayerInfo adminLayerInfo = layerInfo.getAdminLayerInfo();
        // A geometry field named in the admin layer info takes priority. Otherwise the dataset's
        // field of type GEOMETRY, reduced with StreamUtils.onlyOne, is used. In both cases it is
        // appended after the other fields.
        if (adminLayerInfo != null && adminLayerInfo.getGeometryField() != null) {
            Field geometryField = dataset.getField(adminLayerInfo.getGeometryField().getName());
            return Stream.concat(fields, Stream.of(geometryField)).collect(Collectors.toList());
        }
        Field geometryField = dataset.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY).reduce(StreamUtils.onlyOne()).orElse(null);
        if (geometryField != null) {
            return Stream.concat(fields, Stream.of(geometryField)).collect(Collectors.toList());
        }
        // No geometry field was found, so only the attribute fields are returned.
        return fields.collect(Collectors.toList());
    }

    @Override
    public boolean isHosted() {
        return hosted;
    }
}
