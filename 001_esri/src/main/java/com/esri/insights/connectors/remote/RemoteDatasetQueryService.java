/*
 * Runs queries against a Feature Service layer's /query endpoint for RemoteDataset objects and
 * turns the returned features into rows. queryStream resolves the output fields, builds request
 * parameters from the dataset's where clause, spatial filter and statistics settings, and then
 * either pages through results or sends a single request, depending on the layer's advertised
 * capabilities. Paged requests share a page size that shrinks when the server times out. Record
 * counts use the same parameters with returnCountOnly set, and the max-records check runs such a
 * count before any rows are fetched.
 */
package com.esri.insights.connectors.remote;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.connectors.remote.dataset.RemoteField;
import com.esri.insights.http.HttpClientWithToken;
import com.esri.insights.portal.Layer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class RemoteDatasetQueryService implements QueryService<RemoteDataset> {


    private static final Logger LOG = LoggerFactory.getLogger(RemoteDatasetQueryService.class);
    /**
     * One shared reader that deserializes each query response into the nested FeatureSet class.
     */
    private static final JsonUtils.JsonReader FS_READER = JsonUtils.readerFor(FeatureSet.class);

    private final RequestService requestService;

    public RemoteDatasetQueryService(RequestService requestService) {
        this.requestService = requestService;
    }

    /**
     * Aggregated queries (any group-by fields or out statistics) need the separate
     * pagination-on-aggregated-queries capability, while plain queries need the general pagination
     * flag. A layer without advanced query capabilities is never paged.
     */
    private static boolean canPage(RemoteDataset remoteDataset) {
        Layer.AdvancedQueryCapabilities advancedQueryCapabilities = remoteDataset.getLayerInfo().getAdvancedQueryCapabilities();
        if (remoteDataset.getGroupByFieldsForStatistics().isEmpty() && remoteDataset.getOutStatistics().isEmpty() ) {
            return advancedQueryCapabilities != null && advancedQueryCapabilities.isSupportsPagination();
        } else {
            return advancedQueryCapabilities != null && advancedQueryCapabilities.isSupportsPaginationOnAggregatedQueries();
        }
    }

    /**
     * Sends one request. If the server reports that its transfer limit was exceeded, the remaining
     * features cannot be fetched without paging, so it throws before any feature reaches the
     * consumer rather than delivering a truncated result.
     */
    private static void queryWithoutPaging(Request request, Consumer<Feature> featureConsumer) {
        try {
            FeatureSet fs = request.send(FS_READER);
            if (fs.isExceededTransferLimit()) {
                throw new IllegalStateException("Layer does not support paging but has more features than maxRecordCount");
            }
            fs.getFeatures().forEach(featureConsumer);
        } catch (RequestException e) {
            // Throwables.propagate rethrows the checked RequestException wrapped in a
            // RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Uses standardMaxRecordCount as the page size only when the layer supports resultType and
     * reports that value. This pairs with getQueryResultType, which sends resultType=standard
     * under the same capability check; otherwise maxRecordCount is used.
     */
    private static int getMaxRecordCount(RemoteDataset remoteDataset) {
        Layer layerInfo = remoteDataset.getLayerInfo();
        Layer.AdvancedQueryCapabilities advancedQueryCapabilities = layerInfo.getAdvancedQueryCapabilities();
        if ( advancedQueryCapabilities != null && advancedQueryCapabilities.isSupportsQueryWithResultType() && layerInfo.getStandardMaxRecordCount() != null) {
            return layerInfo.getStandardMaxRecordCount();
        } else {
            return layerInfo.getMaxRecordCount();
        }
    }

    /**
     * Null means the resultType parameter is not sent at all.
     */
    private static String getQueryResultType(RemoteDataset remoteDataset) {
        Layer layerInfo = remoteDataset.getLayerInfo();
        Layer.AdvancedQueryCapabilities advancedQueryCapabilities = layerInfo.getAdvancedQueryCapabilities();
        if (advancedQueryCapabilities != null && advancedQueryCapabilities.isSupportsQueryWithResultType()) {
            return "standard";
        } else {
            return null;
        }
    }

    /**
     * Starts at offset 0 and keeps requesting while the server sets exceededTransferLimit, handing
     * each page's features to the consumer in order. The page size lives in an AtomicInteger
     * shared with the single-page helper, so a reduction made after a timeout carries over to
     * every later page.
     */
    private static void queryWithPaging(Request request, Consumer<Feature> featureConsumer, int resultRecordCount, String resultType) {
        int resultOffet = 0;
        request.param("resultOffset", resultOffet);
        if (resultType != null) {
            request.param("resultType", resultType);
        }
        final AtomicInteger resultRecourdCountRef =  new AtomicInteger(resultRecordCount);
        FeatureSet fs = queryWithPaging(request, resultRecourdCountRef);
        fs.features.forEach(featureConsumer);
        while (fs.isExceededTransferLimit()) {
            // advance by the page size actually used, which may have been lowered after a timeout
            resultOffet += resultRecourdCountRef.get();
            request.param("resultOffset", resultOffet);
            fs = queryWithPaging(request, resultRecourdCountRef);
            fs.features.forEach(featureConsumer);
        }
    }

    /**
     * Sets resultRecordCount from the shared size and sends the request. On a socket or gateway
     * timeout it quarters the size, never going below 1, and retries recursively at the same
     * offset; for example, 2000 becomes 500, then 125, 31, 7 and finally 1. A timeout at size 1,
     * or any other error, is rethrown wrapped.
     */
    private static FeatureSet queryWithPaging(Request request, AtomicInteger resultRecordCountRef) {
        int resultRecordCount = resultRecordCountRef.get();
        request.param("resultRecordCount", resultRecordCount);
        try {
            return request.send(FS_READER);
        } catch (RequestException e) {
            if ((e.getCode() == RequestException.SOCKET_TIMEOUT || e.getCode() == RequestException.GATEWAY_TIMEOUT) && resultRecordCount > 1) {
                //reduce resultRecordCount and try again
                resultRecordCountRef.set(Math.max(1, resultRecordCount / 4));
                LOG.trace("Querying remote layer timed out, lowering resultRecordCount to {} and trying again", resultRecordCountRef.get());
                return queryWithPaging(request, resultRecordCountRef);
            } else {
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * A spatial filter is sent only when geometry, spatial relationship and geometry type are all
     * set; a partly set filter is not sent.
     */
    private static boolean queryOnInputGeometry(RemoteDataset remoteDataset) {
        return remoteDataset.getGeometry() != null && remoteDataset.getSpatialRel() != null && remoteDataset.getGeometryType() != null;
    }

    /**
     * Builds the /query parameter map. A blank where clause becomes 1=1 so that every row matches.
     * Count-only requests get no outFields, outStatistics, outSR or returnGeometry.
     */
    private static Map<String, Object> constructQueryParameters(RemoteDataset remoteDataset, Collection<String> outFields, @Nullable SpatialReference outSR, boolean returnCountOnly) {
        Map<String, Object> params = new HashMap<>();
        if (StringUtils.isNotBlank(remoteDataset.getWhere())) {
            params.put("where", remoteDataset.getWhere());
        } else {
            params.put("where", "1=1");
        }
        if (queryOnInputGeometry(remoteDataset)) {
            params.put("geometry", remoteDataset.getGeometry());
            params.put("spatialRel", remoteDataset.getSpatialRel());
            params.put("geometryType", remoteDataset.getGeometryType());
        }
        if (!remoteDataset.getGroupByFieldsForStatistics().isEmpty()) {
            params.put("groupByFieldsForStatistics", String.join(",", remoteDataset.getGroupByFieldsForStatistics()));
        }
        if (returnCountOnly) {
            params.put("returnCountOnly", true);
        } else {
            // The geometry field is looked up among all dataset fields, not just the requested
            // ones, so it can be stripped from outFields below.
            RemoteField geometryField = remoteDataset.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY).reduce(StreamUtils.onlyOne()).orElse(null);
            // When out statistics are set, they are sent as a list of JSON objects and replace
            // outFields entirely.
            if (!remoteDataset.getOutStatistics().isEmpty()) {
                params.put("outStatistics", remoteDataset.getOutStatistics().stream().map(s -> new Json()
                                   .put("statisticType", s.getStatisticType().valueOf())
                                   .put("onStatisticField", s.getOnStatisticField())
                                   .put("outStatisticFieldName", s.getOutStatisticFieldName()))
                        .collect(Collectors.toList()));
            } else {
                // The geometry column is left out of outFields because geometry is requested
                // through returnGeometry instead; for example, outFields [NAME, SHAPE] with
                // geometry field SHAPE sends "NAME".
                params.put("outFields", outFields.stream().filter(f -> geometryField == null || !geometryField.getName().equals(f)).collect(Collectors.joining(",")));
            }
            if (outSR != null) {
                // Sent as the spatial reference's latest well-known id.
                params.put("outSR", outSR.getLatestID());
            }
            // Geometry is returned only when the dataset has a geometry field and the caller asked
            // for that field by name.
            if (geometryField != null && outFields.contains(geometryField.getName())) {
                params.put("returnGeometry", true);
            } else {
                params.put("returnGeometry", false);
            }
        }
        return params;
    }

    /**
     * Builds a GET request to the layer URL plus /query with the full parameter set, then picks
     * paged or single-request retrieval from canPage.
     */
    private void query(RemoteDataset dataset, Collection<String> outFields, @Nullable SpatialReference outSR, Consumer<Feature> featureConsumer) {
        Request request = getServiceClient(dataset).get(dataset.getUrl() + "/query");
        request.params(constructQueryParameters(dataset, outFields, outSR, false));
        if (canPage(dataset)) {
            int maxRecordCount = getMaxRecordCount(dataset);
            String resultType = getQueryResultType(dataset);
            queryWithPaging(request, featureConsumer, maxRecordCount, resultType);
        } else {
            queryWithoutPaging(request, featureConsumer);
        }
    }

    @Override
    public com.esri.insights.api.featurelayer.FeatureSet query(RemoteDataset dataset, List<String> outFields, List<OrderBy> orderByFields, Integer resultOffset, Integer resultRecordCount) {
        // Remote datasets are read only through queryStream; this paged, ordered entry point
        // always throws.
        throw new UnsupportedOperationException("Remote datasets should never be queried like this");
    }

    /**
     * A dataset carrying its own token gets a client bound to that token; otherwise the shared
     * service client from RequestService is used.
     */
    private RequestService.HttpClient getServiceClient(RemoteDataset dataset) {
        if (dataset.getToken() != null) {
            return new HttpClientWithToken(dataset.getToken());
        } else {
            return requestService.service();
        }
    }

    @Override
    public void queryStream(RemoteDataset dataset, List<String> outFields, FilterParams.Condition filter, @Nullable Map<String, SpatialReference> fieldNameToOutSR, Consumer<Object[]> rowConsumer, GeometryFormat geometryFormat, @Nullable MaxRecords maxRecords, @Nullable Limit limit) {
        // Runs first, so an oversized dataset fails on a count query before any feature request is
        // sent.
        checkMaxRecords(dataset, maxRecords);
        // Each name is resolved to its dataset field in order, and that order fixes the column
        // order of every row handed to rowConsumer.
        List<RemoteField> fields = outFields.stream().map(dataset::getField).collect(Collectors.toList());
        RemoteField geometryField = fields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).reduce(StreamUtils.onlyOne()).orElse(null);
        SpatialReference outSR = null;
        // An output spatial reference applies only to the geometry field, and only when the map
        // has an entry under that field's name.
        if (geometryField != null && fieldNameToOutSR != null) {
            outSR = fieldNameToOutSR.get(geometryField.getName());
        }
        try {
            AtomicInteger recordsConsumed = new AtomicInteger();
            // Each feature becomes one row: geometry columns hold the feature geometry as a Java
            // object or as WKB, according to geometryFormat, and other columns are looked up in
            // the attributes by field name.
            query(dataset, outFields, outSR, feature -> {
                Map<String, Object> attributes = feature.getAttributes();
                rowConsumer.accept(fields.stream().map(f -> {
                    if (f.getType() == FieldType.GEOMETRY) {
                        return geometryFormat == GeometryFormat.JAVA_GEOMETRY ? feature.getGeometry() : GeometryWkbUtils.toWkbGeometry(feature.getGeometry());
                    } else {
                        return attributes.get(f.getName());
                    }
                }).toArray());
                // The count rises after the row is handed on, so with a limit of 5 the fifth row
                // is delivered and then LimitReachedException aborts the query, including any
                // remaining pages. It is caught below, so the stream ends without an error.
                int count = recordsConsumed.incrementAndGet();
                if (limit != null && count >= limit.getCount()) {
                    throw new LimitReachedException();
                }
            });
        } catch (LimitReachedException e) {
            //limit is reached
        }
    }

    /**
     * With no MaxRecords nothing is checked. Otherwise a count query runs, and if the count is
     * above the allowed number, the exception that the provider builds from that count is thrown.
     */
    private void checkMaxRecords(RemoteDataset dataset, @Nullable MaxRecords maxRecords) {
        if (maxRecords != null) {
            long count = getNumberOfRecords(dataset, null);
            if (count > maxRecords.getCount()) {
                throw (InsightsException) maxRecords.getExceptionProvider().apply(count);
            }
        }
    }

    @Override
    public long getNumberOfRecords(RemoteDataset dataset, @Nullable EntityType<? extends Field> entityType) {
        Request request = getServiceClient(dataset).get(dataset.getUrl() + "/query");
        request.params(constructQueryParameters(dataset, new ArrayList<>(), null, true));
        try {
            return request.send().at("/count").asInt();
        } catch (RequestException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Deserialization target for one /query response page: the features, plus the flag saying that
     * more results lie beyond the server's transfer limit.
     */
    public static class FeatureSet {
        private boolean exceededTransferLimit;
        private List<Feature> features;

        @JsonCreator
        FeatureSet(@JsonProperty("exceededTransferLimit") boolean exceededTransferLimit,
                   @JsonProperty("features") List<Feature> features) {
            this.exceededTransferLimit = exceededTransferLimit;
            this.features = ListUtils.newList(features);
        }

        @JsonProperty
        boolean isExceededTransferLimit() {
            return exceededTransferLimit;
        }

        @JsonProperty
        List<Feature> getFeatures() {
            // Hands out a fresh ArrayList, so callers cannot change the stored list.
            return new ArrayList<>(features);
        }
    }
}
