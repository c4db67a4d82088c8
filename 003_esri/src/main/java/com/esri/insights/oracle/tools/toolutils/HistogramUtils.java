/*
 * Builds the Oracle SQL text for an equal-width histogram over one field of a query, entirely by
 * filling ${...} placeholders in StringTemplate strings. A caller creates one HistogramSQLNames
 * from the query specification. It passes that object to getWith for the WITH entries and to
 * getTableSource for the final SELECT, so both use the same generated identifiers. The WITH chain
 * goes from the raw values to count/min/max, the bin count, the bucket numbers, their low/high
 * bounds and finally the per-bucket row counts. The final SELECT left-joins the counts onto every
 * bucket so that empty buckets still appear.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class HistogramUtils {

    /**
     * Unquoted base names; HistogramSQLNames passes each through ENQUOTER before it appears in
     * SQL, and STATISTICS names the frequency column "freq".
     */
    public static final String BASE = "base";
    public static final String BUCKET = "bucket";
    public static final String LOW = "low";
    public static final String HIGH = "high";
    public static final String STATISTICS = "freq";

    private HistogramUtils() {
    }

    /**
     * Returns the final query over the last two WITH entries, so it only runs with the list from
     * getWith in front of it. The LEFT JOIN keeps buckets for which the assignment step produced
     * no row, and COALESCE turns their missing frequency into 0. For example, with 4 buckets and
     * data only in buckets 1 and 4, buckets 2 and 3 come back with freq 0. Rows are ordered by
     * bucket number.
     */
    public static String getTableSource(final HistogramSQLNames sqlNames) {
        return new StringTemplate("SELECT " +
            " ${t1}." + "${bucket}, " +
            " ${t1}." + "${low}, " +
            " ${t1}." + "${high}, " +
            " COALESCE(${t2}." + "${freq}," + " 0) AS ${freq} " +
            "FROM " +
            "   ${allBucketsWithLowHigh} ${t1} " +
            " LEFT JOIN " +
            "   ${bucketAssignment} ${t2} " +
            " ON ${t1}." + "${bucket}" + " = ${t2}." + "${bucket}" + " " +
            "ORDER BY ${t1}." + "${bucket}")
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
     * Copies the existing WITH entries of querySpec and appends the six histogram entries after
     * them. The order matters because each entry reads names defined by entries before it:
     * overview stats reads raw data, and the bucket bounds read the bucket list, the stats and the
     * bin count. Reordering would reference a subquery before it is defined. numberOfBins may be
     * null, in which case the bin count is derived from the row count.
     */
    public static List<String> getWith(final HistogramSQLNames sqlNames, final QuerySpecification querySpec,
                                       final OracleField statField, final Integer numberOfBins) {
        // A new list, so the appends below leave the spec's own list unchanged.
        final List<String> with = new ArrayList<>(querySpec.getWiths());
        with.add(getRawDataCTE(sqlNames, querySpec.getTableSource(), statField));
        with.add(getOverviewStatsCTE(sqlNames, statField));
        with.add(getNumberOfBinsCTE(sqlNames, numberOfBins));
        with.add(getAllBucketsCTE(sqlNames));
        with.add(getAllBucketsLowHighCTE(sqlNames));
        with.add(getBucketAssignmentCTE(sqlNames, statField, querySpec));
        return with;
    }

    /**
     * Projects only the statistic field out of the base query, wrapped as a subquery under the
     * generated base alias; the CTE's single column keeps the field's quoted internal name.
     */
    public static String getRawDataCTE(final HistogramSQLNames params, final String baseQuery, final OracleField statField) {
        return createCTE(
            new StringTemplate(
                "SELECT " +
                    "${fieldForCount}" + " as " + "${fieldForCount}" + " FROM (${baseQuery}) ${base}")
                .put("fieldForCount", ENQUOTER.enquote(statField.getInternalName()))
                .put("baseQuery", baseQuery)
                .put("base", params.getBaseNameQuoted())
                .build(),
            Arrays.asList(ENQUOTER.enquote(statField.getInternalName())),
            params.getRawDataNameQuoted());
    }

    /**
     * One-row summary of the raw values. count(column) skips nulls, so totalCount is the number of
     * non-null values, and min and max likewise ignore nulls; these three feed the bin count and
     * the bucket bounds.
     */
    public static String getOverviewStatsCTE(final HistogramSQLNames params, final OracleField statField) {
        return createCTE(
            new StringTemplate(
                "SELECT " +
                    " count(${t1}" + ".${fieldForCount}) AS ${totalCount}, " +
                    " min(${t1}" + ".${fieldForCount}) AS ${globalMin}, " +
                    " max(${t1}" + ".${fieldForCount}) AS ${globalMax} " +
                    "FROM ${rawData} ${t1}")
                .put("t1", params.getT1Quoted())
                .put("fieldForCount", ENQUOTER.enquote(statField.getInternalName()))
                .put("totalCount", params.getTotalCountQuoted())
                .put("globalMin", params.getGlobalMinQuoted())
                .put("globalMax", params.getGlobalMaxQuoted())
                .put("rawData", params.getRawDataNameQuoted())
                .build(),
            Arrays.asList(params.getTotalCountQuoted(), params.getGlobalMinQuoted(), params.getGlobalMaxQuoted()),
            params.getOverviewStatsNameQuoted());
    }

    /**
     * Wraps the bin count in a one-row CTE over DUAL with a single column v, cast to DECIMAL.
     * Later steps read it through SELECT v FROM the generated name, both as the upper bucket
     * number and as the divisor of the value range.
     */
    public static String getNumberOfBinsCTE(final HistogramSQLNames params, final Integer bins) {
        final String numberBinsSql = getNumberOfBinsSql(params, bins);
        return createCTE(
            new StringTemplate("SELECT CAST(${numberBinsSql} AS DECIMAL) AS ${v} FROM DUAL")
                .put("numberBinsSql", numberBinsSql)
                .put("v", params.getVrefQuoted())
                .build(),
            Arrays.asList(params.getVrefQuoted()),
            params.getNumberBinsNameQuoted());
    }

    /**
     * A given bin count is inserted as its decimal text. With null, a scalar subquery applies
     * Sturges' rule, CEIL(log2(n) + 1) with n = totalCount, computed as LN(n)/LN(2). Example: n =
     * 100 gives 6.64 + 1 = 7.64, so 8 bins; n = 1 gives 1 bin. The CASE sends n = 0 (no non-null
     * values) to 1, since LN(0) is undefined.
     */
    private static String getNumberOfBinsSql(final HistogramSQLNames params, final Integer bins) {
        if (bins == null) {
            final String qt1 = params.getT1Quoted();
            final String totalCount = params.getTotalCountQuoted();
            final String overviewStats = params.getOverviewStatsNameQuoted();
            return new StringTemplate("(" +
                "SELECT " +
                " CASE " +
                "    WHEN ${t1}.${totalCount} < 1 THEN 1 " +
                "   ELSE CEIL(LN(${t1}.${totalCount})/LN(2)+1) " +
                " END " +
                "FROM ${overviewStats} ${t1})")
                .put("t1", qt1)
                .put("totalCount", totalCount)
                .put("overviewStats", overviewStats)
                .build();
        } else {
            return bins.toString();
        }
    }

    /**
     * Recursive CTE producing bucket numbers 1 to v: the anchor row is 1, and each step adds 1
     * while the result stays <= v. Example: v = 3 yields 1, 2, 3. Because the anchor is
     * unconditional, bucket 1 exists even when v is below 1. Oracle requires the column alias list
     * that createCTE supplies for recursive subqueries.
     */
    public static String getAllBucketsCTE(final HistogramSQLNames params) {
        return createCTE(
            new StringTemplate(
                "SELECT 1 AS ${bucket} FROM DUAL UNION ALL " +
                    "SELECT ${bucket}" + " + 1 " +
                    "FROM ${allBuckets} " +
                    "WHERE ${bucket}" + " + 1 <= (SELECT ${v} FROM ${numOfBins})")
                .put("bucket", params.getBucketQuoted())
                .put("allBuckets", params.getAllBucketsNameQuoted())
                .put("numOfBins", params.getNumberBinsNameQuoted())
                .put("v", params.getVrefQuoted())
                .build(),
            Arrays.asList(params.getBucketQuoted()),
            params.getAllBucketsNameQuoted());
    }

    /**
     * Gives each bucket equal-width bounds: width = (globalMax - globalMin) / v, low = globalMin +
     * width * (bucket - 1) and high = globalMin + width * bucket, each cast to DECIMAL(38, 8).
     * Example: min 0, max 10, v 4 gives width 2.5, so bucket 1 spans 0 to 2.5 and bucket 4 spans
     * 7.5 to 10. The CROSS JOIN with the one-row stats attaches globalMin and globalMax to every
     * bucket, and the assignment step filters on them.
     */
    public static String getAllBucketsLowHighCTE(final HistogramSQLNames params) {
        return createCTE(
            new StringTemplate(
                "SELECT " +
                    " ${t1}." + "${bucket}" + ", " +
                    // calculates low bucket bound
                    " ${t2}" + ".${globalMin} + " +
                    "  CAST(((( ${t2}" + ".${globalMax} - ${t2}" + ".${globalMin} ) /     " +
                    " ( SELECT ${v} FROM ${numOfBins} )) * (${t1}" + ".${bucket}" + " - 1)) " +
                    "    AS DECIMAL(38, 8)) AS ${low}, " +
                    // calculates high bucket bound
                    " ${t2}" + ".${globalMin} + " +
                    "  CAST(((( ${t2}" + ".${globalMax} - ${t2}" + ".${globalMin} ) /     " +
                    " (SELECT ${v} FROM ${numOfBins})) * ${t1}" + ".${bucket}" + ") " +
                    "    AS DECIMAL(38, 8)) AS ${high}, " +
                    " ${t2}" + ".${globalMin}, " +
                    " ${t2}" + ".${globalMax} " +
                    "FROM " +
                    " ${allBuckets} ${t1} " +
                    "CROSS JOIN " +
                    "  ${overviewStats} ${t2}")
                .put("t1", params.getT1Quoted())
                .put("t2", params.getT2Quoted())
                .put("globalMin", params.getGlobalMinQuoted())
                .put("globalMax", params.getGlobalMaxQuoted())
                .put("bucket", params.getBucketQuoted())
                .put("low", params.getLowQuoted())
                .put("high", params.getHighQuoted())
                .put("v", params.getVrefQuoted())
                .put("numOfBins", params.getNumberBinsNameQuoted())
                .put("allBuckets", params.getAllBucketsNameQuoted())
                .put("overviewStats", params.getOverviewStatsNameQuoted())
                .build(),
            Arrays.asList(
                params.getBucketQuoted(), params.getLowQuoted(), params.getHighQuoted(),
                params.getGlobalMinQuoted(), params.getGlobalMaxQuoted()),
            params.getAllBucketsLowHighNameQuoted());
    }

    /**
     * Counts rows per bucket as the UNION of three SELECTs whose bucket sets do not overlap.
     * Buckets below v use half-open ranges, low <= value < high. Bucket v uses low <= value <=
     * globalMax, so the maximum itself is counted. When globalMax = globalMin every bound
     * collapses to that one value, and all rows go to bucket 1. The ${v} and ${numOfBins}
     * placeholders in the term strings are filled by the inner templates, so the outer template
     * has nothing to put. Buckets with no matching rows produce no row here, and getTableSource
     * fills them with 0.
     */
    public static String getBucketAssignmentCTE(final HistogramSQLNames params, final OracleField statField,
                                                final QuerySpecification querySpec) {
        return createCTE(
            new StringTemplate(
                // common bins
                getAssignment(params, "<", "<", " (SELECT ${v} FROM ${numOfBins})",
                    statField, querySpec) + " " +
                    // last bin
                    "UNION " +
                    getAssignmentLastBin(params, "<=", "=", "<>", " (SELECT ${v} FROM ${numOfBins})",
                        statField, querySpec) + " " +
                    // the case: globalMax = globalMin
                    "UNION " +
                    getAssignmentLastBin(params, "<=", "=", "=", " 1",
                        statField, querySpec))
                .build(),
            Arrays.asList(params.getBucketQuoted(), params.getFreqQuoted()),
            params.getBucketsAssignmentNameQuoted());
    }

    /**
     * Counting SELECT for the ordinary buckets. It joins each bucket to the rows of the spec's
     * table source whose field value satisfies value >= low and value op1 high. It is restricted
     * to a non-degenerate range (globalMax <> globalMin) and to buckets where bucket op2 term
     * holds. With "<" and "<", bucket v and any value equal to a bucket's high bound are left to
     * other buckets or the last-bin query. Null field values fail the comparisons and are not
     * counted.
     */
    private static String getAssignment(final HistogramSQLNames params, final String op1, final String op2,
                                        final String term, final OracleField statField, final QuerySpecification querySpec) {
        return new StringTemplate(
            "SELECT " +
                " ${t1}." + "${bucket}" + ", " +
                " COUNT(*) AS ${freq} " +
                "FROM " +
                "  ${allBucketsWithLowHigh} ${t1} " +
                "INNER JOIN " +
                "  (${tableSource}) ${t2} " +
                " ON ${t2}" + ".${fieldForCount}" + " >= ${t1}" + ".${low}" + " AND " +
                "    ${t2}" + ".${fieldForCount}" + " " + op1 + " ${t1}" + ".${high}" + " " +
                "WHERE " +
                "  ${t1}" + ".${globalMax} " + "<> ${t1}" + ".${globalMin} AND " +
                "  ${t1}" + ".${bucket} " + op2 + term + " " +
                "GROUP BY " +
                "   ${t1}." + "${bucket}" + ", " +
                "   ${t1}" + ".${globalMax}, " +
                "   ${t1}" + ".${globalMin}")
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
            .put("tableSource", querySpec.getTableSource())
            .put("allBucketsWithLowHigh", params.getAllBucketsLowHighNameQuoted())
            .put("numOfBins", params.getNumberBinsNameQuoted())
            .build();
    }

    /**
     * Same shape as getAssignment, but the upper comparison is against globalMax instead of the
     * bucket's high bound, and op3 chooses between a non-degenerate range ("<>") and a single
     * value ("="). Example: with min 0, max 10 and v 4, the call using "=" and v matches bucket 4
     * and values from 7.5 through 10 inclusive. With min = max = 5, the call with term 1 matches
     * bucket 1 and every value equal to 5.
     */
    private static String getAssignmentLastBin(final HistogramSQLNames params, final String op1,
                                               final String op2, final String op3, final String term, final OracleField statField,
                                               final QuerySpecification querySpec) {
        return new StringTemplate(
            "SELECT " +
                " ${t1}." + "${bucket}" + ", " +
                " COUNT(*) AS ${freq} " +
                "FROM " +
                "  ${allBucketsWithLowHigh} ${t1} " +
                "INNER JOIN " +
                "  (${tableSource}) ${t2} " +
                " ON ${t2}" + ".${fieldForCount}" + " >= ${t1}" + ".${low}" + " AND " +
                "    ${t2}" + ".${fieldForCount}" + " " + op1 + " ${t1}" + ".${globalMax} " +
                "WHERE " +
                "  ${t1}" + ".${globalMax} " + op3 + " ${t1}" + ".${globalMin} AND " +
                "  ${t1}" + ".${bucket} " + op2 + term + " " +
                "GROUP BY " +
                "   ${t1}." + "${bucket}" + ", " +
                "   ${t1}" + ".${globalMax}, " +
                "   ${t1}" + ".${globalMin}")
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
            .put("tableSource", querySpec.getTableSource())
            .put("allBucketsWithLowHigh", params.getAllBucketsLowHighNameQuoted())
            .put("numOfBins", params.getNumberBinsNameQuoted())
            .build();
    }

    /**
     * Formats one WITH entry as name (col1, col2, ...) AS (body); the column list names the CTE's
     * outputs for every later reference to it.
     */
    private static String createCTE(final String mainPart, final List<String> columns, final String name) {
        return new StringTemplate("${name} (${columns}) AS (${mainPart})")
            .put("name", name)
            .put("columns", columns.stream().collect(Collectors.joining(", ")))
            .put("mainPart", mainPart)
            .build();
    }

    /**
     * Holds the quoted identifiers shared by all generated SQL. Column names and aliases are
     * fixed, while the seven subquery and alias names are made unique against the WITH entries of
     * the spec passed to the constructor. That same spec should be the one given to getWith.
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
         * Output column names of the generated subqueries; these are never given suffixes, only
         * the subquery names below are.
         */
        private final String bucketQuoted = ENQUOTER.enquote(BUCKET);
        private final String lowQuoted = ENQUOTER.enquote(LOW);
        private final String highQuoted = ENQUOTER.enquote(HIGH);
        private final String freqQuoted = ENQUOTER.enquote(STATISTICS);
        private final String vrefQuoted = ENQUOTER.enquote("v");
        /**
         * Set in the constructor; each may carry a numeric suffix when the plain name is already
         * defined by an existing entry.
         */
        private final String baseNameQuoted;
        private final String rawDataNameQuoted;
        private final String overviewStatsNameQuoted;
        private final String numberBinsNameQuoted;
        private final String allBucketsNameQuoted;
        private final String allBucketsLowHighNameQuoted;
        private final String bucketsAssignmentNameQuoted;

        /**
         * Each name is checked only against the spec's existing entries, not against the names
         * chosen before it here.
         */
        public HistogramSQLNames(final QuerySpecification querySpec) {
            baseNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(BASE));
            rawDataNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(RAW_DATA));
            overviewStatsNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(OVERVIEW_STATS));
            numberBinsNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(NUM_BINS));
            allBucketsNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(ALL_BUCKETS));
            allBucketsLowHighNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(ALL_BUCKETS_LOW_HIGH));
            bucketsAssignmentNameQuoted = generateUniqueName(querySpec, ENQUOTER.enquote(BUCKETS_ASSIGN));

        }

        /**
         * Tries the name unchanged, then with 1, 2, ... added inside its closing quote, until no
         * entry of getWiths() defines it.
         */
        private static String generateUniqueName(final QuerySpecification querySpec, final String name) {
            String candidate;
            // Starting at -1 makes the first pass (i = 0) test the name unchanged; later passes
            // use 1, 2 and so on until a free name is found.
            int i = -1;
            boolean isAvailable;
            do {
                // The digits go before the last character, the closing quote, so a quoted base
                // name becomes the same name with the number inside the quotes.
                candidate = (++i == 0) ? name
                        : name.substring(0, name.length() - 1) + i + name.substring(name.length() - 1);
                final String defined = candidate;
                // The check is a prefix test on each trimmed entry, which matches entries in the
                // createCTE form, since those begin with their name.
                isAvailable = querySpec.getWiths().stream().noneMatch(w -> w.trim().startsWith(defined));
            } while (!isAvailable);
            return candidate;
        }

        public String getBaseNameQuoted() {
            return baseNameQuoted;
        }

        public String getRawDataNameQuoted() {
            return rawDataNameQuoted;
        }

        public String getOverviewStatsNameQuoted() {
            return overviewStatsNameQuoted;
        }

        public String getNumberBinsNameQuoted() {
            return numberBinsNameQuoted;
        }

        public String getAllBucketsNameQuoted() {
            return allBucketsNameQuoted;
        }

        public String getAllBucketsLowHighNameQuoted() {
            return allBucketsLowHighNameQuoted;
        }

        public String getBucketsAssignmentNameQuoted() {
            return bucketsAssignmentNameQuoted;
        }

        public String getBucketQuoted() {
            return bucketQuoted;
        }

        public String getLowQuoted() {
            return lowQuoted;
        }

        public String getHighQuoted() {
            return highQuoted;
        }

        public String getFreqQuoted() {
            return freqQuoted;
        }

        public String getVrefQuoted() {
            return vrefQuoted;
        }

        /**
         * These aliases and column names are quoted afresh on each call rather than stored; they
         * are never given suffixes because they serve only as aliases and columns, not as WITH
         * entry names.
         */
        public String getT1Quoted() {
            return ENQUOTER.enquote(T1);
        }

        public String getT2Quoted() {
            return ENQUOTER.enquote(T2);
        }

        public String getTotalCountQuoted() {
            return ENQUOTER.enquote(TOTAL_COUNT);
        }

        public String getGlobalMinQuoted() {
            return ENQUOTER.enquote(GLOBAL_MIN);
        }

        public String getGlobalMaxQuoted() {
            return ENQUOTER.enquote(GLOBAL_MAX);
        }
    }
}
