/*
 * Produces the time series as a stored view rather than as rows read into memory. It reuses the
 * base tool's field resolution and interval calculation. Its override of runAdvancedCapabilities
 * converts the resolved fields and statistics back to names, can rewrite string group-by fields,
 * and asks ADSViewCreator for a timeseries view over the analytic dataset. That view gets a fixed
 * output schema and is wrapped in a second view. The wrapper is attached to a new ADS dataset,
 * which also gets a feature service.
 */
package com.esri.insights.tools.timeseries;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.enums.esriTimeInterval;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.calculatefield.ADSCalcUtils;
import com.esri.insights.utils.JsonSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TimeseriesToolReadOnly extends TimeseriesToolADS {

    /**
     * Column names of the generated view's fixed fields, used in its schema and as its unique id
     * field.
     */
    public static final String OUT_OID = "esri_oid";
    public static final String OUT_BUCKET = "bucket";
    public static final String OUT_LOW = "low";
    public static final String OUT_HIGH = "high";
    public static final String OUT_FIELD = "output_field";
    /**
     * When true, string group-by fields are rewritten before the view is built.
     */
    private boolean isFuzzy;

    public TimeseriesToolReadOnly(TimeseriesParameters parameters, Context context, ADSDataset<? extends Dataset.Field> dataset) {
        // Defaults to grouping that is not fuzzy.
        this(parameters, context, dataset, false);
    }

    public TimeseriesToolReadOnly(TimeseriesParameters parameters, Context context, ADSDataset<? extends Dataset.Field> dataset, boolean isFuzzy) {
        super(parameters, context, dataset);
        this.isFuzzy = isFuzzy;
    }

    @Override
    protected Dataset runAdvancedCapabilities(IAdvancedCapabilities dialect, FeatureLayerInfo featureLayerInfo, IField field, List<IOutStatistic> statistics, List<IField> groupByFields, esriTimeInterval type, Long max, Timeseries.Interval interval) throws Exception {

        List<String> groupByFieldsList = groupByFields.stream().map(IField::getName).collect(Collectors.toList());
        // Statistics are converted back by enum constant name, so every dialect statistic type
        // used must have a constant of the same name in esriStatisticType.
        List<FeatureLayer.Statistic> flStatistics = statistics.stream()
                .map(stat -> new FeatureLayer.Statistic(esriStatisticType.valueOf(stat.getStatisticType().name()), stat.getOnStatisticField().getName(), stat.getOutStatisticFieldName()))
                .collect(Collectors.toList());


        // Runs before the analytic dataset is read below, so the field changes it makes to that
        // dataset are already in place when the view is created.
        if (!groupByFieldsList.isEmpty() && isFuzzy) {
            for (String groupBy : groupByFieldsList) {
                applyFuzzyCategoryField(groupBy);
            }
        }

        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();

        TimeseriesToolReadOnly.AdvTimeseriesProperties adsAdvTimeseries = new TimeseriesToolReadOnly.AdvTimeseriesProperties(field.getName(), groupByFieldsList, flStatistics, type, interval.startMilliseconds, max);

        // The view's field list is replaced with the fixed schema, and esri_oid is declared as its
        // unique id, before the wrapper view is built on top of it.
        AnalyticDataset viewDataset = new ADSViewCreator(analyticDataset).createAdvancedType(adsAdvTimeseries, AnalyticDataset.AdvancedType.timeseries);
        viewDataset.fields = getTimeseriesFields(groupByFields);
        viewDataset.uniqueIdFields = Arrays.asList(OUT_OID);
        AnalyticDataset wrapperView = new ADSViewCreator(viewDataset).create();

        ADSDataset resultDataset = ADSDatasetFactory.createADSDataset(outDataset, dataset.getName(),
                dataset.getRelationalCatalogService(),
                dataset.getRequiredItems(),
                dataset.getUsageIds(),
                dataset.getState(),
                dataset.getTimestamp(),
                dataset.getManagedEntities(),
                workspace);
        resultDataset.setAnalyticDataset(wrapperView);
        // The feature service name is the view's name prefixed with ts_.
        resultDataset.createFeatureService("ts_" + viewDataset.name, dataset.getName(), workspace, featureServiceService, null, null, false);
        return resultDataset;

    }

    /**
     * Only string fields are changed; other fields are left as they are.
     */
    protected void applyFuzzyCategoryField(String fieldName) {
        // For a string field the steps run in this order: applyCaseInsensitveField is applied,
        // every entry whose name equals the original field's name is removed from the field list,
        // and then applyMaxGroupByField is applied.
        AnalyticDataset ads = dataset.getAnalyticDataset();
        AnalyticDataset.Field categoryField = ads.getField(fieldName);
        String fieldCatalogId = ADSCalcUtils.fieldToCalcId(categoryField);
        if(esriFieldType.esriFieldTypeString.name().equals(ADSConfigManager.getFieldType(categoryField))){
            ADSCalcUtils.applyCaseInsensitveField(fieldCatalogId, fieldName, ads);
            ads.fields.removeIf(f -> f.name.equals(categoryField.name));
            ADSCalcUtils.applyMaxGroupByField(fieldCatalogId, fieldName, ads);
        }
    }

    /**
     * Schema order is esri_oid, bucket, low and high, then the group-by fields in request order,
     * then one field per statistic. Each statistic's type comes from getStatFieldType applied to
     * the type of its source field in this dataset.
     */
    private List<AnalyticDataset.Field> getTimeseriesFields(List<IField> groupbyFields) {
        List<AnalyticDataset.Field> fields = new ArrayList<>();

        AnalyticDataset.CatalogField oid = new AnalyticDataset.CatalogField();
        oid.name = OUT_OID;
        oid.alias = OUT_OID;
        oid.type = esriFieldType.esriFieldTypeInteger.name();
        fields.add(oid);

        AnalyticDataset.CatalogField bucket = new AnalyticDataset.CatalogField();
        bucket.name = OUT_BUCKET;
        bucket.alias = OUT_BUCKET;
        bucket.type = esriFieldType.esriFieldTypeInteger.name();
        fields.add(bucket);

        AnalyticDataset.CatalogField low = new AnalyticDataset.CatalogField();
        low.name = OUT_LOW;
        low.alias = OUT_LOW;
        low.type = esriFieldType.esriFieldTypeDate.name();
        fields.add(low);

        AnalyticDataset.CatalogField high = new AnalyticDataset.CatalogField();
        high.name = OUT_HIGH;
        high.alias = OUT_HIGH;
        high.type = esriFieldType.esriFieldTypeDate.name();
        fields.add(high);

        groupbyFields.forEach(groupbyField -> {
            AnalyticDataset.CatalogField groupby = new AnalyticDataset.CatalogField();
            groupby.name = groupbyField.getName();
            groupby.alias = groupbyField.getName();
            groupby.type = groupbyField.getType().name();
            fields.add(groupby);
        });

        Arrays.stream(params.statistics).forEach(statistic -> {
            AnalyticDataset.CatalogField outStat = new AnalyticDataset.CatalogField();
            outStat.name = statistic.outField;
            outStat.alias = statistic.outField;
            outStat.type = statistic.getStatFieldType(dataset.getField(statistic.field).getType()).name();
            fields.add(outStat);
        });

        return fields;
    }

    /**
     * Defines the view passed to createAdvancedType. It carries names and FeatureLayer statistics
     * rather than dialect field objects, with startTime the first interval start and endTime the
     * maximum time value.
     */
    public static class AdvTimeseriesProperties extends JsonSerializable {

        public String field;
        public List<String> groupByFields;
        public List<FeatureLayer.Statistic> outStatistics;
        public esriTimeInterval timeInterval;
        public long startTime;
        public long endTime;

        AdvTimeseriesProperties(String field, List<String> groupByFields, List<FeatureLayer.Statistic> statistics, esriTimeInterval type, long start, long end) {
            this.field = field;
            this.groupByFields = groupByFields;
            this.outStatistics = statistics;
            this.timeInterval = type;
            this.startTime = start;
            this.endTime = end;
        }
    }
}
