/*
 * Builds SAP HANA SQL for an equal-width histogram of one field of a query. HistogramSQLNames
 * supplies every identifier, with CTE names kept distinct from the query's own WITH entries.
 * getWith appends a chain of CTEs to the query's WITH list: raw values, then count/min/max, bucket
 * numbers, bucket bounds and per-bucket counts, each reading the ones before it. getTableSource is
 * the SELECT over that chain. getWith needs a non-null bin count, which getNumberOfBins returns
 * either as given or computed in HANA from the row count.
 */
package com.esri.insights.saphana.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.ArrayList;
import java.util.List;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

/**
 * Static helpers only; the private constructor below blocks instantiation.
 */
public final class HistogramUtils {

    /**
     * Output column names of the histogram rows; HistogramSQLNames quotes them, and STATISTICS
     * names the per-bucket count column.
     */
    public static final String BUCKET = "bucket";
    public static final String LOW = "low";
    public static final String HIGH = "high";
    public static final String STATISTICS = "freq";

    /**
     * Alias given to the wrapped base query inside the raw-data CTE, made unique by
     * HistogramSQLNames like the CTE names.
     */
    private static final String BASE = "base";

    private HistogramUtils() { }


    /**
     * Left joins every generated bucket to the assignment counts, so buckets with no values still
     * appear; COALESCE turns their missing count into 0. For example, with 3 bins and no value in
     * bucket 2, the rows are buckets 1, 2 and 3 in order, with bucket 2 showing freq 0. Must be
     * used with the WITH list from getWith built from the same sqlNames.
     */
    public static String getTableSource(HistogramSQLNames sqlNames) {
        return new StringTemplate(
            "SELECT " +
            " ${t1}.${bucket}, " +
            " ${t1}.${low}, " +
            " ${t1}.${high}, " +
            " COALESCE(${t2}.${freq}, 0) AS ${freq} " +
            "FROM " +
            "   ${allBucketsWithLowHigh} ${t1} " +
            " LEFT JOIN " +
            "   ${bucketAssignment} ${t2} " +
            " ON ${t1}.${bucket} = ${t2}.${bucket} " +
            "ORDER BY ${t1}.${bucket}")
                               .put("t1", sqlNames.getT1Quoted())
                               .put("t2", sqlNames.getT2Quoted())
                               .put("bucket", sqlNames.getBucketQuoted())
                               .put("low", sqlNames.getLowQuoted())
                               .put("high", sqlNames.getHighQuoted())
                               .put("freq", sqlNames.getFreqQuoted())
                               .put("allBucketsWithLowHigh", sqlNames.getAllBucketsLowHighNameQuoted())
                               .put("bucketAssignment", sqlNames.getBucketsAssignmentNameQuoted())
                               .build();
    }


    /**
     * Returns a new list: the query's own WITH entries followed by the five histogram CTEs.
     * numberOfBins must be non-null, because the bucket CTEs call intValue on it.
     */
    public static List<String> getWith(HistogramSQLNames sqlNames,
                                       HanaQuery querySpec,
                                       HanaField statField,
                                       Integer numberOfBins) {
        // Copying keeps the caller's WITH list unchanged, and the query's own CTEs come first so
        // the raw-data CTE can select from its table source.
        final List<String> with = new ArrayList<>(querySpec.getWiths());
        // Order matters: each CTE below refers by name to CTEs added before it, and HANA resolves
        // WITH entries in the order they are declared.
        with.add(getRawDataCTE(sqlNames, querySpec.getTableSource(), statField));
        with.add(getOverviewStatsCTE(sqlNames, statField));
        with.add(getAllBucketsCTE(sqlNames, numberOfBins));
        with.add(getAllBucketsLowHighCTE(sqlNames, numberOfBins));
        with.add(getBucketAssignmentCTE(sqlNames, statField, numberOfBins));
        return with;
    }

