/*
 * Runs a time-series aggregation on an analytic data source by handing the bucketing to the
 * source's dialect. execute opens a dialect for the dataset. If the dialect offers advanced
 * capabilities, useADSNative resolves the time, statistic and group-by fields from the feature
 * layer, queries the minimum and maximum of the time field, and derives the first interval start
 * from the minimum. runAdvancedCapabilities then asks the dialect for bucket rows, and
 * convertRSToDataset turns them into an in-memory feature-set dataset named by outDataset. execute
 * sets outDataset before any of this runs, and subclasses can override runAdvancedCapabilities to
 * build the result another way.
 */
package com.esri.insights.tools.timeseries;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.InsightsParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.enums.esriTimeInterval;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.InsightsException;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeseriesToolADS extends ADSTool <TimeseriesParameters> {

    /**
     * Source dataset; it supplies the analytic dataset definition, the name passed to the output,
     * and the field definitions used for the result schema.
     */
    protected final ADSDataset<? extends Dataset.Field> dataset;
    /**
     * Name for the result dataset; execute sets it and the result builders read it, so it is null
     * until execute runs.
     */
    protected String outDataset;

    public TimeseriesToolADS(TimeseriesParameters parameters, Context context, ADSDataset<? extends Dataset.Field> dataset) {
        super(parameters, context);
        this.dataset = dataset;
        // Null group-by fields become an empty array, so the loops and Lists.newArrayList calls
        // over them never meet null.
        params.groupByFields = params.groupByFields == null ? new String[0] : params.groupByFields;
    }

    protected Dataset execute(String outDataset){
        this.outDataset = outDataset;
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();

        try {
            // The dialect is closed when this block exits, so all work that needs it, including
            // reading the result set, must finish inside useADSNative.
            try (IFeatureLayerSupport dialect = getDialect(analyticDataset)) {
                if (dialect instanceof IAdvancedCapabilities) {
                    return useADSNative(analyticDataset, dialect);
                } else {
                    throw new InsightsException(LogCode.UNSUPPORTED_DATASET_TYPE);
                }
            }
        }catch(Exception e){
            throw new RuntimeException("Error: Unable to complete timeseries tool", e);
        }
    }

    private Dataset useADSNative(AnalyticDataset analyticDataset, IFeatureLayerSupport dialect) throws Exception {
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
        FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, analyticDataset, null);

        // The time field must exist in the feature layer under exactly this name; otherwise the
        // tool fails before any query runs.
        com.esri.ads.dialect.featurelayer.IField field = featureLayerInfo.getFields().stream()
                .filter(f -> f.getName().equals(params.field))
                .findFirst()
                .orElse(null);

        if(field == null)
            throw new RuntimeException("Error: Field not found");

        // Each requested statistic becomes an IOutStatistic, and its type is passed on by enum
        // constant name; a statistic whose field name is not in the layer gets a null field here
        // instead of failing.
        List<IOutStatistic> statistics = Lists.newArrayList(params.statistics).stream()
                .map(statField -> {
                    com.esri.ads.dialect.featurelayer.IField statisticIField = featureLayerInfo.getFields().stream()
                            .filter(f -> f.getName().equals(statField.field))
                            .findFirst().orElse(null);

                    return new OutStatisticImpl(statisticIField, statField.type.name(), statField.outField);
                }).collect(Collectors.toList());

        // Group-by names are resolved in request order; a name not found in the layer maps to a
        // null entry.
        final List<com.esri.ads.dialect.featurelayer.IField> groupByFields = Lists.newArrayList(params.groupByFields)
                .stream()
                .map(groupField -> featureLayerInfo.getFields().stream()
                        .filter(f -> f.getName().equals(groupField))
                        .findFirst().orElse(null)
                ).collect(Collectors.toList());

        // The calendar is in UTC, so determineInterval sees the minimum time in UTC rather than in
        // the JVM's default zone.
        Calendar minFeatureDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        esriTimeInterval type = params.intervalType;

        // Min and max arrive as epoch milliseconds parsed through toString;
        // convertStatisticRSToFeature has already replaced a null in either with the current time.
        FeatureLayer.Feature initialStatisticsFeature = getStatistics(featureLayerInfo, dialect);
        Long min = Long.valueOf(initialStatisticsFeature.attributes.get("min").toString());
        Long max = Long.valueOf(initialStatisticsFeature.attributes.get("max").toString());

        // When every time value is equal, the requested interval is replaced with seconds whatever
        // was asked for.
        if (min.equals(max)) {
            type = esriTimeInterval.second;
        }
        minFeatureDate.setTime(new Date(min));

        // The interval's startMilliseconds becomes the series start, while the raw max (not an
        // interval end) becomes the series end.
        Timeseries.Interval interval = Timeseries.determineInterval(type, minFeatureDate);

        return runAdvancedCapabilities((IAdvancedCapabilities) dialect, featureLayerInfo, field, statistics, groupByFields, type, max, interval);

    }

    /**
     * The interval type is mapped to the dialect's enum by constant name, so both enums must share
     * that name or valueOf throws.
     */
    protected Dataset runAdvancedCapabilities(IAdvancedCapabilities dialect, FeatureLayerInfo featureLayerInfo, com.esri.ads.dialect.featurelayer.IField field, List<IOutStatistic> statistics, List<com.esri.ads.dialect.featurelayer.IField> groupByFields, esriTimeInterval type, Long max, Timeseries.Interval interval) throws Exception {
        IAdvancedCapabilities advDialect = dialect;

        AdvTimeseriesProperties adsAdvTimeseries = new AdvTimeseriesProperties(field, groupByFields, statistics, com.esri.ads.dialect.advancedCapabilities.esriTimeInterval.valueOf(type.name()), interval.startMilliseconds, max);

        // The result set is closed once it has been converted; a null result is treated as an
        // unsupported dataset.
        try(ResultSet rs = advDialect.timeseries(featureLayerInfo, adsAdvTimeseries)) {
            if (rs != null) {
                return convertRSToDataset(rs);
            } else {
                throw new InsightsException(LogCode.UNSUPPORTED_DATASET_TYPE);
            }
        }
    }

    /**
     * Issues one statistics query for the min and max of the time field, with output names min and
     * max, which useADSNative reads back.
     */
    private FeatureLayer.Feature getStatistics(FeatureLayerInfo featureLayerInfo, IFeatureLayerSupport dialect) throws Exception {

        JSONArray outStatistics = new JSONArray();
        // The field name is concatenated unquoted into the JSON text.
        outStatistics.put(new JSONObject("{statisticType:min, outStatisticFieldName:min, onStatisticField: " + params.field + "}"));
        outStatistics.put(new JSONObject("{statisticType:max, outStatisticFieldName:max, onStatisticField: " + params.field + "}"));

        IFeatureLayerParameters parameters = new InsightsParameterBuilder(featureLayerInfo).setOutStatistics(outStatistics.toString()).build();

        return convertStatisticRSToFeature(dialect.outStatistics(featureLayerInfo, parameters));
    }

    /**
     * Only the first returned feature is used; an empty result throws.
     */
    private FeatureLayer.Feature convertStatisticRSToFeature(Iterator<Feature> query) throws Exception {
        if(!query.hasNext())
            throw new RuntimeException("Error: no records found");

        FeatureLayer.Feature feature = new FeatureLayer.Feature();
        feature.attributes = new HashMap<>(query.next().attributes);
        for(String key : feature.attributes.keySet()){
            Object value = feature.attributes.get(key);

            // A null min or max is replaced with the current time in milliseconds, so useADSNative
            // always has a number to parse.
            if(value == null){
                value = System.currentTimeMillis();
            }

            feature.attributes.put(key, value);

        }
        return feature;
    }

    /**
     * Returns the negated offset of the JVM default zone at that instant, in milliseconds and
     * including daylight saving. For a zone at UTC+2 with no DST this gives -7200000, so
     * subtracting it adds two hours.
     */
    private static int getTimezoneOffset(java.sql.Timestamp min) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(min.getTime());
        return -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
    }

    /**
     * Reads every bucket row into a feature; the schema comes from createFeatureSet, so the
     * columns match the requested statistics and group-by fields.
     */
    private Dataset convertRSToDataset(ResultSet rs) throws Exception {
        FeatureSet data = createFeatureSet();

        int count = 0;
        while(rs.next()){
            count++;

            FeatureLayer.Feature feature = new FeatureLayer.Feature();
            Timestamp low = rs.getTimestamp("low");
            Timestamp high = rs.getTimestamp("high");

            feature.attributes = new HashMap<>();
            feature.attributes.put("bucket", rs.getInt("bucket"));
            // Subtracting the offset shifts each bound by the JVM zone's offset, so the clock time
            // that getTimestamp read in the default zone is kept as the same clock time in UTC.
            feature.attributes.put("low", low.getTime() - getTimezoneOffset(low));
            feature.attributes.put("high", high.getTime() - getTimezoneOffset(high));
            // Object ids are 1-based row numbers in result order.
            feature.attributes.put("f__oid__", count);

            for(Statistic stat : params.statistics){
                Object statData = rs.getObject(stat.outField);
                feature.attributes.put(stat.outField, statData);

                // A count with no value becomes 0 instead of null; other statistics keep null.
                if(statData == null && stat.type.equals(esriStatisticType.count)){
                    feature.attributes.put(stat.outField, 0);
                }
            }

            // Group-by values are read under their requested names, which must match the result
            // set's columns.
            for(String group : params.groupByFields){
                feature.attributes.put(group, rs.getObject(group));
            }

            data.features.add(feature);
        }

        // The dataset is created from the features first, then the schema built before the rows
        // were read is added field by field.
        FeatureSetDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(), data.features, workspace);
        data.fields.forEach(field -> featureSetDataset.addField(field.name, field.alias, field.type));

        return featureSetDataset;
    }

    /**
     * Looks up the dialect registered for the dataset's relational catalog; a missing dialect
     * throws instead of returning null.
     */
    protected IFeatureLayerSupport getDialect(AnalyticDataset analyticDataset) throws Exception{
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
        IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo);

        if (dialect == null)
            throw new RuntimeException("Error: dialect not found");
        return dialect;
    }

    /**
     * Builds an empty feature set whose field list comes from Timeseries.getFields, using this
     * dataset's definitions of the group-by fields.
     */
    private FeatureSet createFeatureSet(){
        FeatureSet featureSet = new FeatureSet();
        featureSet.features = new ArrayList<>();
        List<Dataset.Field> groupByFields = new ArrayList<>();

        for(String fName : params.groupByFields){
            Dataset.Field field = dataset.getField(fName);
            groupByFields.add(field);
        }

        featureSet.fields = Timeseries.getFields(params.statistics, groupByFields, dataset);

        return featureSet;
    }

    /**
     * Holds the request handed to the dialect's timeseries call; start is the first interval start
     * and end is the maximum time value.
     */
    private static class AdvTimeseriesProperties implements ITimeSeriesParameters{

        com.esri.ads.dialect.featurelayer.IField field;
        List<com.esri.ads.dialect.featurelayer.IField> groupByFields;
        List<IOutStatistic> statistics;
        com.esri.ads.dialect.advancedCapabilities.esriTimeInterval type;
        long start;
        long end;

        AdvTimeseriesProperties (com.esri.ads.dialect.featurelayer.IField field, List<com.esri.ads.dialect.featurelayer.IField> groupByFields, List<IOutStatistic> statistics, com.esri.ads.dialect.advancedCapabilities.esriTimeInterval type, long start, long end){
            this.field = field;
            this.groupByFields = groupByFields;
            this.statistics = statistics;
            this.type = type;
            this.start = start;
            this.end = end;
        }

        @Override
        public com.esri.ads.dialect.featurelayer.IField getField() {
            return field;
        }

        @Override
        public List<com.esri.ads.dialect.featurelayer.IField> getGroupByFields() {
            return groupByFields;
        }

        @Override
        public List<IOutStatistic> getStatistics() {
            return statistics;
        }

        @Override
        public com.esri.ads.dialect.advancedCapabilities.esriTimeInterval getTimeSeriesType() {
            return type;
        }

        @Override
        public long getStartTime() {
            return start;
        }

        @Override
        public long getEndTime() {
            return end;
        }
    }

    /**
     * Adapts one requested statistic to the dialect interface; the type is kept as a string and
     * converted with fromString each time it is read.
     */
    private static class OutStatisticImpl implements IOutStatistic {

        com.esri.ads.dialect.featurelayer.IField statisticField;
        String statistic;
        String outField;

        public OutStatisticImpl(com.esri.ads.dialect.featurelayer.IField statisticField, String statistic, String outField) {
            this.statistic = statistic;
            this.outField = outField;
            this.statisticField = statisticField;
        }

        @Override
        public com.esri.ads.dialect.featurelayer.IField getOnStatisticField() {
            return statisticField;
        }

        @Override
        public String getOutStatisticFieldName() {
            return outField;
        }

        @Override
        public com.esri.ads.dialect.featurelayer.esriStatisticType getStatisticType() {
            return com.esri.ads.dialect.featurelayer.esriStatisticType.fromString(statistic);
        }
    }
}
