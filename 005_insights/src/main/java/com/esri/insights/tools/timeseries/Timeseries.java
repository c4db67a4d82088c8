/*
 * Helpers that define the output schema of a timeseries aggregation and walk calendar time in
 * buckets. getFields lists the output fields in a fixed order. determineInterval finds the start
 * of the bucket that holds a given date, and addInterval moves a calendar forward by one bucket
 * width. Callers use the last two together to build consecutive half-open [low, high) buckets,
 * starting from the bucket that holds the earliest date.
 */
package com.esri.insights.tools.timeseries;

import com.esri.insights.FeatureClass;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriTimeInterval;
import com.esri.insights.tools.Statistic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class Timeseries {
  /**
   * These are the attribute keys for the row id, the bucket number and the bucket's lower and
   * upper bounds. TimeseriesToolSimple writes each row under these same keys, so the schema and
   * the rows stay matched.
   */
  public static final String OUT_OID = "f__oid__";
  public static final String OUT_BUCKET = "bucket";
  public static final String OUT_LOW = "low";
  public static final String OUT_HIGH = "high";

  /**
   * Holds the start of the first bucket in epoch milliseconds and the bucket width as step times
   * interval. Only the quarter case changes the width: it becomes month with step 3. Every other
   * case keeps step 1 and the type that was passed in.
   */
  public static class Interval {
    public Long startMilliseconds;
    public Integer step;
    public esriTimeInterval interval;
  }

  /**
   * Builds the schema in this order: oid, bucket, low, high, then one field per group-by field,
   * then one field per statistic. Each group-by field copies its internal name, alias and type.
   * Each statistic field is named by its outField, and its type comes from getStatFieldType
   * applied to the source field's type. An empty groupBy list or statistics array adds nothing
   * beyond the four fixed fields.
   */
  public static List<FeatureClass.Field> getFields(Statistic[] statistics, List<Dataset.Field> groupBy,
                                                   Dataset dataset) {
    List<FeatureClass.Field> fields = new ArrayList<>();
    FeatureClass.Field oid = new FeatureClass.Field();
    oid.name = OUT_OID;
    oid.alias = OUT_OID;
    oid.type = esriFieldType.esriFieldTypeOID;
    fields.add(oid);

    FeatureClass.Field bucket = new FeatureClass.Field();
    bucket.name = OUT_BUCKET;
    bucket.alias = OUT_BUCKET;
    bucket.type = esriFieldType.esriFieldTypeInteger;
    fields.add(bucket);

    FeatureClass.Field low = new FeatureClass.Field();
    low.name = OUT_LOW;
    low.alias = OUT_LOW;
    low.type = esriFieldType.esriFieldTypeDate;
    fields.add(low);

    FeatureClass.Field high = new FeatureClass.Field();
    high.name = OUT_HIGH;
    high.alias = OUT_HIGH;
    high.type = esriFieldType.esriFieldTypeDate;
    fields.add(high);

    for (Dataset.Field f : groupBy) {
      FeatureClass.Field groupByField = new FeatureClass.Field();
      groupByField.name = f.getInternalName();
      groupByField.alias = f.getAlias();
      groupByField.type = f.getType();
      fields.add(groupByField);
    }

    for (Statistic s : statistics) {
      // The source field is looked up by s.field so that its type can decide the output type.
      // Because the type is read from it, the field has to exist in the dataset.
      Dataset.Field sourceField = dataset.getField(s.field);

      FeatureClass.Field outStat = new FeatureClass.Field();
      outStat.name = s.outField;
      outStat.alias = s.outField;
      outStat.type = s.getStatFieldType(sourceField.getType());
      fields.add(outStat);
    }
    return fields;
  }

  /**
   * Moves cal forward in place by one bucket width. A quarter is 3 months, and decade, century and
   * millennium are 10, 100 and 1000 years. Any other value throws.
   */
  public static void addInterval(Calendar cal, esriTimeInterval intervalType) {
    switch (intervalType) {
      case second:
        cal.add(Calendar.SECOND, 1);
        break;
      case minute:
        cal.add(Calendar.MINUTE, 1);
        break;
      case hour:
        cal.add(Calendar.HOUR, 1);
        break;
      case day:
        cal.add(Calendar.DAY_OF_MONTH, 1);
        break;
      case week:
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        break;
      case month:
        cal.add(Calendar.MONTH, 1);
        break;
      case quarter:
        cal.add(Calendar.MONTH, 3);
        break;
      case year:
        cal.add(Calendar.YEAR, 1);
        break;
      case decade:
        cal.add(Calendar.YEAR, 10);
        break;
      case century:
        cal.add(Calendar.YEAR, 100);
        break;
      case millennium:
        cal.add(Calendar.YEAR, 1000);
        break;
      default:
        throw new RuntimeException("intervalType not implemented.");
    }
  }

  /**
   * Truncates the date to the start of its bucket with commons-lang DateUtils.truncate, which
   * returns a new Calendar, so utcCal itself is left unchanged. Decade, century and millennium
   * truncate only to the start of the year, not to a multiple of 10, 100 or 1000 years.
   */
  public static Interval determineInterval(esriTimeInterval intervalType, Calendar utcCal) {
    Interval interval = new Interval();
    interval.step = 1;
    interval.interval = intervalType;

    switch (intervalType) {
      case second:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.SECOND).getTime().getTime();
        break;
      case minute:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.MINUTE).getTime().getTime();
        break;
      case hour:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.HOUR).getTime().getTime();
        break;
      case day:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.DAY_OF_MONTH).getTime().getTime();
        break;
      case week:
        // Truncates to midnight, then sets the day of the week to the calendar's first day of the
        // week. That first day comes from the default locale used by Calendar.getInstance.
        Calendar minWeek = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        minWeek.setTime(DateUtils.truncate(utcCal, Calendar.DAY_OF_MONTH).getTime());
        minWeek.set(Calendar.DAY_OF_WEEK, minWeek.getFirstDayOfWeek());
        interval.startMilliseconds = minWeek.getTime().getTime();
        break;
      case month:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.MONTH).getTime().getTime();
        break;
      case quarter:
        // Example: for a minimum of Aug 14, minMonth is Aug 1 and minQuarter starts at Jan 1. It
        // steps to Apr 1 and then to Jul 1, and stops there because Oct 1 is after Aug 1.
        Calendar minQuarter = DateUtils.truncate(utcCal, Calendar.YEAR);
        Calendar minMonth = DateUtils.truncate(utcCal, Calendar.MONTH);

        // step from the start of the year to the start of the quarter containing the month
        while (addMonths(minQuarter, 3).compareTo(minMonth) <= 0) {
          minQuarter = addMonths(minQuarter, 3);
        }

        interval.startMilliseconds = minQuarter.getTimeInMillis();
        // The quarter result is reported as a three-month step, not as a quarter.
        interval.interval = esriTimeInterval.month;
        interval.step = 3;
        break;
      case year:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.YEAR).getTime().getTime();
        break;
      case decade:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.YEAR).getTime().getTime();
        break;
      case century:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.YEAR).getTime().getTime();
        break;
      case millennium:
        interval.startMilliseconds = DateUtils.truncate(utcCal, Calendar.YEAR).getTime().getTime();
        break;
      default:
        throw new RuntimeException("intervalType not implemented.");
    }

    return interval;
  }

  /**
   * Returns a shifted copy, so the loop can test the next quarter start without moving minQuarter
   * first.
   */
  private static Calendar addMonths(Calendar cal, int amount) {
    Calendar copy = (Calendar) cal.clone();
    copy.add(Calendar.MONTH, amount);
    return copy;
  }

}