    /**
     * A non-null numberOfBins is returned as is, with no query run. Otherwise a one-row query
     * against the raw-data and overview CTEs computes the count in the database, and the call
     * honours the cancellation service.
     */
    public static Integer getNumberOfBins(HistogramSQLNames sqlNames,
                                          HanaQuery querySpec,
                                          HanaField statField,
                                          HanaSQLRunner sqlRunner,
                                          Integer numberOfBins,
                                          CancellationService cancellationService) {
        if (numberOfBins != null) {
            return numberOfBins;
        }

        // Only the CTEs that the bin-count formula needs are built here; the bucket CTEs cannot
        // exist yet because they need the result.
        final List<String> with = new ArrayList<>(querySpec.getWiths());

        with.add(getRawDataCTE(sqlNames, querySpec.getTableSource(), statField));
        with.add(getOverviewStatsCTE(sqlNames, statField));
        with.add(getNumberOfBinsSql(sqlNames));

        // The CEIL result is cast to INTEGER so getInt reads a whole number from column v.
        final String query = StringTemplate
                .format("SELECT " +
                        "CAST(${v} AS INTEGER) AS ${v} " +
                        "FROM ${numberOfBins}")
                .put("v", sqlNames.getVrefQuoted())
                .put("numberOfBins", sqlNames.getNumberBinsNameQuoted())
                .build();

        return sqlRunner.runQuery(
                new HanaQuery(query, with),
                rs -> {
                    if (rs.next()) {
                        // The label "v" is the unquoted text that getVrefQuoted enquotes, so it
                        // matches the alias in the SELECT.
                        return rs.getInt("v");
                    }
                    // An empty result set means no bin count could be derived, and this is
                    // reported as an exception rather than a default.
                    throw new UnsupportedOperationException("Could not compute Number of Bins");
                },
                cancellationService
        );
    }

    /**
     * Keeps only the histogram field, selected from the base query wrapped as a derived table.
     * Every later CTE reads values from here, not from the base query.
     */
    private static String getRawDataCTE(HistogramSQLNames params, String baseQuery, HanaField statField) {
        return createCTE(
                new StringTemplate(
                        "SELECT " +
                        "${fieldForCount} as ${fieldForCount} " +
                        "FROM (${baseQuery}) ${base}")
                        .put("fieldForCount", ENQUOTER.enquote(statField.getInternalName()))
                        .put("baseQuery", baseQuery)
                        .put("base", params.getBaseNameQuoted())
                        .build(),
                params.getRawDataNameQuoted()
        );
    }

    /**
     * count(field) skips NULLs, so totalCount is the number of non-null values. With no values it
     * is 0, and min and max are NULL.
     */
    private static String getOverviewStatsCTE(HistogramSQLNames params, HanaField statField) {
        return createCTE(
                new StringTemplate(
                        "SELECT " +
                        " count(${t1}.${fieldForCount}) AS ${totalCount}, " +
                        " min(${t1}.${fieldForCount}) AS ${globalMin}, " +
                        " max(${t1}.${fieldForCount}) AS ${globalMax} " +
                        "FROM ${rawData} ${t1}")
                        .put("t1", params.getT1Quoted())
                        .put("fieldForCount", ENQUOTER.enquote(statField.getInternalName()))
                        .put("totalCount", params.getTotalCountQuoted())
                        .put("globalMin", params.getGlobalMinQuoted())
                        .put("globalMax", params.getGlobalMaxQuoted())
                        .put("rawData", params.getRawDataNameQuoted())
                        .build(),
                params.getOverviewStatsNameQuoted()
        );
    }

    /**
     * SERIES_GENERATE_INTEGER with increment 1, from 0 up to n yields period starts 0 through n-1.
     * Adding 1 numbers the buckets 1 through n, which the bounds and assignment CTEs compare
     * against.
     */
    private static String getAllBucketsCTE(HistogramSQLNames params, Integer numberOfBins) {
        return createCTE(
                new StringTemplate("SELECT GENERATED_PERIOD_START + 1 AS ${bucket}" +
                                   "FROM  SERIES_GENERATE_INTEGER(1,0, ${numberOfBins})")
                        .put("bucket", params.getBucketQuoted())
                        .put("numberOfBins", numberOfBins.intValue())
                        .build(),
                params.getAllBucketsNameQuoted()
        );
    }

    /**
     * Uses Sturges' rule, ceil(log2(n) + 1), through natural logs, on a single row from DUMMY. For
     * 100 values, ln(100)/ln(2) is about 6.64, plus 1 is 7.64, giving 8 bins. For 1 value the
     * result is ceil(1) = 1. A count below 1 is forced to 1, which also avoids LN(0).
     */
    private static String getNumberOfBinsSql(HistogramSQLNames params) {
        return createCTE(
                new StringTemplate("SELECT ${numOfBins} AS ${v} " +
                                   "FROM DUMMY")
                        .put("numOfBins",
                                new StringTemplate("(SELECT " +
                                                   " CASE " +
                                                   "    WHEN ${t1}.${totalCount} < 1 THEN 1 " +
                                                   "   ELSE CEIL(LN(${t1}.${totalCount})/LN(2)+1) " +
                                                   " END " +
                                                   "FROM ${overviewStats} ${t1})")
                                        .put("t1", params.getT1Quoted())
                                        .put("totalCount", params.getTotalCountQuoted())
                                        .put("overviewStats", params.getOverviewStatsNameQuoted())
                                        .build())
                        .put("v", params.getVrefQuoted())
                        .build(),
                params.getNumberBinsNameQuoted()
        );
    }


