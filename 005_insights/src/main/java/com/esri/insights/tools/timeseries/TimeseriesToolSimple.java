/*
 * Runs a timeseries aggregation against a remote feature layer. One first query gets the minimum
 * and maximum of the date field. Then, starting at the bucket that holds the minimum, it sends one
 * statistics query per interval until the lower bound moves past the maximum. Each result row
 * becomes a feature carrying a shared running oid, the bucket number, the bucket bounds, the
 * group-by values and the statistic values. These features, with the schema from
 * Timeseries.getFields, form the output feature-set dataset.
 */
package com.esri.insights.tools.timeseries;

import com.esri.insights.Context;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.tools.Statistic;
import com.esri.insights.tools.Tool;
import com.esri.insights.utils.TimeZoneUtils;
import com.esri.insights.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static com.esri.insights.tools.timeseries.Timeseries.OUT_BUCKET;
import static com.esri.insights.tools.timeseries.Timeseries.OUT_HIGH;
import static com.esri.insights.tools.timeseries.Timeseries.OUT_LOW;
import static com.esri.insights.tools.timeseries.Timeseries.OUT_OID;

public abstract class TimeseriesToolSimple<T extends SimpleDataset> extends Tool<TimeseriesParameters> {
  private final T dataset;

  public TimeseriesToolSimple(TimeseriesParameters parameters, Context context, T dataset) {
    super(parameters, context);
    this.dataset = dataset;
  }

  @Override
  protected Dataset execute(String outDataset) {
    // The check rejects count_distinct before any remote query is sent.
    for (Statistic statistic : params.statistics) {
      if (statistic.type == esriStatisticType.count_distinct) {
        throw new RuntimeException("cannot use count distinct on remote datasets");
      }
    }

    List<Dataset.Field> groupByFields = new ArrayList<>();

    // A null groupByFields means no grouping, so each bucket yields one row.
    if (params.groupByFields != null) {
      for (String fName : params.groupByFields) {
        Dataset.Field field = dataset.getField(fName);
        groupByFields.add(field);
      }
    }

    FeatureLayerQuery featureLayerQuery = dataset.getFeatureLayerQuery();

    if (featureLayerQuery == null) {
      throw new RuntimeException("featureLayer is null");
    }

    // A single client, built on the constructed service URL, serves both the min/max query and
    // every bucket query.
    FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(featureLayerQuery.url));

    List<FeatureClass.Field> fields = Timeseries.getFields(params.statistics, groupByFields, dataset);
    List<FeatureLayer.Feature> features = getBucketsAsFeatures(groupByFields, featureLayerClient);

    SimpleDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(),
        features, workspace);
    // Schema fields are added after the dataset is created, in the order getFields returns them.
    fields.forEach(field -> featureSetDataset.addField(field.name, field.alias, field.type));
    return featureSetDataset;
  }

  private List<FeatureLayer.Feature> getBucketsAsFeatures(List<Dataset.Field> groupByFields, FeatureLayerClient
      featureLayerClient) {
    // The min and max outputs are named through Utils, and the single result row is read back
    // under these same names.
    String minStatOut = Utils.getSanitizedOutStatisticFieldName(esriStatisticType.min.name());
    String maxStatOut = Utils.getSanitizedOutStatisticFieldName(esriStatisticType.max.name());
    FeatureLayer.Statistic statMin = new FeatureLayer.Statistic(esriStatisticType.min, params.field, minStatOut);
    FeatureLayer.Statistic statMax = new FeatureLayer.Statistic(esriStatisticType.max, params.field, maxStatOut);
    List<FeatureLayer.Statistic> initialStatistics = new ArrayList<>();
    initialStatistics.add(statMin);
    initialStatistics.add(statMax);

    FeatureLayerQuery statQuery = new FeatureLayerQuery();
    FeatureLayerQuery featureLayerQuery = dataset.getFeatureLayerQuery();
    // Only a filtered layer passes its where clause here. This keeps the date range in line with
    // the rows that are later counted, since each bucket query also adds the filter.
    statQuery.where = featureLayerQuery.isFiltered() ? featureLayerQuery.where : null;
    statQuery.outStatistics = initialStatistics;

    FeatureLayerClient.QueryResponse queryResponse = featureLayerClient.fetch(statQuery.getQuery());
    FeatureLayer featureLayerInfo = featureLayerClient.getInfo();

    // With no grouping, the min/max query should return exactly one row. A missing response or any
    // other row count throws.
    if (queryResponse.features != null && queryResponse.features.size() == 1) {
      Calendar minFeatureDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Calendar maxFeatureDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      // The minimum must come back as a Long, because unboxing any other boxed type throws
      // ClassCastException.
      minFeatureDate.setTime(new Date((long) queryResponse.features.get(0).attributes.get(statMin
          .outStatisticFieldName)));
      maxFeatureDate.setTime(new Date((long) queryResponse.features.get(0).attributes.get(statMax
          .outStatisticFieldName)));

      Timeseries.Interval interval = Timeseries.determineInterval(params.intervalType, minFeatureDate);

      Calendar lowIntervalInclusive = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Calendar highIntervalExclusive = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      lowIntervalInclusive.setTimeInMillis(interval.startMilliseconds);
      highIntervalExclusive.setTimeInMillis(interval.startMilliseconds);
      // This passes params.intervalType, not interval.interval, so a quarter still advances by 3
      // months through addInterval.
      Timeseries.addInterval(highIntervalExclusive, params.intervalType);

      Dataset.Field statField = dataset.getField(params.field);

      // Bucket numbers start at 1, because the counter is incremented before each fetch.
      int bucket = 0;
      // The counter is passed into fetchFeatures so that oids keep running across buckets,
      // starting at 0.
      AtomicInteger oid = new AtomicInteger(0);
      List<FeatureLayer.Feature> features = new ArrayList<>();

      // one statistics query per interval, from the minimum date up to the maximum date
      do {
        FeatureLayerQuery query = new FeatureLayerQuery();
        // Output names are sanitized for the remote query. fetchFeatures reads each value back
        // under the sanitized name and stores it under the raw outField.
        query.outStatistics = Arrays.stream(params.statistics)
            .map(s -> {
              Dataset.Field.Simple field = dataset.getField(s.field);
              return new FeatureLayer.Statistic(s.type, field.getInternalName(),
                  Utils.getSanitizedOutStatisticFieldName(s.outField));
            }).collect(Collectors.toList());
        query.groupByFieldsForStatistics = groupByFields.stream().map(Dataset.Field::getInternalName)
            .collect(Collectors.toList());
        query.outFields = groupByFields.stream().map(Dataset.Field::getInternalName)
            .collect(Collectors.joining(","));

        // With standardized queries, the bucket becomes the where clause field >= low AND field <
        // high. TimeZoneUtils formats both timestamps from the layer's time settings.
        if (featureLayerInfo.useStandardizedQueries) {
          StringBuilder where = new StringBuilder(statField.getInternalName()).append(" >= ").append(
              TimeZoneUtils.getTimeStampSQL(statField, lowIntervalInclusive.getTime().getTime(),
                  featureLayerInfo.useStandardizedQueries, featureLayerInfo.timeInfo,
                  featureLayerInfo.dateFieldsTimeReference))
              .append(" AND ")
              .append(statField.getInternalName()).append(" < ").append(
              TimeZoneUtils.getTimeStampSQL(statField, highIntervalExclusive.getTime().getTime(),
                  featureLayerInfo.useStandardizedQueries, featureLayerInfo.timeInfo,
                  featureLayerInfo.dateFieldsTimeReference));

          query.where = where.toString();
        } else {
          if (TimeZoneUtils.isTimeInfoEnabled(featureLayerInfo, statField.getInternalName())) {
            // The time parameter is inclusive at both ends, so 1 ms is taken off high to keep the
            // range half-open. Example: for a day bucket at epoch 0, the value is "0, 86399999".
            query.time = String.format("%d, %d", lowIntervalInclusive.getTime().getTime(),
                highIntervalExclusive.getTime().getTime() - 1);
          } else {
            // When the layer has neither standardized queries nor time info on this field, no time
            // restriction can be expressed, so the tool stops.
            throw new RuntimeException("Cannot run timeseries: useStandardizedQueries is FALSE and " + "layer is not " +
                "time enabled for field: " + statField.getName());
          }
        }

        if (featureLayerQuery.isFiltered()) {
          query.addFilter(featureLayerQuery.where);
        }

        bucket++;
        features.addAll(
            fetchFeatures(featureLayerClient, bucket, oid, query, groupByFields,
                lowIntervalInclusive.getTime().getTime(), highIntervalExclusive.getTime().getTime()));

        // The next bucket starts at this bucket's exclusive end. The do-while runs at least once,
        // so even a minimum equal to the maximum gives one bucket. Example: with days, a minimum
        // of Jan 1 10:00 and a maximum of Jan 3 05:00 give Jan 1, Jan 2 and Jan 3. The loop stops
        // when low reaches Jan 4.
        lowIntervalInclusive.setTimeInMillis(highIntervalExclusive.getTime().getTime());
        Timeseries.addInterval(highIntervalExclusive, params.intervalType);
      } while (lowIntervalInclusive.compareTo(maxFeatureDate) <= 0);

      return features;
    } else {
      throw new RuntimeException("Min/Max statistics calculation error: no value returned");
    }
  }


  /**
   * Sends one bucket query and turns each result row into an output feature. low and high are the
   * bucket bounds in epoch milliseconds, with high exclusive.
   */
  private List<FeatureLayer.Feature> fetchFeatures(FeatureLayerClient featureLayerClient, int bucket,
                                                   AtomicInteger oid, FeatureLayerQuery query,
                                                   List<Dataset.Field> groupByFields, Long low, Long high) {
    FeatureLayerClient.QueryResponse queryResponse = featureLayerClient.fetch(query.getQuery());
    List<FeatureLayer.Feature> features = new ArrayList<>();

    if (queryResponse.features != null && !queryResponse.features.isEmpty()) {
      // One feature is made per returned row, that is, one per distinct group-by combination seen
      // in this bucket.
      for (FeatureLayer.Feature ctFeature : queryResponse.features) {
        FeatureLayer.Feature feature = new FeatureLayer.Feature();
        feature.attributes = new HashMap<>();

        feature.attributes.put(OUT_OID, oid.getAndIncrement());
        feature.attributes.put(OUT_BUCKET, bucket);
        feature.attributes.put(OUT_LOW, low);
        feature.attributes.put(OUT_HIGH, high);
        for (Dataset.Field f : groupByFields) {
          feature.attributes.put(f.getInternalName(), ctFeature.attributes.get(f.getInternalName()));
        }

        for (Statistic s : params.statistics) {
          feature.attributes.put(s.outField, ctFeature.attributes.get(Utils.getSanitizedOutStatisticFieldName
              (s.outField)));
        }

        features.add(feature);
      }
    } else {
      // empty bucket: emit a single placeholder row with zeroed statistics
      FeatureLayer.Feature feature = new FeatureLayer.Feature();
      feature.attributes = new HashMap<>();

      // A null or empty response still produces one row, so every bucket appears in the output.
      // The group-by values in that row are null and the statistics are 0.
      feature.attributes.put(OUT_OID, oid.getAndIncrement());
      feature.attributes.put(OUT_BUCKET, bucket);
      feature.attributes.put(OUT_LOW, low);
      feature.attributes.put(OUT_HIGH, high);
      for (Dataset.Field f : groupByFields) {
        feature.attributes.put(f.getInternalName(), null);
      }

      for (Statistic s : params.statistics) {
        feature.attributes.put(s.outField, 0);
      }

      features.add(feature);
    }
    return features;
  }


}
