/*
 * Defines the histogram tool's output: the attribute keys written into each bucket feature and the
 * matching field list with its types. It also holds the bin-count rule and a holder for the count,
 * minimum and maximum read before binning.
 */
package com.esri.insights.tools.histogram;

import com.esri.insights.FeatureClass;
import com.esri.insights.enums.esriFieldType;

import java.util.ArrayList;
import java.util.List;

public class HistogramUtils {
    /**
     * These keys must stay equal to the literal names in getFields, because rows are written using
     * the constants while the schema is built from the literals.
     */
    public static final String OUT_OID = "f__oid__";
    public static final String OUT_BUCKET = "bucket";
    public static final String OUT_LOW = "low";
    public static final String OUT_HIGH = "high";
    public static final String OUT_STATISTIC = "freq";

    private HistogramUtils() {
        // Throwing here blocks instantiation even when the constructor is reached through
        // reflection.
        throw new IllegalAccessError("Utility class");
    }

    public static List<FeatureClass.Field> getFields() {
        List<FeatureClass.Field> fields = new ArrayList<>();

        FeatureClass.Field oid = new FeatureClass.Field();
        oid.name = "f__oid__";
        oid.alias = "f__oid__";
        oid.type = esriFieldType.esriFieldTypeOID;
        fields.add(oid);

        FeatureClass.Field bucket = new FeatureClass.Field();
        bucket.name = "bucket";
        bucket.alias = "bucket";
        bucket.type = esriFieldType.esriFieldTypeInteger;
        fields.add(bucket);

        FeatureClass.Field low = new FeatureClass.Field();
        low.name = "low";
        low.alias = "low";
        low.type = esriFieldType.esriFieldTypeDouble;
        fields.add(low);

        FeatureClass.Field high = new FeatureClass.Field();
        high.name = "high";
        high.alias = "high";
        high.type = esriFieldType.esriFieldTypeDouble;
        fields.add(high);

        FeatureClass.Field outStat = new FeatureClass.Field();
        outStat.name = "freq";
        outStat.alias = "freq";
        outStat.type = esriFieldType.esriFieldTypeInteger;
        fields.add(outStat);

        return fields;
    }

    // without an explicit bin count, Sturges' rule is used
    public static int getNumberOfBins(Integer bins, Integer totalCount) {
        // An explicit bins value is used as given. Otherwise, with 100 records log2(100) is about
        // 6.64, and adding 1 gives 7.64, floored to 7 bins; a single record gives 1 bin.
        return bins != null ? bins : (int) Math.floor(Math.log(totalCount) / Math.log(2) + 1);
    }

    /**
     * Holds the count, minimum and maximum from the first statistics query. The constructor takes
     * primitives, so none of the three can be null.
     */
    static class Stats {
        Integer totalCount;
        Double minVal;
        Double maxVal;

        Stats(int totalCount, double min, double max) {
            this.totalCount = totalCount;
            this.minVal = min;
            this.maxVal = max;
        }
    }
}
