/*
 * Wraps a feature layer's REST endpoint. It reads the layer's metadata into a FeatureLayer and
 * runs its /query operation for features, statistics, counts, object IDs and a limit check. Each
 * public query method builds a QueryBase subclass, which turns its fields into request parameters
 * and names the response class to deserialize into. The shared private query method sends that
 * request by GET or POST and post-processes feature results. Post-processing restores statistic
 * field names whose case the server changed, and rejects unpaged, non-distinct results flagged as
 * over the transfer limit.
 */
package com.esri.insights.client;

import com.esri.insights.FeatureClass.Field;
import com.esri.insights.FeatureClass.SpatialReference;
import com.esri.insights.FeatureClass.TimeReference;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureLayer.Extent;
import com.esri.insights.FeatureLayer.Feature;
import com.esri.insights.FeatureLayer.Statistic;
import com.esri.insights.FeatureLayer.TimeInfo;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Request.BaseResponse;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.esri.insights.enums.esriFieldType.*;
import static com.esri.insights.enums.esriStatisticType.exceedsLimit;
import static com.esri.insights.log.LogCode.COPY_REMOTE_FAILED;
import static com.esri.insights.utils.TimeZoneUtils.isTimeInfoEnabled;
import static java.util.Locale.ENGLISH;

public class FeatureLayerClient extends Client {

  /**
   * Compared as a double against the layer's currentVersion, so 10.3 and 10.31 pass while 10.2 or
   * 10.21 do not.
   */
  private static final double DATE_FIELD_MIN_VERSION = 10.3;
  /**
   * When true, includeField keeps every date field whatever the server version or time settings.
   */
  private final boolean forceIncludeDateFields;

  public FeatureLayerClient(ServiceEndPoint url, boolean forceIncludeDateFields) {
    super(url);
    this.forceIncludeDateFields = forceIncludeDateFields;
  }

  public FeatureLayerClient(ServiceEndPoint url) {
    this(url, false);
  }

  /**
   * Convenience overload that always sends the query as a GET.
   */
  private <T extends QueryResponseBase> T query(QueryBase<T> query) {
    return query(query, false);
  }

  /**
   * Sends the request's parameters to the relative path "/query" and deserializes into the class
   * the request names, so T is fixed by the request subclass; only QueryResponse results are
   * post-processed, while count and object-ID responses are returned as received.
   */
  private <T extends QueryResponseBase> T query(QueryBase<T> query, boolean usePost) {
    T resp;
    if (usePost) {
      resp = post("/query", query.asQueryParams(), query.getResponseType());
    } else {
      resp = get("/query", query.asQueryParams(), query.getResponseType());
    }

    if (resp instanceof QueryResponse) {
      QueryResponse featureSet = (QueryResponse) resp;
      // Renaming happens before the feature set is returned, so callers can look up statistics by
      // the outStatisticFieldName they asked for.
      dealWithOracleEGDB(query, featureSet);
      // A result flagged exceededTransferLimit is accepted only when the caller paged it
      // (resultOffset or resultRecordCount set) or asked for distinct values; otherwise
      // COPY_REMOTE_FAILED is raised with the layer's public URL instead of returning the
      // features.
      if (query.resultOffset == null && query.resultRecordCount == null &&
          !query.returnDistinctValues
          && ((QueryResponse) resp).exceededTransferLimit) {
        throw new InsightsException(COPY_REMOTE_FAILED, ImmutableMap.of("url", url.getPublicUrl()));
      }
    }

    return resp;
  }

