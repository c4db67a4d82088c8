/*
 * Reads features and record counts from a remote feature service's query endpoint and streams them
 * to callers as rows. queryStream first enforces the record cap with a count request, then calls
 * the private query, which builds parameters with constructQueryParameters and picks paged or
 * single-request fetching from the layer's advertised capabilities. Paged fetching moves
 * resultOffset forward while the server reports exceededTransferLimit, shrinking the page size on
 * timeouts. A token on the dataset switches requests to a token-carrying client.
 */
package com.esri.insights.connectors.remote;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryResult;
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
import com.esri.insights.http.ServiceClientWithToken;
import com.esri.insights.portal.Layer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

  private final RequestService requestService;

  public RemoteDatasetQueryService(RequestService requestService) {
    this.requestService = requestService;
  }

  /**
   * A spatial filter is sent only when geometry, spatial relationship and geometry type are all
   * set; a partial set sends no spatial filter.
   */
  private static boolean queryOnInputGeometry(RemoteDataset remoteDataset) {
    return remoteDataset.getGeometry() != null &&
        remoteDataset.getSpatialRel() != null &&
        remoteDataset.getGeometryType() != null;
  }

  /**
   * Plain queries and statistic queries have separate pagination flags, and a layer without
   * advanced query capabilities never pages; e.g. a statistics query on a layer that only supports
   * plain pagination uses a single request.
   */
  private static boolean canPage(RemoteDataset remoteDataset) {
    Layer.AdvancedQueryCapabilities advancedQueryCapabilities = remoteDataset.getLayerInfo().getAdvancedQueryCapabilities();
    if (remoteDataset.getGroupByFieldsForStatistics().isEmpty() && remoteDataset.getOutStatistics().isEmpty()) {
      return advancedQueryCapabilities != null && advancedQueryCapabilities.isSupportsPagination();
    } else {
      return advancedQueryCapabilities != null && advancedQueryCapabilities.isSupportsPaginationOnAggregatedQueries();
    }
  }

  /**
   * JSON shape of one query response page; the getter hands out a new list, so callers cannot
   * change the stored features.
   */
  public static class FeatureSet {

    private final boolean exceededTransferLimit;
    private final List<Feature> features;

    @JsonCreator
    FeatureSet(@JsonProperty("exceededTransferLimit") boolean exceededTransferLimit,
               @JsonProperty("features") List<Feature> features) {
      this.exceededTransferLimit = exceededTransferLimit;
      this.features = ListUtils.newList(features);
    }

    // notice that there is no setter on this method. we do not let the user set this property directly
    @JsonProperty("exceededTransferLimit")
    boolean isExceededTransferLimit() {
      return this.exceededTransferLimit;
    }

    // notice that there is no setter on this method. we do not let the user set this property directly
    @JsonProperty("features")
    List<Feature> getFeatures() {
      return new ArrayList<>(this.features);
    }

  }

  private static final JsonUtils.JsonReader FS_READER = JsonUtils.readerFor(FeatureSet.class);

  /**
   * Used when the layer cannot page: a truncated response fails the whole query with the
   * paging-overflow error instead of delivering a partial set.
   */
  private static void queryWithoutPaging(Request request, Consumer<Feature> featureConsumer) {
    try {
      FeatureSet fs = request.send(FS_READER);

      if (fs.isExceededTransferLimit()) {
        throw Errors.FEATURE_LAYER_QUERY_PAGING_OVERFLOW.exception();
      }

      fs.getFeatures().forEach(featureConsumer);

    } catch (RequestException e) {
      throw InsightsException.propagate(e);
    }

  }

  /**
   * Page size for paged queries: the standard max record count when the layer supports resultType
   * and reports one, otherwise the plain maxRecordCount; e.g. standard 4000, plain 2000 with
   * resultType support gives 4000.
   */
  private static int getMaxRecordCount(RemoteDataset remoteDataset) {
    Layer layerInfo = remoteDataset.getLayerInfo();
    Layer.AdvancedQueryCapabilities advancedQueryCapabilities = layerInfo.getAdvancedQueryCapabilities();
    if (advancedQueryCapabilities != null && advancedQueryCapabilities.isSupportsQueryWithResultType() &&
        layerInfo.getStandardMaxRecordCount() != null) {
      return layerInfo.getStandardMaxRecordCount();
    } else {
      return layerInfo.getMaxRecordCount();
    }
  }

  /**
   * Paired with the page size from getMaxRecordCount; null leaves resultType off the request.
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
   * Reuses one Request, overwriting resultOffset and resultRecordCount per page. The AtomicInteger
   * lets the inner overload lower the page size and later offsets follow it: with page size 2000
   * and a timeout on the first page, the size becomes 500, that page is refetched at offset 0, and
   * the next request asks for offset 500.
   */
  private static void queryWithPaging(Request request, Consumer<Feature> featureConsumer,
                                      int resultRecordCount, String resultType) {
    int resultOffet = 0;
    request.param("resultOffset", resultOffet);
    if (resultType != null) {
      request.param("resultType", resultType);
    }
    AtomicInteger resultRecourdCountRef = new AtomicInteger(resultRecordCount);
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
   * Sends one page at the current size; on a timeout it retries itself with a smaller size, and
   * any other failure is rethrown as an InsightsException.
   */
  private static FeatureSet queryWithPaging(Request request, AtomicInteger resultRecordCountRef) {
    int resultRecordCount = resultRecordCountRef.get();
    request.param("resultRecordCount", resultRecordCount);
    try {
      return request.send(FS_READER);
    } catch (RequestException e) {
      // 408: request timeout
      // 504: gateway timeout
      if (e.getCode() == RequestException.SOCKET_TIMEOUT || e.getCode() == RequestException.GATEWAY_TIMEOUT) {
        // Quartering with integer division never goes below 1: 2000 becomes 500, 125, 31, 7, 1,
        // and a timeout at size 1 ends the query.
        if (resultRecordCount <= 1) {
          // can't decrease resultRecordCount anymore
          throw InsightsException.propagate(e);
        } else {
          // try to recover by decreasing resultRecordCount and querying again
          resultRecordCountRef.set(Math.max(1, resultRecordCount / 4));
          LOG.trace("Querying remote layer timed out, lowering resultRecordCount to {} and trying again", resultRecordCountRef.get());
          return queryWithPaging(request, resultRecordCountRef);
        }
      } else {
        throw InsightsException.propagate(e);
      }
    }

  }

  /**
   * Builds the parameters shared by feature and count requests. A blank where becomes 1=1 so every
   * row matches. Count requests stop after filters and grouping; otherwise either outStatistics or
   * outFields is sent, never both, and the geometry field is left out of outFields and requested
   * through returnGeometry instead.
   */
  private static Map<String, Object> constructQueryParameters(RemoteDataset remoteDataset, Collection<String> outFields,
                                                              @Nullable SpatialReference outSR, boolean returnCountOnly) {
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
      // The dataset's geometry field reduced with StreamUtils.onlyOne, or null when it has none.
      RemoteField geometryField = remoteDataset.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY)
          .reduce(StreamUtils.onlyOne()).orElse(null);
      if (!remoteDataset.getOutStatistics().isEmpty()) {
        params.put("outStatistics", remoteDataset.getOutStatistics().stream().map(s -> new Json()
            .put("statisticType", s.getStatisticType().valueOf())
            .put("onStatisticField", s.getOnStatisticField())
            .put("outStatisticFieldName", s.getOutStatisticFieldName()))
            .collect(Collectors.toList()));

      } else {
        params.put("outFields", outFields.stream().filter(f -> geometryField == null ||
            !geometryField.getName().equals(f)).collect(Collectors.joining(",")));
      }

      if (outSR != null) {
        params.put("outSR", JsonUtils.toJson(outSR));
      }

      // E.g. outFields [NAME, SHAPE] with geometry field SHAPE sends outFields NAME and
      // returnGeometry true.
      params.put("returnGeometry", geometryField != null && outFields.contains(geometryField.getName()));
    }
    return params;
  }

  /**
   * Targets the dataset URL plus /query and feeds each returned feature to featureConsumer, paged
   * or not according to canPage.
   */
  private void query(RemoteDataset dataset, Collection<String> outFields,
                     @Nullable SpatialReference outSR, Consumer<Feature> featureConsumer) {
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

  /**
   * Remote datasets are read only through queryStream; this overload always throws.
   */
  @Override
  public QueryResult query(RemoteDataset dataset, List<String> outFields, List<OrderBy> orderByFields,
                           @Nullable Integer resultOffset, @Nullable Integer resultRecordCount, FeatureSetFormat format,
                           CancellationService cancellationService) {
    throw new UnsupportedOperationException("Remote datasets should never be queried like this");
  }

  /**
   * A dataset token wraps the shared client so requests carry it; without one the shared client is
   * used directly.
   */
  private RequestService.ServiceClient getServiceClient(RemoteDataset dataset) {
    if (dataset.getToken() != null) {
      return new ServiceClientWithToken(requestService.service(), dataset.getToken());
    } else {
      return requestService.service();
    }
  }

  /**
   * Emits one value per entry of outFields, in that order. A maxRecords cap costs a count request
   * before any data is fetched; a limit ends the stream by throwing LimitReachedException out of
   * the feature consumer, which is caught below.
   */
  @Override
  public void queryStream(RemoteDataset dataset, List<String> outFields, FilterParams.Condition filter,
                          @Nullable Map<String, SpatialReference> fieldNameToOutSR, Consumer<Object[]> rowConsumer,
                          GeometryFormat geometryFormat, @Nullable MaxRecords maxRecords, @Nullable Limit limit,
                          CancellationService cancellationService) {

    // todo implement filter param

    if (limit != null && limit.getOffset() != null) {
      // a result offset is not supported for remote datasets
      throw new UnsupportedOperationException("Remote query service doesn't support resultOffset");
    }

    checkMaxRecords(dataset, maxRecords, cancellationService);

    // get the fields in the order the caller asked for since that order is the order that the rowConsumer expects.
    List<RemoteField> fields = outFields.stream().map(dataset::getField).collect(Collectors.toList());
    RemoteField geometryField = fields.stream().filter(f -> f.getType() == FieldType.GEOMETRY)
        .reduce(StreamUtils.onlyOne()).orElse(null);

    // Only the spatial reference mapped to the geometry field's name is used; with no geometry
    // field or no map, no outSR is sent.
    SpatialReference outSR = null;
    if (geometryField != null && fieldNameToOutSR != null) {
      outSR = fieldNameToOutSR.get(geometryField.getName());
    }

    try {
      AtomicInteger recordsConsumed = new AtomicInteger();
      query(dataset, outFields, outSR, feature -> {
        Map<String, Object> attributes = feature.getAttributes();
        rowConsumer.accept(fields.stream().map(f -> {
          if (f.getType() == FieldType.GEOMETRY) {
            // JAVA_GEOMETRY passes the feature geometry through; any other format converts it to
            // WKB.
            return geometryFormat == GeometryFormat.JAVA_GEOMETRY ? feature.getGeometry() : GeometryWkbUtils.toWkbGeometry(feature.getGeometry());
          } else {
            return attributes.get(f.getName());
          }
        }).toArray());
        int count = recordsConsumed.incrementAndGet();
        // Checked after the row is delivered, so a limit of 3 emits three rows before stopping.
        if (limit != null && count >= limit.getCount()) {
          throw new LimitReachedException();
        }
      });
    } catch (LimitReachedException e) {
      //ignore
    }
  }

  /**
   * Counts matching rows with the same where and spatial filters and throws the exception built
   * from that count when it exceeds the cap; e.g. a cap of 1000 and 1200 matches fails before any
   * row is read.
   */
  private void checkMaxRecords(RemoteDataset dataset, @Nullable MaxRecords maxRecords, CancellationService cancellationService) {
    if (maxRecords != null) {
      long count = getNumberOfRecords(dataset, null, cancellationService);
      if (count > maxRecords.getCount()) {
        throw maxRecords.getExceptionProvider().apply(count);
      }
    }
  }

  /**
   * Sends a returnCountOnly query and reads the count member of the JSON response as an int.
   */
  @Override
  public long getNumberOfRecords(RemoteDataset dataset, @Nullable EntityType<? extends Field> entityType,
                                 CancellationService cancellationService) {
    Request request = getServiceClient(dataset).get(dataset.getUrl() + "/query");
    request.params(constructQueryParameters(dataset, new ArrayList<>(), null, true));

    try {
      return request.send().at("/count").asInt();
    } catch (RequestException e) {
      throw InsightsException.propagate(e);
    }
  }

}
