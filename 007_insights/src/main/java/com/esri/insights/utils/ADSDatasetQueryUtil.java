/*
 * Runs read queries against analytic datasets through a feature-layer dialect looked up per
 * relational catalog. It covers paged feature reads, object-id lists, min/max/count statistics,
 * plain and distinct counts, key-uniqueness checks and extents. Most entry points resolve the
 * catalog and feature layer from an AnalyticDataset, open an IFeatureLayerSupport in
 * try-with-resources so it is closed after the query, build parameters with
 * InsightsParameterBuilder, and turn the dialect's iterator into features, counts or JSON. Bulk
 * reads hand TransferingQueue a producer lambda that pages by offset and chunk size, ordered by
 * the object id field unless another order is given. The class holds no state beyond its logger.
 */
package com.esri.insights.utils;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.InsightsParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.utils.ResultJsonUtil;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSResultSetUtil;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDatasetQueryUtil {
    private static final Logger logger = InsightsLoggerFactory.getLogger(ADSDatasetQueryUtil.class);

    /**
     * Package-private and empty; every member is static, so classes outside the package have no
     * reason or means to create one.
     */
    ADSDatasetQueryUtil() {
    }

    /**
     * Orders by the object id ascending so that successive offsets walk the rows in one fixed
     * order; for example, offset 2000 with returnCount 1000 yields the 2001st to 3000th rows by
     * object id. Distinct reading is off.
     */
    public static List<FeatureLayer.Feature> readFeatureChunk(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo relationalCatalogInfo, List<String> outFields, int resultOffset, int returnCount, JsonNode geometry) {
        String orderBy = featureLayerInfo.getObjectIdField().getName() + " ASC";
        return readFeatureChunk(featureLayerInfo, relationalCatalogInfo, outFields, resultOffset, returnCount, geometry, orderBy, false);
    }

    private static List<FeatureLayer.Feature> readFeatureChunk(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo relationalCatalogInfo, List<String> outFields, int resultOffset, int returnCount, JsonNode geometry, String orderBy, boolean returnDistinct) {
        try {
            // Geometry is left out for distinct reads and for layers without a geometry field, so
            // a distinct read compares only the out fields.
            InsightsParameterBuilder parambuilder = new InsightsParameterBuilder(featureLayerInfo)
                    .setOutFields(outFields)
                    .setReturnGeometry(returnDistinct || featureLayerInfo.getGeometryField() == null ? "false" : "true")
                    .setOrderByFields(orderBy)
                    .setReturnDistinctValues(returnDistinct ? "true" : "false");
            parambuilder.setResultOffset(Integer.toString(resultOffset));
            parambuilder.setResultRecordCount(Integer.toString(returnCount));
            // A null geometry means no spatial filter at all.
            if (geometry != null) {
                setGeometryFilter(geometry, parambuilder);
            }

            IFeatureLayerParameters parameters = parambuilder.build();
            return getFeatures(featureLayerInfo, relationalCatalogInfo, parameters);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<FeatureLayer.Feature> getFeatures(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo relationalCatalogInfo, IFeatureLayerParameters parameters) {
        List<FeatureLayer.Feature> result = new ArrayList<>();
        // The iterator is drained completely inside this block, before the dialect is closed, so
        // the caller gets a fully built list.
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo)) {
            Iterator<com.esri.ads.dialect.results.Feature> features = dialect.query(featureLayerInfo, parameters);
            ADSResultSetUtil rsUtil = new ADSResultSetUtil(featureLayerInfo, parameters);
            while (features.hasNext()) {
                // The name-to-field map is rebuilt for every row; Collectors.toMap throws
                // IllegalStateException if two fields share a name.
                result.add(rsUtil.rowToFeature(features.next(), featureLayerInfo.getFields().stream().collect(Collectors.toMap(IField::getName, f -> f))));
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<Integer> getOids(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo relationalCatalogInfo, IFeatureLayerParameters parameters) {
        List<Integer> result = new ArrayList<>();
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo)) {
            // Ids are kept in the order the dialect returns them; no matches give an empty list.
            Iterator<Integer> features = dialect.objectIds(featureLayerInfo, parameters);
            while (features.hasNext()) {
                result.add(features.next());
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static MinMaxCount getFieldStatistics(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo rcInfo, String field, JsonNode geometry) throws Exception {
        // Opens a dialect only for this one statistics query and closes it afterwards.
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(rcInfo)) {
            return getFieldStatistics(featureLayerInfo, dialect, field, geometry);
        }
    }

    public static MinMaxCount getFieldStatistics(FeatureLayerInfo featureLayerInfo, IFeatureLayerSupport flSupport, String field, JsonNode geometry) throws Exception {
        // Asks for min, max and count of the same field in one query, with output columns named
        // min, max and count, read back below.
        JSONArray outStatistics = new JSONArray();
        outStatistics.put(new JSONObject(String.format("{statisticType:min, outStatisticFieldName:min, onStatisticField:\"%s\"}", field)));
        outStatistics.put(new JSONObject(String.format("{statisticType:max, outStatisticFieldName:max, onStatisticField:\"%s\"}", field)));
        outStatistics.put(new JSONObject(String.format("{statisticType:count, outStatisticFieldName:count, onStatisticField:\"%s\"}", field)));
        InsightsParameterBuilder parameters = new InsightsParameterBuilder(featureLayerInfo).
                setReturnGeometry("false").
                setOutStatistics(outStatistics.toString());

        setGeometryFilter(geometry, parameters);

        // build() is called twice: once to run the query and once for the JSON conversion of its
        // result.
        Iterator<com.esri.ads.dialect.results.Feature> featureIterator = flSupport.outStatistics(featureLayerInfo, parameters.build());
        JSONObject result = ResultJsonUtil.outStatisticsAsJSON(featureIterator, parameters.build(), featureLayerInfo);
        // Only the first feature's attributes are read, since ungrouped statistics give a single
        // row.
        JSONObject feature = result.getJSONArray("features").getJSONObject(0).getJSONObject("attributes");
        MinMaxCount minMaxCount;
        // When no row matches (count 0), zeros are returned instead of reading min and max, which
        // have no value over an empty set.
        if (feature.getInt("count") == 0) {
            minMaxCount = new MinMaxCount(0, 0, 0);
        } else {
            minMaxCount = new MinMaxCount(
                    feature.get("min"),
                    feature.get("max"),
                    feature.getInt("count")
            );
        }
        return minMaxCount;
    }

    /**
     * The geometry is always sent as an envelope, with the wkid taken from its spatialReference
     * member, and the relation is fixed to intersects. A null geometry leaves the builder
     * unchanged, which getFieldStatistics relies on when called with null.
     */
    public static void setGeometryFilter(JsonNode geometry, InsightsParameterBuilder parameters) throws Exception {
        String geometryStr = Utils.jsonNodeToString(geometry);
        if (geometryStr != null) {
            ObjectMapper mapper = new ObjectMapper();
            FeatureClass.SpatialReference sr = mapper.readValue(geometry.get("spatialReference").toString(), FeatureClass.SpatialReference.class);
            parameters.setGeometryFilter(geometryStr, esriGeometryType.esriGeometryEnvelope.name(), Integer.toString(sr.getWkid()));
            parameters.setSpatialRel("esriSpatialRelIntersects");
        }
    }

    public static int getFeatureCount(AnalyticDataset ads) {
        try {
            // The feature layer is resolved with null as its last argument, while the chunked
            // readers pass their chunk size there.
            RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
            FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, null);
            return getFeatureCount(featureLayerInfo, relationalCatalogInfo);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getFeatureCount(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo relationalCatalogInfo) throws Exception {
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo)) {
            return getFeatureCount(featureLayerInfo, dialect);
        }
    }

    /**
     * A count-only request without geometry, sent through countOrExtent rather than countOnly.
     */
    public static int getFeatureCount(FeatureLayerInfo featureLayerInfo, IFeatureLayerSupport dialect) throws Exception {
        IFeatureLayerParameters parameters = new InsightsParameterBuilder(featureLayerInfo)
                .setReturnGeometry("false")
                .setReturnCountOnly("true").build();
        return getCountOnly(featureLayerInfo, dialect, parameters);
    }

    /**
     * The Optional is never empty: it is built with Optional.of from an int, and failures throw
     * instead.
     */
    public static Optional<Integer> getFeatureCountDistinct(AnalyticDataset ads, List<String> distinctOn) {
        try {
            RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
            FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, null);
            return Optional.of(getFeatureCountDistinct(featureLayerInfo, relationalCatalogInfo, distinctOn));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getFeatureCountDistinct(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo relationalCatalogInfo, List<String> distinctOn) throws Exception {
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo)) {
            return getFeatureCountDistinct(featureLayerInfo, dialect, distinctOn);
        }
    }

    /**
     * Unlike getFeatureCount, this uses the countOnly call with count parameters, counting
     * distinct combinations of the distinctOn fields.
     */
    public static int getFeatureCountDistinct(FeatureLayerInfo featureLayerInfo, IFeatureLayerSupport dialect, List<String> distinctOn) throws Exception {
        ICountParameters parameters = new InsightsParameterBuilder(featureLayerInfo)
                .setOutFields(distinctOn)
                .setReturnCountOnly("true")
                .setReturnDistinctValues("true").buildCountParameters();
        try {
            return dialect.countOnly(featureLayerInfo, parameters).count;
        } catch (Exception e) {
            throw new RuntimeException("Error getting count of features", e);
        }
    }

    /**
     * Both the dialect call and the result conversion are wrapped, so callers see one message for
     * either failure.
     */
    private static int getCountOnly(FeatureLayerInfo featureLayerInfo, IFeatureLayerSupport dialect, IFeatureLayerParameters parameters) throws Exception {
        try {
            CountOrExtent countOrExtent = dialect.countOrExtent(featureLayerInfo, parameters);
            ADSResultSetUtil rsUtil = new ADSResultSetUtil(featureLayerInfo, parameters);
            return rsUtil.returnCountOnly(countOrExtent);
        } catch (Exception e) {
            throw new RuntimeException("Error getting count of features", e);
        }
    }

    /**
     * Groups rows by the key fields, counts object ids per group, sorts groups by that count
     * descending and reads only the top row. The keys are unique exactly when the largest group
     * holds one row; for example, key values x, x, y give groups of 2 and 1, the top count is 2,
     * and the result is false.
     */
    public static boolean areKeyFieldsUnique(AnalyticDataset ads, List<String> keyFields) {
        try {
            RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
            FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, null);
            // The statistic's output column gets a freshly generated id passed through the
            // sanitizer, and the same name is used to order by and to read the value.
            String outStatName = PostgresSanitizer.getSanitizedFieldName(Utils.generateId());
            JSONArray outStatistics = new JSONArray();
            outStatistics.put(new JSONObject("{statisticType:count, outStatisticFieldName:" + outStatName + ", onStatisticField: " + featureLayerInfo.getObjectIdField().getName() + "}"));

            try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo)) {
                IFeatureLayerParameters parameters = new InsightsParameterBuilder(featureLayerInfo)
                        .setGroupByForStatistics(keyFields.stream().collect(Collectors.joining(",")))
                        .setResultRecordCount("1")
                        .setOrderByFields(outStatName + " desc")
                        .setOutStatistics(outStatistics.toString()).build();
                Iterator<com.esri.ads.dialect.results.Feature> counts = dialect.outStatistics(featureLayerInfo, parameters);
                // Comparing the text form to "1" works whatever numeric type the dialect returns
                // for the count.
                return "1".equals(counts.next().attributes.get(outStatName).toString());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the rows first, then plans a fixed number of chunk reads. Non-point geometry uses the
     * smaller polygon chunk setting. The number of chunks is a rounded-up division: 2500 rows with
     * chunk 1000 give 3 chunks. A count of 0 gives 0 chunks, so nothing is read.
     */
    public static TransferingQueue<FeatureLayer.Feature> queryAllWithIterator(AnalyticDataset ads, List<String> usedFields, ExtractType extractType) {
        int count = getFeatureCount(ads);
        int chunkSize = (int) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT);
        if (ads.geometryField != null) {
            AnalyticDataset.Field geoField = ads.getField(ads.geometryField.name);
            if (!geoField.geometryType.equals(esriGeometryType.esriGeometryPoint.name())) {
                chunkSize = (int) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT_POLY);
            }
        }
        int nrChunks = (count + chunkSize - 1) / chunkSize;
        int maxDisplayFeatures = (int) ConfigManager.getSetting(Settings.MAX_DISPLAY_FEATURES);
        // PageExtract caps the read at whole chunks covering the display limit, so it can
        // overshoot it: a limit of 4500 with chunk 1000 gives 5 chunks, up to 5000 rows.
        // ToolExtract fails before any read when the count passes the copy limit. PersistFalse
        // reads one chunk only.
        if (extractType == ExtractType.PageExtract && count > maxDisplayFeatures) {
            nrChunks = (maxDisplayFeatures + chunkSize - 1) / chunkSize;
        } else if (extractType == ExtractType.ToolExtract && count > (int) ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)) {
            throw new InsightsException(LogCode.EXCEEDS_MAX_FEATURE_COPY_LIMIT, ImmutableMap.of("exceededLimit", ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)));
        } else if (extractType == ExtractType.PersistFalse) {
            nrChunks = 1;
        }

        try {
            RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
            FeatureLayerInfo fl = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, chunkSize);
            // Effectively final copies are needed because the lambda captures them.
            final int finalNrChunks = nrChunks;
            final int finalChunkSize = chunkSize;
            // The chunk reads happen inside the producer lambda, not here; chunk i starts at
            // offset i times the chunk size.
            return new TransferingQueue<>("query all with iterator", queue -> {
                for (int i = 0; i < finalNrChunks; i++) {
                    int from = i * finalChunkSize;
                    List<FeatureLayer.Feature> features = readFeatureChunk(fl, relationalCatalogInfo, usedFields, from, finalChunkSize, null);
                    features.forEach(queue::add);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("Error copying data", e);
        }
    }

    /**
     * Pages until a short page comes back, with no count query first, so the number of pages is
     * unknown in advance.
     */
    public static TransferingQueue<FeatureLayer.Feature> queryAllIteratorNoCount(AnalyticDataset ads, List<String> usedFields) {
        int chunkSize = (int) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT);
        if (ads.geometryField != null) {
            AnalyticDataset.Field geoField = ads.getField(ads.geometryField.name);
            if (!geoField.geometryType.equals(esriGeometryType.esriGeometryPoint.name())) {
                chunkSize = (int) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT_POLY);
            }
        }
        final int finalChunkSize = chunkSize;
        return new TransferingQueue<>("query all no iterator", queue -> queryAllIteratorNoCount(ads, usedFields, queue, 0, finalChunkSize));
    }

    /**
     * Defaults to object id ascending order and non-distinct reads.
     */
    private static void queryAllIteratorNoCount(AnalyticDataset ads, List<String> usedFields, TransferingQueue.Queue<FeatureLayer.Feature> queue, int offset, int fetch) {
        queryAllIteratorNoCount(ads, usedFields, queue, offset, fetch, null, false);
    }

    /**
     * Each full page triggers a recursive call for the next page, so the call depth grows by one
     * per page read. The catalog and feature layer are resolved again on every page.
     */
    private static void queryAllIteratorNoCount(AnalyticDataset ads, List<String> usedFields, TransferingQueue.Queue<FeatureLayer.Feature> queue, int offset, int fetch, String orderBy, boolean returnDistinct) {
        try {
            RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
            FeatureLayerInfo fl = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, fetch);
            List<FeatureLayer.Feature> features = readFeatureChunk(fl, relationalCatalogInfo, usedFields, offset, fetch, null,
                    orderBy != null ? orderBy : fl.getObjectIdField().getName() + " ASC", returnDistinct);
            int featureSize = features.size();
            // All rows but the last go to the queue at once. The last row is added before the next
            // page is read, or after this loop when the page came back short of fetch.
            for (int i = 0; i < featureSize - 1; i++) {
                queue.add(features.get(i));
            }
            // if last feature size == fetch, inner loop and get other batch of features
            if (featureSize == fetch) {
                // Check max-feature-copy-limit, if failed throw Insights Exception
                if (offset + fetch >= (int) ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)) {
                    throw new InsightsException(LogCode.EXCEEDS_MAX_FEATURE_COPY_LIMIT, ImmutableMap.of("exceededLimit", ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)));
                }
                queue.add(features.get(featureSize - 1));
                // The next page keeps the same order and distinct flag.
                queryAllIteratorNoCount(ads, usedFields, queue, offset + fetch, fetch, orderBy, returnDistinct);
            } else if (featureSize > 0) {
                queue.add(features.get(featureSize - 1));
            }
        } catch (Exception e) {
            throw new RuntimeException("Error copying data", e);
        }
    }

    /**
     * Reads distinct combinations of the used fields, ordered by all of them; for fields a and b
     * the order string is "a,b ASC". The point chunk setting is used whatever the geometry type.
     */
    public static TransferingQueue<FeatureLayer.Feature> queryDistinctIteratorNoGeo(AnalyticDataset ads, List<String> usedFields) {
        return new TransferingQueue<>("query distinct no geo", queue -> queryAllIteratorNoCount(ads, usedFields, queue, 0, (int) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT),
                String.format("%s ASC", usedFields.stream().collect(Collectors.joining(","))),
                true));
    }

    /**
     * Defaults to the fast, sampled extent.
     */
    public static JSONObject fetchExtent(AnalyticDataset ads) throws Exception {
        return fetchExtent(ads, false);
    }

    /**
     * In fast mode, the extent is taken only over object id ranges chosen by getOIDProbes,
     * combined as a where clause such as "(OID between 1 and 101) or (...)". It can therefore be
     * smaller than the true extent. Exact mode sends no where clause and covers every row.
     */
    public static JSONObject fetchExtent(AnalyticDataset ads, boolean fetchExactExtent) throws Exception {
        Timer timer = Timer.start();

        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
        // The feature layer is resolved with 1 where the chunked readers pass their chunk size.
        FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, 1);
        JSONObject result;
        try (IFeatureLayerSupport flSupport = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo)) {
            // The order of the ranges in the HashMap does not matter, because the where terms are
            // joined with or.
            Map<Integer, Integer> ranges = null;
            List<String> rangeParts = Lists.newArrayList();
            if (!fetchExactExtent) {
                ranges = getOIDProbes(featureLayerInfo, relationalCatalogInfo, flSupport);
                ranges.forEach((min, max) -> rangeParts.add("(" + featureLayerInfo.getObjectIdField().getName() + " between " + min + " and " + max + ")"));
            }
            InsightsParameterBuilder queryParameterBuilder = new InsightsParameterBuilder(featureLayerInfo).setReturnExtentOnly("true");
            if (!fetchExactExtent) { // Fetch fast extent else exact full extent
                queryParameterBuilder.setWhere(rangeParts.stream().collect(Collectors.joining(" or ")));
            }

            IFeatureLayerParameters parameters = queryParameterBuilder.build();
            CountOrExtent countOrExtent = flSupport.countOrExtent(featureLayerInfo, parameters);
            result = ResultJsonUtil.countOrExtent(countOrExtent, featureLayerInfo, parameters);
        }
        logger.debug(((fetchExactExtent ? "Full " : "") + "Extent query of " + ads.name + " complete. Time in ms: " + timer.elapsedMillis()));
        // Only the extent member of the result is returned.
        return result.getJSONObject("extent");
    }

    /**
     * The extent JSON must carry xmin, ymin, xmax, ymax and a spatialReference with a wkid, or the
     * getters throw.
     */
    public static FeatureLayer.Extent fetchInsightsExtent(AnalyticDataset ads) throws Exception {
        JSONObject ext = fetchExtent(ads);
        FeatureLayer.Extent extent = new FeatureLayer.Extent(ext.getDouble("xmin"), ext.getDouble("ymin"), ext.getDouble("xmax"), ext.getDouble("ymax"),
                new FeatureClass.SpatialReference.Builder().wkid(ext.getJSONObject("spatialReference").getInt("wkid")).build());
        return extent;
    }

    /**
     * Picks object id ranges to sample for the fast extent. When the row count exceeds the probe
     * number N, it picks three ranges: the first N+1 ids, the last N+1 ids, and N ids around the
     * middle. Otherwise it picks the whole min-to-max range. With N = 100 and ids 1 to 10000, the
     * ranges are 1–101, 9900–10000 and, from offset 5000 − 50 = 4950, ids 4951–5050.
     */
    private static Map<Integer, Integer> getOIDProbes(FeatureLayerInfo featureLayerInfo, RelationalCatalogInfo catalogInfo,
                                                      IFeatureLayerSupport flSupport) throws Exception {
        MinMaxCount stats = getFieldStatistics(featureLayerInfo, flSupport, featureLayerInfo.getObjectIdField().getName(), null);

        Map<Integer, Integer> ranges = new HashMap<>();
        // The comparison is strict: a count equal to N still takes the single full-range branch.
        if (stats.getCount() > (int)ConfigManager.getSetting(Settings.ADS_EXTENT_PROBE_NUM)){

            IFeatureLayerParameters parameters = new InsightsParameterBuilder(featureLayerInfo).setReturnIdsOnly("true")
                    .setResultRecordCount("1")
                    .setResultOffset(Integer.toString((int)ConfigManager.getSetting(Settings.ADS_EXTENT_PROBE_NUM)))
                    .setOrderByFields(featureLayerInfo.getObjectIdField().getName()).build();
            List<Integer> oids = getOids(featureLayerInfo, catalogInfo, parameters);
            // The ascending read at offset N gives the (N+1)th smallest id, which closes the low
            // range that starts at the minimum.
            ranges.put(stats.getMin(), oids.get(0));

            parameters = new InsightsParameterBuilder(featureLayerInfo).setReturnIdsOnly("true")
                    .setResultRecordCount("1")
                    .setResultOffset(Integer.toString((int) ConfigManager.getSetting(Settings.ADS_EXTENT_PROBE_NUM)))
                    .setOrderByFields(featureLayerInfo.getObjectIdField().getName() + " desc").build();
            oids = getOids(featureLayerInfo, catalogInfo, parameters);
            // The descending read at offset N gives the (N+1)th largest id, which opens the high
            // range that ends at the maximum.
            ranges.put(oids.get(0), stats.getMax());

            int half = stats.getCount() / 2;
            parameters = new InsightsParameterBuilder(featureLayerInfo).setReturnIdsOnly("true")
                    .setResultRecordCount(Integer.toString((int) ConfigManager.getSetting(Settings.ADS_EXTENT_PROBE_NUM)))
                    .setOrderByFields(featureLayerInfo.getObjectIdField().getName())
                    .setResultOffset(Integer.toString(half - (int) ConfigManager.getSetting(Settings.ADS_EXTENT_PROBE_NUM)/2))
                    .setResultRecordCount(Integer.toString((int) ConfigManager.getSetting(Settings.ADS_EXTENT_PROBE_NUM))).build();
            oids = getOids(featureLayerInfo, catalogInfo, parameters);
            // The middle ids are read in ascending order, so the first and last entries bound that
            // range.
            ranges.put(oids.get(0), oids.get(oids.size() - 1));
        } else {
            ranges.put(stats.getMin(), stats.getMax());
        }
        return ranges;
    }
}
