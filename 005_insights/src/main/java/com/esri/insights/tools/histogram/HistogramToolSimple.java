/*
 * Builds a histogram of one numeric field of a dataset backed by a feature layer query. A first
 * statistics query gets the count, minimum and maximum under the dataset's filter. The range is
 * then cut into equal-width bins, and one count query per bin is sent with the bin bounds ANDed
 * with that filter. The returned counts become features with the columns from
 * HistogramUtils.getFields, collected into a new feature-set dataset.
 */
package com.esri.insights.tools.histogram;

import com.esri.insights.Context;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.tools.Tool;
import com.esri.insights.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistogramToolSimple<T extends SimpleDataset> extends Tool<HistogramParameters> {

    private final T dataset;
    private final Dataset.Field.Simple statField;

    public HistogramToolSimple(HistogramParameters parameters, Context context, T dataset, boolean persist) {
        super(parameters, context);

        this.dataset = dataset;
        // The field is looked up once here and reused by execute and by both query builders.
        this.statField = this.dataset.getField(params.field);
    }

    @Override
    protected Dataset execute(String outDataset) {
        // Fails before any query is sent when the field is not numeric, since bin bounds are
        // compared as numbers.
        if (!statField.getType().isNumeric()) {
            throw new RuntimeException("field type is not numeric: " + params.field);
        }
        FeatureLayerQuery featureLayer = dataset.getFeatureLayerQuery();
        if (featureLayer == null) {
            throw new RuntimeException("featureLayer is null");
        }

        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(featureLayer.url));

        List<FeatureClass.Field> fields = HistogramUtils.getFields();
        List<FeatureLayer.Feature> features = getBucketsAsFeatures(featureLayerClient);

        // The rows carry attributes keyed by the HistogramUtils OUT_ constants, while the schema
        // added next comes from getFields.
        SimpleDataset out = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(), features, workspace);
        fields.forEach(l -> out.addField(l.name, l.alias, l.type));

        return out;
    }

    private List<FeatureLayer.Feature> getBucketsAsFeatures(FeatureLayerClient featureLayerClient) {
        HistogramUtils.Stats stats = getStats(featureLayerClient);

        String statOutName;
        FeatureLayer.Statistic stat;
        List<FeatureLayer.Statistic> outStatistics = new ArrayList<>();

        FeatureLayerQuery featureLayerQuery = dataset.getFeatureLayerQuery();

        statOutName = Utils.getSanitizedOutStatisticFieldName(esriStatisticType.count.name());
        // The per-bin statistic counts the dataset's key field, not the histogram field. Its
        // output name is sanitized the same way as the names in getStats.
        stat = new FeatureLayer.Statistic(esriStatisticType.count, dataset.getKeyField().getInternalName(), statOutName);
        outStatistics.add(stat);

        // getStats must run first, because its count feeds the default bin count and its minimum
        // and maximum set the range.
        int numberOfBins = HistogramUtils.getNumberOfBins(params.bins, stats.totalCount);

        // Gives the width of each bin, rounded half-up to 12 decimal places; for min 0, max 10 and
        // 4 bins it is 2.5.
        BigDecimal chunkSize = BigDecimal.valueOf(stats.maxVal).subtract(BigDecimal.valueOf(stats.minVal)).divide(BigDecimal.valueOf(numberOfBins), 12, RoundingMode.HALF_UP);

        List<FeatureLayer.Feature> features = new ArrayList<>();
        int i, oid = 1;
        for (i = 0; i < numberOfBins; i++) {
            // Bounds are computed from the bin index rather than by adding widths step by step, so
            // each high bound is the same expression as the next bin's low bound. With width 2.5
            // and min 0, the bins are [0,2.5), [2.5,5), [5,7.5) and [7.5,10].
            BigDecimal lowInclusive = chunkSize.multiply(BigDecimal.valueOf(i)).add(BigDecimal.valueOf(stats.minVal));
            BigDecimal highExclusive = chunkSize.multiply(BigDecimal.valueOf(i + 1)).add(BigDecimal.valueOf(stats.minVal));

            FeatureLayerQuery query = new FeatureLayerQuery();
            // the last bin also includes the maximum value
            if ((i + 1) == numberOfBins) {
                query.where = String.format("%s >= %s AND %s <= %s", statField.getInternalName(), lowInclusive.toString(),
                        statField.getInternalName(), highExclusive.toString());
            } else {
                query.where = String.format("%s >= %s AND %s < %s", statField.getInternalName(), lowInclusive.toString(),
                        statField.getInternalName(), highExclusive.toString());
            }

            // An existing filter is added only when the dataset is filtered; otherwise each bin is
            // bounded by the range clause alone.
            if (featureLayerQuery.isFiltered()) {
                query.addFilter(featureLayerQuery.where);
            }
            // Every bin query shares the same statistics list.
            query.outStatistics = outStatistics;

            FeatureLayerClient.QueryResponse calculatedStatistics = featureLayerClient.fetch(query.getQuery());
            // When the service returns no features, the bin still gets a row with frequency 0, so
            // the bin still appears in the output.
            if (calculatedStatistics.features == null) {
                FeatureLayer.Feature f = new FeatureLayer.Feature();
                f.attributes = new HashMap<>();
                // oid starts at 1 and rises with every row written, while bucket is the 1-based
                // bin index; the two match only while each bin yields exactly one row.
                f.attributes.put(HistogramUtils.OUT_OID, oid++);
                f.attributes.put(HistogramUtils.OUT_BUCKET, i + 1);
                f.attributes.put(HistogramUtils.OUT_LOW, lowInclusive);
                f.attributes.put(HistogramUtils.OUT_HIGH, highExclusive);
                f.attributes.put(HistogramUtils.OUT_STATISTIC, 0);
                features.add(f);
            } else {
                // Each row returned for the bin becomes its own output feature, with the count
                // read under the count statistic's output name.
                for (FeatureLayer.Feature ctFeature : calculatedStatistics.features) {
                    FeatureLayer.Feature f = new FeatureLayer.Feature();
                    f.attributes = new HashMap<>();
                    f.attributes.put(HistogramUtils.OUT_OID, oid++);
                    f.attributes.put(HistogramUtils.OUT_BUCKET, i + 1);
                    f.attributes.put(HistogramUtils.OUT_LOW, lowInclusive);
                    f.attributes.put(HistogramUtils.OUT_HIGH, highExclusive);
                    f.attributes.put(HistogramUtils.OUT_STATISTIC, ctFeature.attributes.get(stat.outStatisticFieldName));
                    features.add(f);
                }
            }
        }
        return features;
    }

    /**
     * Sends one query for the count, minimum and maximum of the histogram field. It uses the
     * dataset's where clause when the dataset is filtered and no where clause otherwise. Exactly
     * one result row is required. Each value is converted with toString and then parsed as an
     * Integer or a Double.
     */
    private HistogramUtils.Stats getStats(FeatureLayerClient featureLayerClient) {
        String statCountOut, statMinOut, statMaxOut;
        FeatureLayer.Statistic statCount, statMin, statMax;

        // Output names are sanitized from the statistic type names, and the same names key the
        // response attributes read below.
        statCountOut = Utils.getSanitizedOutStatisticFieldName(esriStatisticType.count.name());
        statMinOut = Utils.getSanitizedOutStatisticFieldName(esriStatisticType.min.name());
        statMaxOut = Utils.getSanitizedOutStatisticFieldName(esriStatisticType.max.name());

        statCount = new FeatureLayer.Statistic(esriStatisticType.count, statField.getInternalName(), statCountOut);
        statMin = new FeatureLayer.Statistic(esriStatisticType.min, statField.getInternalName(), statMinOut);
        statMax = new FeatureLayer.Statistic(esriStatisticType.max, statField.getInternalName(), statMaxOut);

        List<FeatureLayer.Statistic> initialStatistics = new ArrayList<>();
        initialStatistics.add(statCount);
        initialStatistics.add(statMin);
        initialStatistics.add(statMax);

        FeatureLayerQuery statQuery = new FeatureLayerQuery();
        FeatureLayerQuery featureLayerQuery = dataset.getFeatureLayerQuery();
        statQuery.where = featureLayerQuery.isFiltered() ? featureLayerQuery.where : null;
        statQuery.outStatistics = initialStatistics;

        FeatureLayerClient.QueryResponse statistics = featureLayerClient.fetch(statQuery.getQuery());
        if (statistics.features == null || statistics.features.size() != 1) {
            throw new RuntimeException("Min/Max statistics calculation error: no value returned");
        }

        return new HistogramUtils.Stats(
                Integer.valueOf(statistics.features.get(0).attributes.get(statCount.outStatisticFieldName).toString()),
                Double.valueOf(statistics.features.get(0).attributes.get(statMin.outStatisticFieldName).toString()),
                Double.valueOf(statistics.features.get(0).attributes.get(statMax.outStatisticFieldName).toString())
        );
    }
}
