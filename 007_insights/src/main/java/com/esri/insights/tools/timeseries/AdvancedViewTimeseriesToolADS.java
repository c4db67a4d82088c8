/*
 * Produces a timeseries result by describing it as a view over the source dataset's analytic
 * dataset and caching that view as the output. runAdvancedCapabilities reduces the dialect field,
 * group-by and statistic objects to names and FeatureLayer.Statistic values. It packs these with
 * the interval into AdvTimeseriesProperties, then builds a timeseries view with ADSViewCreator.
 * ADSCacheUtil caches the view under outDataset with the "Time" prefix.
 */
package com.esri.insights.tools.timeseries;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.enums.esriTimeInterval;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.Prefix;

import java.util.List;
import java.util.stream.Collectors;

public class AdvancedViewTimeseriesToolADS extends TimeseriesToolADS {
    private final Context context;

    public AdvancedViewTimeseriesToolADS(TimeseriesParameters parameters, Context context, ADSDataset dataset) {
        super(parameters, context, dataset);
        this.context = context;
    }

    /**
     * Builds and caches the timeseries view for the given dialect inputs. The statistic type is
     * matched to esriStatisticType by enum name, so valueOf throws when a dialect type has no
     * same-named constant.
     */
    @Override
    protected Dataset runAdvancedCapabilities(IAdvancedCapabilities dialect, FeatureLayerInfo featureLayerInfo,
                                              IField field, List<IOutStatistic> statistics, List<IField> groupByFields,
                                              esriTimeInterval type, Long max, Timeseries.Interval interval) throws Exception {
        List<String> groupByFieldsList = groupByFields.stream().map(IField::getName).collect(Collectors.toList());
        List<FeatureLayer.Statistic> flStatistics = statistics.stream()
                .map(stat -> new FeatureLayer.Statistic(esriStatisticType.valueOf(stat.getStatisticType().name()),
                        stat.getOnStatisticField().getName(), stat.getOutStatisticFieldName()))
                .collect(Collectors.toList());

        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        // startTime comes from interval.startMilliseconds and endTime from max. Because max is a
        // Long passed to a long parameter, it is unboxed here and must not be null.
        AdvTimeseriesProperties adsAdvTimeseries = new AdvTimeseriesProperties(field.getName(), groupByFieldsList,
                flStatistics, type, interval.startMilliseconds, max);
        AnalyticDataset viewDataset = new ADSViewCreator(analyticDataset)
                .createAdvancedType(adsAdvTimeseries, AnalyticDataset.AdvancedType.timeseries);
        // The view takes the source dataset's name rather than the name given by ADSViewCreator.
        viewDataset.name = dataset.getName();
        try {
            return ADSCacheUtil.cacheDataset(outDataset, context, viewDataset, dataset.getRequiredItems(),
                    dataset.getUsageIds(), new Prefix("Time")).getDataset();
        } catch (Exception e) {
            // Checked exceptions from caching are rethrown unchecked, with the original as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the timeseries settings that createAdvancedType attaches to the view. The constructor
     * stores the statistics list as outStatistics and the interval type as timeInterval.
     */
    public static class AdvTimeseriesProperties extends JsonSerializable {
        public String field;
        public List<String> groupByFields;
        public List<FeatureLayer.Statistic> outStatistics;
        public esriTimeInterval timeInterval;
        public long startTime;
        public long endTime;

        AdvTimeseriesProperties(String field, List<String> groupByFields, List<FeatureLayer.Statistic> statistics,
                                esriTimeInterval type, long start, long end) {
            this.field = field;
            this.groupByFields = groupByFields;
            this.outStatistics = statistics;
            this.timeInterval = type;
            this.startTime = start;
            this.endTime = end;
        }
    }
}