  // Oracle EGDB by default capitalizes its statistics field names
  private <T extends QueryResponseBase> void dealWithOracleEGDB(QueryBase<T> query,
                                                                QueryResponse featureSet) {
    // Nothing happens without statistics or without features. Only the first feature is inspected
    // to build the rename map, and that map is then applied to every feature. Example: "sum_pop"
    // missing but "SUM_POP" present gives SUM_POP→sum_pop, so each feature's value moves to
    // "sum_pop" and the upper-case key is removed; names already present as requested, or absent
    // in both forms, are left alone.
    if (query.outStatistics != null && !featureSet.features.isEmpty()) {
      Map<String, String> actualVsExpected = new HashMap<>();
      Map<String, Object> firstFeatureAttributes = featureSet.features.get(0).attributes;
      for (Statistic outStatistic : query.outStatistics) {
        String expectedName = outStatistic.outStatisticFieldName;
        if (!firstFeatureAttributes.containsKey(expectedName)) {
          // The ENGLISH locale keeps the upper-casing independent of the default locale, for
          // example the Turkish dotted capital I.
          String upper = expectedName.toUpperCase(ENGLISH);
          if (firstFeatureAttributes.containsKey(upper)) {
            actualVsExpected.put(upper, expectedName);
          }
        }
      }
      for (Feature feature : featureSet.features) {
        actualVsExpected.forEach((actual, expected) -> {
          feature.attributes.put(expected, feature.attributes.get(actual));
          feature.attributes.remove(actual);
        });
      }
    }
  }

  /**
   * Fetches the layer's own JSON (empty relative path) and copies it into a new FeatureLayer.
   */
  public FeatureLayer getInfo() {
    InfoResponse infoResponse = get("", null, InfoResponse.class);
    FeatureLayer info = new FeatureLayer();
    info.currentVersion = infoResponse.currentVersion;
    info.useStandardizedQueries = infoResponse.useStandardizedQueries;
    info.geometryType = infoResponse.geometryType;
    info.maxRecordCount = infoResponse.maxRecordCount;
    info.timeInfo = infoResponse.timeInfo;
    // includeField reads info.currentVersion, useStandardizedQueries and timeInfo, so those
    // assignments must stay above this filter.
    info.fields = infoResponse.fields.stream()
        .filter(field -> includeField(field, info))
        .collect(Collectors.toList());
    info.name = infoResponse.name;
    // Without an explicit objectIdField, the first OID-typed field among the kept fields is used;
    // if none survives the filter, Optional.get throws NoSuchElementException.
    if (infoResponse.objectIdField == null) {
      info.objectIdField = info.fields.stream()
          .filter(f -> f.type == esriFieldTypeOID)
          .map(f -> f.name)
          .findAny()
          .get();
    } else {
      info.objectIdField = infoResponse.objectIdField;
    }
    info.extent = infoResponse.extent;
    info.dateFieldsTimeReference = infoResponse.dateFieldsTimeReference;
    info.drawingInfo = infoResponse.drawingInfo;
    info.displayField = infoResponse.displayField;
    AdvancedQueryCapabilities advQueryCap = infoResponse.advancedQueryCapabilities;
    // When advancedQueryCapabilities is absent, none of the three flags below are assigned and the
    // FeatureLayer keeps its own defaults.
    if (advQueryCap != null) {
      info.supportsPagination = advQueryCap.supportsPagination;
      // Aggregated-query pagination falls back to plain pagination support when the server omits
      // it, and count-distinct defaults to false.
      info.supportsPaginationOnAggregatedQueries =
          advQueryCap.supportsPaginationOnAggregatedQueries != null ?
              advQueryCap.supportsPaginationOnAggregatedQueries :
              info.supportsPagination;
      info.supportsCountDistinct = advQueryCap.supportsCountDistinct != null ?
          advQueryCap.supportsCountDistinct :
          false;
    }
    info.serviceItemId = infoResponse.serviceItemId;
    // lastEditDate stays null when the layer reports no editingInfo.
    info.lastEditDate = infoResponse.editingInfo != null ? infoResponse.editingInfo.lastEditDate : null;
    return info;
  }

