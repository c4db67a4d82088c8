/*
 * Streams features from a feature layer query into a TransferingQueue, choosing per call between
 * offset paging, object-id batches or a single request. copy() first sizes batches from the
 * layer's max record count and geometry type, then hands the queue to the given extractor. It then
 * drives the extractor's execute() in a loop; each extractor subclass fetches one response and
 * pushes its features onto the queue. Page extracts stop after about the configured display
 * maximum, while tool extracts first check the configured copy limit and then run until the server
 * stops reporting an exceeded transfer limit. Paging and object-id fetching change the extractor's
 * query (offset, record count, object ids) between calls.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureLayer;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.client.Query;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.log.LogCode;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * helper methods for extract normal and tool extract
 * on page extract and tool extract,
 * layers whose features exceed the transfer limit are split into multiple fetches of max count 1/n the max record count
 * on tool extract, should fetch all features even if it exceeds transfer limit
 * on tool extract, should not copy more than the configured max feature copy limit
 */
public class CopyToolUtils {
    /**
     * Computed by setBatchSize at the start of each copy call and used as the page size and as the
     * step for both the offset and the object-id slices.
     */
    private int batchSize;
    private ExtractType extractType;
    private int maxRecordCount;
    private FeatureLayer info;
    private FeatureLayerQuery featureLayerQuery;
    private esriGeometryType geometryType;

    /**
     * Read once when the class loads; caps how many features a page extract fetches.
     */
    private static final int maxFeaturesToCopy = ConfigManager.getSetting(Settings.MAX_DISPLAY_FEATURES);

    /**
     * Captures the layer's max record count at construction, so later changes to
     * info.maxRecordCount do not affect batch sizing.
     */
    CopyToolUtils(ExtractType extractType, FeatureLayer info, FeatureLayerQuery featureLayerQuery, esriGeometryType geometryType) {
        this.extractType = extractType;
        this.maxRecordCount = info.maxRecordCount;
        this.info = info;
        this.featureLayerQuery = featureLayerQuery;
        this.geometryType = geometryType;
    }

    /**
     * The extractor's query must already hold the request to run; the queue is handed to the
     * extractor before any execute call, so fetched features land in the returned queue.
     */
    public TransferingQueue<FeatureLayer.Feature> copy(SimpleExtractUtils featureExtractor) {
        setBatchSize();
        return new TransferingQueue<>("fetching features", (queue) -> {
            featureExtractor.setQueue(queue);

            // Statistic queries skip the count request, so checkMaxCopyLimit is never applied to
            // them, and when paging is allowed they use the page extract loop whatever the extract
            // type.
            if (featureLayerQuery.hasStatistics()) {
                //for statistic queries
                //page only if grouped and supportsPaginationOnAggregatedQueries of info
                if (canPage()) {
                    //fetch for page extract with paging
                    featureExtractor.query.resultRecordCount = batchSize;
                    featureExtractor.query.resultOffset = 0;
                    fetchForPageExtractWithPaging(featureExtractor);
                } else {
                    //fetch in a single request without paging
                    fetchCompleteWithStatsNoPaging(featureExtractor);
                }
            } else {
                if (canPage()) {
                    //for normal queries
                    //page only if supportsPagination of info

                    //get count of queries for page extract or tool extract
                    int featureCount = featureExtractor.featureLayerClient.getCountFeatures(featureLayerQuery.where, featureLayerQuery.time, null);

                    //fetch with paging
                    featureExtractor.query.resultRecordCount = batchSize;
                    // The offset starts at zero; fetchComplete advances it by batchSize after each
                    // response that exceeded the transfer limit.
                    featureExtractor.query.resultOffset = 0;

                    if(extractType.equals(ExtractType.PageExtract)) {
                        fetchForPageExtractWithPaging(featureExtractor);
                    }
                    else if(extractType.equals(ExtractType.ToolExtract)) {
                        checkMaxCopyLimit(featureCount);
                        fetchForToolExtractWithPaging(featureExtractor);
                    }
                    else if (extractType.equals(ExtractType.PersistFalse)) {
                        // PersistFalse runs one request with the page size set above and fetches
                        // no further pages.
                        featureExtractor.execute();
                    }
                } else {
                    //get oids to fetch
                    List<Integer> oids = featureExtractor.featureLayerClient.fetchOids(featureLayerQuery);

                    int featureCount = featureExtractor.featureLayerClient.getCountFeatures(featureLayerQuery.where, featureLayerQuery.time, null);

                    //fetch complete without paging
                    if (extractType.equals(ExtractType.PageExtract)) {
                        // At or below maxRecordCount the paging loop is used; its offset step only
                        // matters if a response still reports an exceeded transfer limit.
                        if (featureCount <= maxRecordCount) {
                            //fetch without setting batch size
                            fetchForPageExtractWithPaging(featureExtractor);
                        } else {
                            // Example: 30000 matching features with a display maximum of 10000
                            // keep the first 10000 object ids, which are then fetched in batchSize
                            // slices.
                            List<Integer> oidsToCopy = featureCount > maxFeaturesToCopy ? oids.subList(0, maxFeaturesToCopy) : oids;
                            fetchWithoutPaging(featureExtractor, oidsToCopy);
                        }
                    } else if (extractType.equals(ExtractType.ToolExtract)) {
                        // Throws before any feature is fetched when the count is over the
                        // configured copy limit.
                        checkMaxCopyLimit(featureCount);
                        if (featureCount <= maxRecordCount) {
                            //fetch without setting batch size
                            fetchForToolExtractWithPaging(featureExtractor);
                        } else {
                            //fetch by object id batches
                            fetchWithoutPaging(featureExtractor, oids);
                        }
                    } else if (extractType.equals(ExtractType.PersistFalse)) {
                        featureExtractor.execute();
                    }
                }
            }
        });

    }