    /**
     * Gives each bucket width (max - min) / numOfBins, with low = min + width*(bucket-1) and high
     * = min + width*bucket, both cast to DECIMAL(38, 8). Bucket 1's low and the last bucket's high
     * are pinned to the exact min and max, so the cast cannot move the extremes. Example: min 0,
     * max 10, 4 bins gives width 2.5; bucket 2 is 2.5 to 5.0, and bucket 4 ends at exactly 10.
     * globalMin and globalMax are carried along for the assignment filters.
     */
    private static String getAllBucketsLowHighCTE(HistogramSQLNames params, Integer numberOfBins) {
        return createCTE(
                new StringTemplate(
                        "SELECT " +
                        " ${t1}.${bucket}, " +
                        " CASE WHEN (${t1}.${bucket}=1) THEN ${t2}.${globalMin} ELSE " +
                        "   ${t2}.${globalMin} + " +
                        "  CAST(((( ${t2}.${globalMax} - ${t2}.${globalMin} ) / " +
                        "     (  ${numOfBins} ))" +
                        " * (${t1}.${bucket} - 1))" +
                        "     AS DECIMAL(38, 8))" +
                        "   END AS ${low}, " +
                        " CASE WHEN (${t1}.${bucket}=${numOfBins}) THEN ${t2}.${globalMax} ELSE " +
                        "   ${t2}.${globalMin} + " +
                        "  CAST(((( ${t2}.${globalMax} - ${t2}.${globalMin} ) / " +
                        "     (  ${numOfBins} ))" +
                        " * ${t1}.${bucket})" +
                        "     AS DECIMAL(38, 8))" +
                        "   END AS ${high}, " +
                        " ${t2}.${globalMin}, " +
                        " ${t2}.${globalMax} " +
                        "FROM  ${allBuckets} ${t1} CROSS JOIN  " +
                        " ${overviewStats} ${t2}")
                        .put("t1", params.getT1Quoted())
                        .put("t2", params.getT2Quoted())
                        .put("globalMin", params.getGlobalMinQuoted())
                        .put("globalMax", params.getGlobalMaxQuoted())
                        .put("bucket", params.getBucketQuoted())
                        .put("low", params.getLowQuoted())
                        .put("high", params.getHighQuoted())
                        .put("v", params.getVrefQuoted())
                        .put("numOfBins", numberOfBins.intValue())
                        .put("allBuckets", params.getAllBucketsNameQuoted())
                        .put("overviewStats", params.getOverviewStatsNameQuoted())
                        .build(),
                params.getAllBucketsLowHighNameQuoted()
        );

    }

    // Regular buckets, the last bucket including the maximum, and a single bucket when all values are equal
    private static String getBucketAssignmentCTE(HistogramSQLNames params, HanaField statField, Integer numberOfBins) {
        // The three branches never produce the same bucket. The first counts buckets below
        // numOfBins and the second counts the last bucket, both only when max differs from min.
        // The third puts all values in bucket 1 only when max equals min. UNION therefore merges
        // nothing. The term strings are spliced into each branch's template text before
        // substitution, so their ${numOfBins} is filled by that branch's own put.
        return createCTE(
                new StringTemplate(
                        getAssignment(params, "<", "<", " (${numOfBins})", statField, numberOfBins) + " " +
                        "UNION " +
                        getAssignmentLastBin(
                                params,
                                "<=",
                                "=",
                                "<>",
                                " (${numOfBins})",
                                statField,
                                numberOfBins)
                        + " UNION " +
                        getAssignmentLastBin(
                                params,
                                "<=",
                                "=",
                                "=",
                                " 1",
                                statField,
                                numberOfBins)
                ).build(),
                params.getBucketsAssignmentNameQuoted());
    }