  /**
   * Runs one exceedsLimit statistic over all features ("1=1") with the three given thresholds. It
   * returns true only when the response has exactly one feature whose exceedsLimit attribute
   * equals the Integer 1, and false for any other non-null value. It returns empty when the
   * feature count is not one or the attribute is missing.
   */
  public Optional<Boolean> exceedsLimit(int maxPointCount, int maxRecordCount, int maxVertexCount) {
    ExceedsLimitStatistic stat = new ExceedsLimitStatistic();
    stat.statisticType = exceedsLimit;
    stat.outStatisticFieldName = "exceedsLimit";
    stat.maxPointCount = maxPointCount;
    stat.maxRecordCount = maxRecordCount;
    stat.maxVertexCount = maxVertexCount;
    // Only where and outStatistics are set positionally; geometry and distinct values are off and
    // no paging is given.
    QueryRequest q = new QueryRequest("1=1", null, null, null, null, null, false, null, Lists
        .newArrayList(stat), null, false, null, null);
    QueryResponse queryResponse = query(q);
    if (queryResponse != null && queryResponse.features != null && queryResponse.features.size() ==
        1) {
      Feature feature = queryResponse.features.get(0);
      Object exceedslimit = feature.attributes.get(stat.outStatisticFieldName);
      if (exceedslimit != null) {
        if (exceedslimit.equals(1)) {
          return Optional.of(true);
        } else {
          return Optional.of(false);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Count-only query; a null where falls back to "1=1" in QueryBase, and the result is whatever
   * count the server returned.
   */
  public Integer getCountFeatures(String where, String time, String geometryJson) {
    CountRequest q = new CountRequest(where, null, time, geometryJson);
    return query(q).count;
  }

  /**
   * Count-only query with returnDistinctValues set, combining where with the query's statistics
   * and group-by fields; the query's time and geometry are not sent.
   */
  public Integer getDistinctCountFeatures(FeatureLayerQuery query) {
    CountRequest q = new CountRequest(query.where, true, query.outStatistics,
                                      query.groupByFieldsForStatistics);
    return query(q).count;
  }

  /**
   * Parameter order differs from the QueryRequest constructor, where time comes before geometry;
   * the features come back with statistic names already case-restored by query.
   */
  public List<Feature> queryStats(List<Statistic> statistics, String where, String geometryJson,
                                  String time) {
    return query(new QueryRequest(where, null, null, time, null, geometryJson, false, null,
                                  statistics, null, false, null, null))
        .features;
  }

  /**
   * Sends returnIdsOnly with the query's where, time, geometry type and geometry, and yields an
   * empty list rather than null when the server gives no objectIds.
   */
  public List<Integer> fetchOids(FeatureLayerQuery query) {
    return query(new ObjectIDsRequest(query.where, null, query.time, query.geometryType,
                                      query.getGeometryJson())).getObjectIds();
  }

  public QueryResponse fetch(Query query) {
    return fetch(query, false);
  }

  /**
   * Copies every field of the caller's Query into a QueryRequest except geometryType, which stays
   * null; usePost only selects the HTTP method.
   */
  public QueryResponse fetch(Query query, boolean usePost) {
    QueryRequest q = new QueryRequest(query.where, query.objectIds, query.outFields, query.time,
                                      null, query.geometryJSON, query.returnGeometry, query.outSR,
                                      query.outStatistics, query.groupByFieldsForStatistics,
                                      query.returnDistinctValues, query.resultOffset,
                                      query.resultRecordCount);
    return query(q, usePost);

  }

  // keeps only fields of supported types; date fields need extra conditions
  private boolean includeField(Field field, FeatureLayer info) {
    // && binds tighter than the ||s, so the version and time conditions apply only to date fields,
    // and any type not listed is dropped. Example: a date field on a 10.2 layer with standardized
    // queries, no forced inclusion and no time info on that field is excluded, while the same
    // field at 10.3 is kept.
    return
        // double
        field.type == esriFieldTypeDouble

            // text
            || field.type == esriFieldTypeGlobalID || field.type == esriFieldTypeGUID
            || field.type == esriFieldTypeXML
            || field.type == esriFieldTypeString

            // int
            || field.type == esriFieldTypeInteger || field.type == esriFieldTypeOID
            || field.type == esriFieldTypeSingle || field.type == esriFieldTypeSmallInteger

            // date
            || field.type == esriFieldTypeDate &&

            // user config overide, after this all date fields will be calculated
            (
                forceIncludeDateFields

                    // 10.3 or higher with standardized queries
                    || (info.currentVersion >= DATE_FIELD_MIN_VERSION && info.useStandardizedQueries)

                    // or has time info set
                    || isTimeInfoEnabled(info, field.name));
  }

  /**
   * Statistic whose three limits become extra JSON properties when asQueryParams writes
   * outStatistics with ObjectMapper.
   */
  private static class ExceedsLimitStatistic extends Statistic {

    @JsonProperty
    int maxPointCount;
    @JsonProperty
    int maxRecordCount;
    @JsonProperty
    int maxVertexCount;

  }

  /**
   * Object-ID request: never count-only, keeps the default outFields "*" and adds the
   * returnIdsOnly parameter.
   */
  private static class ObjectIDsRequest extends QueryBase<ObjectIDsResponse> {

    ObjectIDsRequest(String where, List<Integer> objectIds, String time, String geometryType,
                                String geometry) {
      super(where, objectIds, null, time, geometryType, geometry, false, null, null, null, false,
            false, null, null);
    }

    @Override
    public Map<String, String> asQueryParams() {
      Map<String, String> map = super.asQueryParams();
      // Relies on super.asQueryParams returning a new mutable HashMap on each call.
      map.put("returnIdsOnly", "true");
      return map;
    }

    @Override
    public Class<ObjectIDsResponse> getResponseType() {
      return ObjectIDsResponse.class;
    }
  }

  /**
   * Full feature request with returnCountOnly always false, so the response carries features and
   * the exceededTransferLimit flag.
   */
  @SuppressWarnings("WeakerAccess")
  public static class QueryRequest extends QueryBase<QueryResponse> {

    public QueryRequest(String where, List<Integer> objectIds, String outFields, String time, String
        geometryType, String geometry,
                        boolean returnGeometry, SpatialReference outSr, List<Statistic> outStatistics,
                        List<String> groupByFieldsForStatistics, boolean returnDistinctValues,
                        Integer resultOffset, Integer resultRecordCount) {
      super(where, objectIds, outFields, time, geometryType, geometry, returnGeometry, outSr,
            outStatistics, groupByFieldsForStatistics, returnDistinctValues, false, resultOffset,
            resultRecordCount);
    }

    @Override
    public Class<QueryResponse> getResponseType() {
      return QueryResponse.class;
    }
  }

  /**
   * Both constructors set returnCountOnly; the second adds distinct-values, statistics and
   * group-by parameters for distinct counts.
   */
  static class CountRequest extends QueryBase<CountResponse> {

    CountRequest(String where, List<Integer> objectIds, String time, String geometryJson) {
      super(where, objectIds, null, time, null, geometryJson, false, null, null, null, false, true,
            null, null);
    }

    CountRequest(String where, boolean returnDistinctValues, List<Statistic> outStatistics,
                 List<String> groupByFieldsForStatistics) {
      super(where, null, null, null, null, null, false, null, outStatistics,
            groupByFieldsForStatistics, returnDistinctValues, true, null, null);
    }

    @Override
    public Class<CountResponse> getResponseType() {
      return CountResponse.class;
    }

  }

  /**
   * Common request state turned into /query parameters by asQueryParams; T ties each request to
   * the response class that query deserializes into.
   */
  private abstract static class QueryBase<T extends QueryResponseBase> {

    boolean returnGeometry;
    String outFields = "*";
    String where = "1=1";
    List<Integer> objectIds;
    String time;
    List<Statistic> outStatistics;
    List<String> groupByFieldsForStatistics;
    String geometryType;
    String geometry;
    SpatialReference outSr;
    boolean returnDistinctValues;
    boolean returnCountOnly;
    Integer resultOffset;
    Integer resultRecordCount;

    /**
     * A null where, objectIds or outFields keeps the defaults "1=1", null and "*"; every other
     * argument is copied as given, null included.
     */
    QueryBase(String where, List<Integer> objectIds, String outFields, String time,
              String geometryType,
              String geometry, boolean returnGeometry, SpatialReference outSr, List<Statistic>
                  outStatistics,
              List<String> groupByFieldsForStatistics, boolean returnDistinctValues, boolean
                  returnCountOnly, Integer resultOffset, Integer resultRecordCount) {
      if (where != null) {
        this.where = where;
      }
      if (objectIds != null) {
        this.objectIds = objectIds;
      }
      if (outFields != null) {
        this.outFields = outFields;
      }
      this.returnGeometry = returnGeometry;
      this.time = time;
      this.geometryType = geometryType;
      this.geometry = geometry;
      this.outStatistics = outStatistics;
      this.groupByFieldsForStatistics = groupByFieldsForStatistics;
      this.outSr = outSr;
      this.returnDistinctValues = returnDistinctValues;
      this.returnCountOnly = returnCountOnly;
      this.resultOffset = resultOffset;
      this.resultRecordCount = resultRecordCount;
    }

    public abstract Class<T> getResponseType();

    /**
     * Null fields are omitted, returnGeometry is always sent, and the other booleans only when
     * true. Example: objectIds [3, 7] become "3,7". outStatistics is written as a JSON array
     * string, and a serialization error is rethrown unchecked.
     */
    public Map<String, String> asQueryParams() {
      Map<String, String> map = new HashMap<>();
      map.put("returnGeometry", Boolean.toString(returnGeometry));
      if (outFields != null) {
        map.put("outFields", outFields);
      }
      if (where != null) {
        map.put("where", where);
      }
      if (objectIds != null) {
        map.put("objectIds", objectIds.stream().map(Object::toString).collect(Collectors
                                                                                  .joining(",")));
      }
      if (time != null) {
        map.put("time", time);
      }
      if (groupByFieldsForStatistics != null) {
        map.put("groupByFieldsForStatistics", groupByFieldsForStatistics.stream().collect
          (Collectors.joining(",")));
      }
      if (outStatistics != null) {
        try {
          map.put("outStatistics", new ObjectMapper().writeValueAsString(outStatistics));
        } catch (JsonProcessingException e) {
          throw new RuntimeException(e);
        }
      }
      if (geometry != null) {
        map.put("geometry", geometry);
      }
      if (geometryType != null) {
        map.put("geometryType", geometryType);
      }
      // Only the spatial reference's latest WKID is sent; a reference without one adds no outSR.
      if (outSr != null && outSr.getLatestWkid() != null) {
        map.put("outSR", outSr.getLatestWkid().toString());
      }
      if (returnDistinctValues) {
        map.put("returnDistinctValues", "true");
      }
      if (returnCountOnly) {
        map.put("returnCountOnly", "true");
      }
      if (resultOffset != null) {
        map.put("resultOffset", resultOffset.toString());
      }
      if (resultRecordCount != null) {
        map.put("resultRecordCount", resultRecordCount.toString());
      }
      return map;
    }
  }

  static class QueryResponseBase extends BaseResponse {

  }

  static class ObjectIDsResponse extends QueryResponseBase {

    public List<Integer> objectIds;

    /**
     * Never returns null, so fetchOids callers can iterate directly.
     */
    public List<Integer> getObjectIds() {
      if (objectIds == null) {
        return new ArrayList<>();
      }
      return objectIds;
    }
  }

  public static class QueryResponse extends QueryResponseBase {

    public boolean exceededTransferLimit;
    public List<Feature> features;

  }

  public static class CountResponse extends QueryResponseBase {

    public Integer count;
  }

  static class InfoResponse extends BaseResponse {

    public double currentVersion;
    public boolean useStandardizedQueries;
    public int maxRecordCount;
    public String objectIdField;
    public List<Field> fields;
    public esriGeometryType geometryType;
    public String name;
    public Extent extent;
    public TimeInfo timeInfo;
    public TimeReference dateFieldsTimeReference;
    public JsonNode drawingInfo;
    public String displayField;
    public AdvancedQueryCapabilities advancedQueryCapabilities;
    public String serviceItemId;
    public EditingInfo editingInfo;
  }

  /**
   * Boolean wrappers let getInfo tell an omitted capability (null) from an explicit false.
   */
  public static class AdvancedQueryCapabilities {

    public Boolean supportsPaginationOnAggregatedQueries;
    public Boolean supportsPagination;
    public Boolean supportsCountDistinct;
  }

  public static class EditingInfo {

    public Long lastEditDate;
  }

}