    /**
     * Aggregated queries page only when grouped and the layer supports paging on aggregates, so
     * ungrouped statistics always take the single-request path; plain queries depend on
     * supportsPagination alone.
     */
    private boolean canPage() {
        return featureLayerQuery.hasStatistics() ? ((featureLayerQuery.groupByFieldsForStatistics != null &&
                !featureLayerQuery.groupByFieldsForStatistics.isEmpty()) &&
                info.supportsPaginationOnAggregatedQueries) : info.supportsPagination;
    }

    /**
     * Example: maxRecordCount 1000 on a point layer with a divider of 3 gives ceil(333.3) = 334. A
     * null geometry type keeps the divider at 1, so batchSize equals maxRecordCount, and any
     * geometry other than point, polyline or multipoint uses the polygon divider.
     */
    private void setBatchSize(){
        int batchSizeDivider = 1;
        if (geometryType != null) {
            if(geometryType == esriGeometryType.esriGeometryPoint){
                batchSizeDivider = ConfigManager.getSetting(Settings.POINT_IMPORT_BATCH_SIZE_DIVIDER);
            } else if(geometryType == esriGeometryType.esriGeometryPolyline){
                batchSizeDivider = ConfigManager.getSetting(Settings.POLYLINE_IMPORT_BATCH_SIZE_DIVIDER);
            } else if(geometryType == esriGeometryType.esriGeometryMultipoint){
                batchSizeDivider = ConfigManager.getSetting(Settings.MULTIPOINT_IMPORT_BATCH_SIZE_DIVIDER);
            } else {
                batchSizeDivider = ConfigManager.getSetting(Settings.POLYGON_IMPORT_BATCH_SIZE_DIVIDER);
            }
        }
        batchSize = (int) Math.ceil((double)maxRecordCount / batchSizeDivider);
    }

    /**
     * Converts numeric values of double-typed fields, such as Integer or Long, to Double in place
     * so those fields carry one numeric type; nulls, missing keys, Doubles and non-numbers are
     * left as they are.
     */
    private void fixAttributeTypes(List<Dataset.Field.Simple> fields, List<FeatureLayer.Feature> features) {
        List<Dataset.Field.Simple> doubleFields = fields.stream().filter(f -> f.getType() == esriFieldType.esriFieldTypeDouble).collect(Collectors.toList());
        for (FeatureLayer.Feature feature : features) {
            Map<String, Object> attributes = feature.attributes;
            for (Dataset.Field.Simple field : doubleFields) {
                String fieldName = field.getName();
                Object value = attributes.getOrDefault(fieldName, null);
                if (value instanceof Number && !(value instanceof Double)) {
                    attributes.put(fieldName, ((Number) value).doubleValue());
                }
            }
        }
    }

    /**
     * Sends object ids in slices of batchSize. Example with 1200 ids and batchSize 500: slices
     * [0,500), [500,1000) and [1000,1200), after which remaining drops to -300 and the loop ends.
     */
    private void fetchWithoutPaging(SimpleExtractUtils fetchResponse, List<Integer> oids) {
        int remainingFeatures = oids.size();
        int subListStartIdx = 0, subListEndIdx = batchSize;
        // usePost is passed to every fetch made by this extractor and stays set after this method
        // returns.
        fetchResponse.usePost = true;
        while (remainingFeatures > 0) {
            fetchResponse.query.objectIds = oids.subList(subListStartIdx, subListEndIdx);
            fetchResponse.execute();
            remainingFeatures -= batchSize;
            subListStartIdx = subListEndIdx;
            if(remainingFeatures > batchSize){
                subListEndIdx += batchSize;
            } else {
                subListEndIdx = oids.size();
            }
        }
    }

    /**
     * Each incomplete page adds batchSize to the tally, which bounds the request count; with a cap
     * of 10000 and batchSize 500 it stops after at most 20 requests even if more features remain.
     */
    private void fetchForPageExtractWithPaging(SimpleExtractUtils fetchResponse){
        int copiedFeatures = 0;
        while (copiedFeatures < maxFeaturesToCopy && !fetchComplete(fetchResponse)) {
            copiedFeatures += batchSize;
        }
    }