    /**
     * Counts values per bucket with an inner join on low <= value op1 high, restricted by bucket
     * op2 term and by a non-zero range. With "<" as op1 the interval is half-open, so a value
     * equal to a boundary counts only in the higher bucket. NULL values fail the comparisons and
     * are not counted. Buckets with no match produce no row; getTableSource fills them with 0.
     */
    private static String getAssignment(
            HistogramSQLNames params,
            String op1,
            String op2,
            String term,
            HanaField statField,
            Integer numberOfBins) {
        return
                new StringTemplate(
                        "SELECT " +
                        " ${t1}.${bucket}, " +
                        " COUNT(*) AS ${freq} " +
                        "FROM " +
                        " ${allBucketsWithLowHigh} ${t1} INNER JOIN " +
                        " ${rawData} ${t2} " +
                        " ON ${t2}.${fieldForCount} >= ${t1}.${low} AND " +
                        "    ${t2}.${fieldForCount} " + op1 + " ${t1}.${high} " +
                        "WHERE " +
                        "  ${t1}.${globalMax} <> ${t1}.${globalMin} AND " +
                        "  ${t1}.${bucket} " + op2 + term + " " +
                        "GROUP BY " +
                        "   ${t1}.${bucket}, " +
                        "   ${t1}.${globalMax}, " +
                        "   ${t1}.${globalMin}"
                )
                        .put("t1", params.getT1Quoted())
                        .put("t2", params.getT2Quoted())
                        .put("globalMin", params.getGlobalMinQuoted())
                        .put("globalMax", params.getGlobalMaxQuoted())
                        .put("bucket", params.getBucketQuoted())
                        .put("low", params.getLowQuoted())
                        .put("high", params.getHighQuoted())
                        .put("freq", params.getFreqQuoted())
                        .put("v", params.getVrefQuoted())
                        .put("fieldForCount", ENQUOTER.enquote(statField.getInternalName()))
                        .put("rawData", params.getRawDataNameQuoted())
                        .put("allBucketsWithLowHigh", params.getAllBucketsLowHighNameQuoted())
                        .put("numOfBins", numberOfBins.intValue())
                        .build();
    }

    /**
     * Same as getAssignment, except the upper bound is globalMax instead of the bucket's high, and
     * op3 picks whether the range must be non-zero or zero. With "<=" the maximum value itself is
     * counted. With max equal to min and bucket 1, whose low is min, every non-null value matches.
     */
    private static String getAssignmentLastBin(
            HistogramSQLNames params,
            String op1,
            String op2,
            String op3,
            String term,
            HanaField statField,
            Integer numberOfBins) {
        return
                new StringTemplate(
                        "SELECT " +
                        " ${t1}.${bucket}, " +
                        " COUNT(*) AS ${freq} " +
                        "FROM " +
                        " ${allBucketsWithLowHigh} ${t1} INNER JOIN " +
                        " ${rawData} ${t2} " +
                        " ON ${t2}.${fieldForCount} >= ${t1}.${low} AND " +
                        "    ${t2}.${fieldForCount} " + op1 + " ${t1}.${globalMax} " +
                        "WHERE " +
                        "  ${t1}.${globalMax} " + op3 + "${t1}.${globalMin} AND " +
                        "  ${t1}.${bucket} " + op2 + term + " " +
                        "GROUP BY " +
                        "   ${t1}.${bucket}, " +
                        "   ${t1}.${globalMax}, " +
                        "   ${t1}.${globalMin}"
                )
                        .put("t1", params.getT1Quoted())
                        .put("t2", params.getT2Quoted())
                        .put("globalMin", params.getGlobalMinQuoted())
                        .put("globalMax", params.getGlobalMaxQuoted())
                        .put("bucket", params.getBucketQuoted())
                        .put("low", params.getLowQuoted())
                        .put("high", params.getHighQuoted())
                        .put("freq", params.getFreqQuoted())
                        .put("v", params.getVrefQuoted())
                        .put("fieldForCount", ENQUOTER.enquote(statField.getInternalName()))
                        .put("rawData", params.getRawDataNameQuoted())
                        .put("allBucketsWithLowHigh", params.getAllBucketsLowHighNameQuoted())
                        .put("numOfBins", numberOfBins.intValue())
                        .build();
    }


    /**
     * Produces the "name AS (body)" form of one WITH entry; the name must already be quoted.
     */
    private static String createCTE(String mainPart, String name) {
        return new StringTemplate("${name} AS (${mainPart})")
                .put("name", name)
                .put("mainPart", mainPart)
                .build();
    }

    /**
     * Quoted identifiers shared by all the SQL pieces above. The CTE and base names are fixed per
     * instance at construction, so one instance must be used for getWith, getTableSource and
     * getNumberOfBins together.
     */
    public static class HistogramSQLNames {
        private static final String T1 = "t1";
        private static final String T2 = "t2";
        private static final String TOTAL_COUNT = "totalCount";
        private static final String GLOBAL_MIN = "globalMin";
        private static final String GLOBAL_MAX = "globalMax";
        private static final String RAW_DATA = "rawData";
        private static final String OVERVIEW_STATS = "overviewStats";
        private static final String NUM_BINS = "numOfBins";
        private static final String ALL_BUCKETS = "allBuckets";
        private static final String ALL_BUCKETS_LOW_HIGH = "allBucketsWithLowHigh";
        private static final String BUCKETS_ASSIGN = "bucketAssignment";

        /**
         * These names are checked against the query's WITH entries at construction; the column and
         * alias names below are used as they are.
         */
        private final String baseNameQuoted;
        private final String rawDataNameQuoted;
        private final String overviewStatsNameQuoted;
        private final String numberBinsNameQuoted;
        private final String allBucketsNameQuoted;
        private final String allBucketsLowHighNameQuoted;
        private final String bucketsAssignmentNameQuoted;

        /**
         * Column aliases are quoted once per instance; the tN and stats getters below quote again
         * on each call.
         */
        private final String bucketQuoted = ENQUOTER.enquote(HistogramUtils.BUCKET);
        private final String lowQuoted = ENQUOTER.enquote(HistogramUtils.LOW);
        private final String highQuoted = ENQUOTER.enquote(HistogramUtils.HIGH);
        private final String freqQuoted = ENQUOTER.enquote(HistogramUtils.STATISTICS);
        private final String vrefQuoted = ENQUOTER.enquote("v");

        /**
         * Each name is checked only against the query's own WITH entries, not against the others
         * built here; their base words all differ.
         */
        public HistogramSQLNames(HanaQuery querySpec) {
            baseNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(BASE));
            rawDataNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(RAW_DATA));
            overviewStatsNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(OVERVIEW_STATS));
            numberBinsNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(NUM_BINS));
            allBucketsNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(ALL_BUCKETS));
            allBucketsLowHighNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(ALL_BUCKETS_LOW_HIGH));
            bucketsAssignmentNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(BUCKETS_ASSIGN));
        }

        // Adds an increasing suffix inside the closing quote until no WITH entry of the query
        // defines that name
        private static String generateUniqueName(HanaQuery querySpec, String name) {
            // Starting at -1 makes the first try, with i = 0, the bare name. Later tries add 1, 2
            // and so on before the closing quote.
            int i = -1;
            while (true) {
                // The suffix goes before the last character, the closing quote added by ENQUOTER.
                // If the query already defines "rawData", the next try is "rawData1".
                final String candidate = (++i == 0) ? name
                        : name.substring(0, name.length() - 1) + i + name.substring(name.length() - 1);
                // A WITH entry counts as using the name when its trimmed text starts with the
                // quoted candidate. Because the closing quote is part of the candidate, "rawData1"
                // does not block "rawData".
                final boolean isAvailable =
                        querySpec.getWiths().stream().noneMatch(w -> w.trim().startsWith(candidate));
                if (isAvailable) {
                    return candidate;
                }
            }
        }

        String getBaseNameQuoted() { return baseNameQuoted; }

        String getRawDataNameQuoted() { return rawDataNameQuoted; }

        String getOverviewStatsNameQuoted() { return overviewStatsNameQuoted; }

        String getNumberBinsNameQuoted() { return numberBinsNameQuoted; }

        String getAllBucketsNameQuoted() { return allBucketsNameQuoted; }

        String getAllBucketsLowHighNameQuoted() { return allBucketsLowHighNameQuoted; }

        String getBucketsAssignmentNameQuoted() { return bucketsAssignmentNameQuoted; }

        String getBucketQuoted() { return bucketQuoted; }

        String getLowQuoted() { return lowQuoted; }

        String getHighQuoted() { return highQuoted; }

        String getFreqQuoted() { return freqQuoted; }

        String getVrefQuoted() { return vrefQuoted; }

        /**
         * Table aliases inside a single SELECT; only CTE names need uniqueness, so these are
         * fixed.
         */
        String getT1Quoted() { return ENQUOTER.enquote(T1); }

        String getT2Quoted() { return ENQUOTER.enquote(T2); }

        String getTotalCountQuoted() { return ENQUOTER.enquote(TOTAL_COUNT); }

        String getGlobalMinQuoted() { return ENQUOTER.enquote(GLOBAL_MIN); }

        String getGlobalMaxQuoted() { return ENQUOTER.enquote(GLOBAL_MAX); }
    }
}