    /**
     * The body is empty because fetchComplete performs the request and advances the offset; the
     * loop ends only when a response no longer reports an exceeded transfer limit.
     */
    private void fetchForToolExtractWithPaging(SimpleExtractUtils fetchResponse){
        while (!fetchComplete(fetchResponse)){

        }
    }

    /**
     * Returns true when the response fit within the transfer limit; otherwise it moves
     * resultOffset forward by batchSize for the next call.
     */
    private boolean fetchComplete(SimpleExtractUtils fetchResponse){
        FeatureLayerClient.QueryResponse resp = fetchResponse.execute();
        if (resp.exceededTransferLimit) {
            fetchResponse.query.resultOffset += batchSize;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Aggregates without paging must arrive in one response, so an exceeded transfer limit is an
     * error; execute has already queued that response's features before the throw.
     */
    private void fetchCompleteWithStatsNoPaging(SimpleExtractUtils fetchResponse){
        FeatureLayerClient.QueryResponse resp = fetchResponse.execute();
        if (resp.exceededTransferLimit) {
            throw new RuntimeException("cannot copy aggregate feature limit exceeding transfer limit");
        }
    }

    /**
     * A configured limit of -1 disables the check; the limit value is passed as the exceededLimit
     * parameter of the thrown exception.
     */
    private void checkMaxCopyLimit(int count){
        if(ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT) != -1 && count > ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)){
            throw new InsightsException(LogCode.EXCEEDS_MAX_FEATURE_COPY_LIMIT, ImmutableMap.of("exceededLimit", ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)));
        }
    }

    /**
     * This is a non-static inner class, so instances are created through a CopyToolUtils instance.
     * Each subclass performs one fetch with the current query and usePost flag, queues the
     * features and returns the response so the paging loops can read exceededTransferLimit. The
     * queue must be set before execute runs.
     */
    public abstract class SimpleExtractUtils {
        protected FeatureLayerClient featureLayerClient;
        protected Query query;
        protected boolean usePost;
        protected TransferingQueue.Queue<FeatureLayer.Feature> queue;

        SimpleExtractUtils(FeatureLayerClient featureLayerClient, Query query) {
            this.featureLayerClient = featureLayerClient;
            this.query = query;
        }

        public void setQueue(TransferingQueue.Queue<FeatureLayer.Feature> queue) {
            this.queue = queue;
        }

        abstract FeatureLayerClient.QueryResponse execute();
    }

    /**
     * Queues features exactly as the fetch returned them.
     */
    public class FetchFeaturesAndQueue extends SimpleExtractUtils {
        FetchFeaturesAndQueue(FeatureLayerClient featureLayerClient, Query query) {
            super(featureLayerClient, query);
        }

        @Override
        public FeatureLayerClient.QueryResponse execute() {
            FeatureLayerClient.QueryResponse resp = featureLayerClient.fetch(query, usePost);
            resp.features.forEach(queue::add);
            return resp;
        }
    }

    /**
     * Converts integer-like values in the double fields of usedFields to Double before queueing,
     * using the enclosing instance's converter.
     */
    public class FixAttributeTypesAndQueue extends SimpleExtractUtils {
        private List<Dataset.Field.Simple> usedFields;

        FixAttributeTypesAndQueue(FeatureLayerClient featureLayerClient, Query query, List<Dataset.Field.Simple> usedFields) {
            super(featureLayerClient, query);
            this.usedFields = usedFields;
        }

        @Override
        public FeatureLayerClient.QueryResponse execute() {
            FeatureLayerClient.QueryResponse resp = featureLayerClient.fetch(query, usePost);
            fixAttributeTypes(usedFields, resp.features);
            resp.features.forEach(queue::add);
            return resp;
        }
    }

    /**
     * Fills a missing or null key field with sequential numbers starting at 1. The counter belongs
     * to the instance, so numbering continues across batches instead of restarting on each
     * request.
     */
    public class AddKeyFieldAndQueue extends SimpleExtractUtils {
        private String keyFieldName;
        private AtomicInteger oid;

        AddKeyFieldAndQueue(FeatureLayerClient featureLayerClient, Query query, String keyFieldName) {
            super(featureLayerClient, query);
            this.keyFieldName = keyFieldName;
            this.oid = new AtomicInteger(1);
        }

        @Override
        public FeatureLayerClient.QueryResponse execute() {
            FeatureLayerClient.QueryResponse resp = featureLayerClient.fetch(query, usePost);
            resp.features.forEach((feature) -> {
                if (feature.attributes.get(keyFieldName) == null) {
                    feature.attributes.put(keyFieldName, oid.getAndIncrement());
                }
                queue.add(feature);
            });
            return resp;
        }
    }
}
