/*
 * Builds the T‑SQL text for a histogram over one numeric field. getWith returns the query's
 * existing WITH entries plus six CTEs, each reading only earlier ones: raw values, then
 * count/min/max, then the bin count, the bucket numbers, each bucket's low and high bounds, and
 * the per‑bucket counts. getTableSource gives the final SELECT over the last two CTEs. A single
 * HistogramSQLNames instance must be passed to both, since it holds the quoted CTE names, columns
 * and aliases the two parts share.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.ArrayList;
import java.util.List;

/**
 * Utils for generating a histogram SQL query
 */
public final class HistogramUtils {

    private HistogramUtils() {
    }

    /**
     * These unquoted names are quoted by HistogramSQLNames. BUCKET, LOW, HIGH and STATISTICS
     * become the columns of the getTableSource result, and BASE becomes the alias of the wrapped
     * source query.
     */
    public static final String BASE = "base";
    public static final String BUCKET = "bucket";
    public static final String LOW = "low";
    public static final String HIGH = "high";
    public static final String STATISTICS = "freq";

    /**
     * The LEFT JOIN starts from every bucket, so a bucket that holds no values gets no row in the
     * assignment CTE and is reported with freq 0 through COALESCE. SQL Server accepts ORDER BY
     * inside a derived table or CTE only together with TOP or OFFSET. OFFSET 0 ROWS meets that
     * rule without dropping rows, so the text stays valid if it is embedded.
     */
    public static String getTableSource(HistogramSQLNames sqlNames) {
        return new StringTemplate(
                "SELECT "
                        + " ${t1}.${bucket}, "
                        + " ${t1}.${low}, "
                        + " ${t1}.${high}, "
                        + " COALESCE(${t2}.${freq}, 0) AS ${freq} "
                        + "FROM "
                        + "   ${allBucketsWithLowHigh} ${t1} "
                        + " LEFT JOIN "
                        + "   ${bucketAssignment} ${t2} "
                        + " ON ${t1}.${bucket} = ${t2}.${bucket} "
                        + "ORDER BY ${t1}.${bucket} "
                        + "OFFSET 0 ROWS ")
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
     * Pass null for numberOfBins to derive the count from the data. The returned entries rely on
     * names from sqlNames, so getTableSource must be built with the same sqlNames.
     */
    public static List<String> getWith(
            HistogramSQLNames sqlNames,
            QuerySpecification querySpec,
            SqlServerField statField,
            Integer numberOfBins) {

        // The list is copied, so querySpec is not changed. The caller's entries come first because
        // the raw‑data CTE selects from querySpec's table source, which may reference them.
        List<String> with = new ArrayList<>(querySpec.getWiths());

        // The order is required: a CTE in one WITH clause can only reference CTEs defined before
        // it. Each entry here reads from the entries above it.
        with.add(getRawDataCTE(sqlNames, querySpec.getTableSource(), statField));
        with.add(getOverviewStatsCTE(sqlNames, statField));
        with.add(getNumberOfBinsCTE(sqlNames, numberOfBins));
        with.add(getAllBucketsCTE(sqlNames));
        with.add(getAllBucketsLowHighCTE(sqlNames));
        with.add(getBucketAssignmentCTE(sqlNames, statField));

        return with;
    }

    /**
     * Gets the base records, by applying the base conditions to the source table or the nested source
     * select statement.
     */
    public static String getRawDataCTE(HistogramSQLNames params, String baseQuery, SqlServerField statField) {

        // Only the statistic column is projected, under its own quoted internal name. This lets
        // every later CTE refer to it as t2.<field> without knowing the source query's other
        // columns.
        return createCTE(
                new StringTemplate(
                        "SELECT ${fieldForCount} as ${fieldForCount} "
                                + "FROM (${baseQuery}) "
                                + "${base}")
                        .put("fieldForCount", IdentifierEnquoterMSSQL.ENQUOTER.enquote(statField.getInternalName()))
                        .put("baseQuery", baseQuery)
                        .put("base", params.getBaseNameQuoted())
                        .build(),
                params.getRawDataNameQuoted());
    }

    /**
     * Gets the overview stats (total count of values, min and max)
     */
    public static String getOverviewStatsCTE(HistogramSQLNames params, SqlServerField statField) {
        // COUNT, MIN and MAX skip NULLs, so totalCount is the number of non‑null values. When
        // there are none, totalCount is 0 and globalMin and globalMax are NULL. The CTE always
        // yields exactly one row, and later CTEs depend on that single row.
        return createCTE(
                new StringTemplate(
                        "SELECT "
                                + " count(${t1}.${fieldForCount}) AS ${totalCount}, "
                                + " min(${t1}.${fieldForCount}) AS ${globalMin}, "
                                + " max(${t1}.${fieldForCount}) AS ${globalMax} "
                                + "FROM ${rawData} ${t1}")
                        .put("t1", params.getT1Quoted())
                        .put("fieldForCount", IdentifierEnquoterMSSQL.ENQUOTER.enquote(statField.getInternalName()))
                        .put("totalCount", params.getTotalCountQuoted())
                        .put("globalMin", params.getGlobalMinQuoted())
                        .put("globalMax", params.getGlobalMaxQuoted())
                        .put("rawData", params.getRawDataNameQuoted())
                        .build(),
                params.getOverviewStatsNameQuoted());
    }

    /**
     * The CAST to DECIMAL makes the later (globalMax − globalMin) / v a decimal division even when
     * the field is an integer type. For min 0, max 10 and v 4, the width is 2.5 rather than the
     * truncated integer 2.
     */
    public static String getNumberOfBinsCTE(HistogramSQLNames params, Integer bins) {
        String numberBinsSql = getNumberOfBinsSql(params, bins);
        return createCTE(
                new StringTemplate(
                        "SELECT CAST(${numberBinsSql} AS DECIMAL) as ${v}")
                        .put("numberBinsSql", numberBinsSql)
                        .put("v", params.getVrefQuoted())
                        .build(),
                params.getNumberBinsNameQuoted());
    }

    /**
     * Returns either a scalar subquery or the literal count, and the result is inlined into the
     * number‑of‑bins CTE.
     */
    private static String getNumberOfBinsSql(HistogramSQLNames params, Integer bins) {
        if (bins == null) {
            // no bin count given: derive it from the total count of values
            String qt1 = params.getT1Quoted();
            String totalCount = params.getTotalCountQuoted();
            String overviewStats = params.getOverviewStatsNameQuoted();
            // This is Sturges' rule, ceiling(log2(n) + 1), computed with LOG10 because T‑SQL LOG10
            // has no base‑2 form. For n = 100 it gives 6.64 + 1 = 7.64, so 8 bins. For n = 1 it
            // gives 1. The n < 1 branch returns 1 and keeps LOG10 from being called with 0.
            return new StringTemplate(
                    "(SELECT "
                            + " CASE "
                            + "    WHEN ${t1}.${totalCount} < 1 THEN 1 "
                            + "   ELSE CEILING( LOG10( ${t1}.${totalCount} ) / LOG10(2) +1) "
                            + " END "
                            + "FROM ${overviewStats} ${t1})")
                    .put("t1", qt1)
                    .put("totalCount", totalCount)
                    .put("overviewStats", overviewStats)
                    .build();
        } else {
            // An explicit count is inserted into the SQL verbatim as a number literal.
            return bins.toString();
        }
    }

    /**
     * This recursive CTE lists the bucket numbers 1 to v; v = 8 yields 1 through 8. The anchor row
     * is unconditional, so bucket 1 exists even when v is below 1. The recursion runs v − 1
     * levels, and SQL Server's default limit of 100 levels allows up to 101 buckets.
     */
    public static String getAllBucketsCTE(HistogramSQLNames params) {
        return createCTE(
                new StringTemplate(
                        "SELECT 1 AS ${bucket} "
                                + "UNION ALL "
                                + "SELECT ${bucket} + 1 "
                                + "FROM ${allBuckets} "
                                + "WHERE ${bucket} + 1 <= (SELECT ${v} FROM ${numOfBins})")
                        .put("bucket", params.getBucketQuoted())
                        .put("allBuckets", params.getAllBucketsNameQuoted())
                        .put("numOfBins", params.getNumberBinsNameQuoted())
                        .put("v", params.getVrefQuoted())
                        .build(),
                params.getAllBucketsNameQuoted());
    }

    /**
     * The bounds are low = min + width·(bucket − 1) and high = min + width·bucket, where width =
     * (max − min) / v. For min 0, max 10 and v 4, bucket 1 is 0–2.5 and bucket 4 is 7.5–10. The
     * CROSS JOIN with the single overview row copies globalMin and globalMax onto every bucket for
     * the assignment joins. Rounding to DECIMAL(38, 8) can leave the last high slightly different
     * from globalMax.
     */
    public static String getAllBucketsLowHighCTE(HistogramSQLNames params) {
        return createCTE(
                new StringTemplate(
                        "SELECT "
                                + " ${t1}.${bucket}, "
                                + " ${t2}.${globalMin} + "
                                + "  CAST(((( ${t2}.${globalMax} - ${t2}.${globalMin} ) / "
                                + "     ( SELECT ${v} FROM ${numOfBins} )) * (${t1}.${bucket} - 1)) "
                                + "    AS DECIMAL(38, 8)) AS ${low}, "
                                + " ${t2}.${globalMin} + "
                                + "  CAST(((( ${t2}.${globalMax} - ${t2}.${globalMin} ) / "
                                + "     (SELECT ${v} FROM ${numOfBins})) * ${t1}.${bucket}) "
                                + "    AS DECIMAL(38, 8)) AS ${high}, "
                                + " ${t2}.${globalMin}, "
                                + " ${t2}.${globalMax} "
                                + "FROM "
                                + " ${allBuckets} ${t1} "
                                + "CROSS JOIN "
                                + "  ${overviewStats} ${t2}")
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
                params.getAllBucketsLowHighNameQuoted());
    }

    /**
     * Assigns each record to the respective bucket and counts the total number of records in each bucket.
     */
    public static String getBucketAssignmentCTE(HistogramSQLNames params, SqlServerField statField) {
        // The parts do not overlap. The first counts buckets below v over [low, high). The second
        // counts bucket v over [low, globalMax], so the maximum value itself is counted. The third
        // applies only when max equals min, and the first two apply only when they differ. No
        // bucket number comes from two parts, so UNION never merges real counts.
        return createCTE(
                new StringTemplate(
                        getAssignment(params, "<", "<", " (SELECT ${v} FROM ${numOfBins})", statField)
                                + " UNION "
                                + getAssignmentLastBin(params, "<=", "=", "<>", " (SELECT ${v} FROM ${numOfBins})",
                                        statField)
                                // all values equal: everything goes into the first bucket
                                + " UNION "
                                + getAssignmentLastBin(params, "<=", "=", "=", " 1", statField))
                        .build(),
                params.getBucketsAssignmentNameQuoted());
    }

    /**
     * op1 is the comparison against the bucket's high bound, op2 the comparison on the bucket
     * number, and term its right‑hand side. term may contain the ${v} and ${numOfBins}
     * placeholders, which this template fills. Because of the INNER JOIN and GROUP BY, empty
     * buckets produce no row. Grouping also by globalMax and globalMin does not split groups,
     * since both are the same on every row.
     */
    private static String getAssignment(
            HistogramSQLNames params,
            String op1,
            String op2,
            String term,
            SqlServerField statField) {
        return new StringTemplate(
                "SELECT "
                        + " ${t1}.${bucket}, "
                        + " COUNT(*) AS ${freq} "
                        + "FROM "
                        + " ${allBucketsWithLowHigh} ${t1} "
                        + "INNER JOIN "
                        + " ${rawData} ${t2} "
                        + " ON ${t2}.${fieldForCount} >= ${t1}.${low} AND "
                        + "    ${t2}.${fieldForCount} " + op1 + " ${t1}.${high} "
                        + "WHERE "
                        + "  ${t1}.${globalMax} <> ${t1}.${globalMin} "
                        + "AND   ${t1}.${bucket} " + op2 + term + " "
                        + "GROUP BY "
                        + "   ${t1}.${bucket}, "
                        + "   ${t1}.${globalMax}, "
                        + "   ${t1}.${globalMin}")
                .put("t1", params.getT1Quoted())
                .put("t2", params.getT2Quoted())
                .put("globalMin", params.getGlobalMinQuoted())
                .put("globalMax", params.getGlobalMaxQuoted())
                .put("bucket", params.getBucketQuoted())
                .put("low", params.getLowQuoted())
                .put("high", params.getHighQuoted())
                .put("freq", params.getFreqQuoted())
                .put("v", params.getVrefQuoted())
                .put("fieldForCount", IdentifierEnquoterMSSQL.ENQUOTER.enquote(statField.getInternalName()))
                .put("rawData", params.getRawDataNameQuoted())
                .put("allBucketsWithLowHigh", params.getAllBucketsLowHighNameQuoted())
                .put("numOfBins", params.getNumberBinsNameQuoted())
                .build();
    }

    /**
     * Counts the records of a bucket whose upper bound is the global maximum, inclusive. Used for the last
     * bucket and for the case where the global maximum equals the global minimum.
     */
    private static String getAssignmentLastBin(
            HistogramSQLNames params,
            String op1,
            String op2,
            String op3,
            String term,
            SqlServerField statField) {
        // The upper bound is compared with globalMax instead of the rounded high, so the largest
        // value is counted even when high was rounded below it. op3 chooses between the case where
        // max and min differ ("<>") and the case where all values are equal ("=").
        return new StringTemplate(
                "SELECT "
                        + " ${t1}.${bucket}, "
                        + " COUNT(*) AS ${freq} "
                        + "FROM "
                        + " ${allBucketsWithLowHigh} ${t1} "
                        + "INNER JOIN "
                        + " ${rawData} ${t2} "
                        + " ON ${t2}.${fieldForCount} >= ${t1}.${low} AND "
                        + "    ${t2}.${fieldForCount} " + op1 + " ${t1}.${globalMax} "
                        + "WHERE "
                        + "  ${t1}.${globalMax} " + op3 + " ${t1}.${globalMin} "
                        + "AND   ${t1}.${bucket} " + op2 + term + " "
                        + "GROUP BY "
                        + "   ${t1}.${bucket}, "
                        + "   ${t1}.${globalMax}, "
                        + "   ${t1}.${globalMin}")
                .put("t1", params.getT1Quoted())
                .put("t2", params.getT2Quoted())
                .put("globalMin", params.getGlobalMinQuoted())
                .put("globalMax", params.getGlobalMaxQuoted())
                .put("bucket", params.getBucketQuoted())
                .put("low", params.getLowQuoted())
                .put("high", params.getHighQuoted())
                .put("freq", params.getFreqQuoted())
                .put("v", params.getVrefQuoted())
                .put("fieldForCount", IdentifierEnquoterMSSQL.ENQUOTER.enquote(statField.getInternalName()))
                .put("rawData", params.getRawDataNameQuoted())
                .put("allBucketsWithLowHigh", params.getAllBucketsLowHighNameQuoted())
                .put("numOfBins", params.getNumberBinsNameQuoted())
                .build();
    }

    /**
     * Produces one entry in the form "name AS (query)", the same form as the entries already in
     * querySpec's WITH list. The WITH keyword and the commas between entries are not added here.
     */
    private static String createCTE(String mainPart, String name) {
        return new StringTemplate("${name} AS (${mainPart})")
                .put("name", name)
                .put("mainPart", mainPart)
                .build();
    }

    /**
     * The CTE names are made unique against the query's existing WITH entries. Column names and
     * the t1/t2 aliases are fixed: they are scoped to each SELECT and cannot collide with outer
     * CTE names.
     */
    public static class HistogramSQLNames {
        private static final String T1             = "t1";
        private static final String T2             = "t2";
        private static final String TOTAL_COUNT    = "totalCount";
        private static final String GLOBAL_MIN     = "globalMin";
        private static final String GLOBAL_MAX     = "globalMax";
        private static final String RAW_DATA       = "rawData";
        private static final String OVERVIEW_STATS = "overviewStats";
        private static final String NUM_BINS       = "numOfBins";
        private static final String ALL_BUCKETS   = "allBuckets";
        private static final String ALL_BUCKETS_LOW_HIGH   = "allBucketsWithLowHigh";
        private static final String BUCKETS_ASSIGN = "bucketAssignment";

        /**
         * These are column identifiers inside the new CTEs, so they are quoted once and never
         * checked against querySpec.
         */
        private final String bucketQuoted       = IdentifierEnquoterMSSQL.ENQUOTER.enquote(BUCKET);
        private final String lowQuoted          = IdentifierEnquoterMSSQL.ENQUOTER.enquote(LOW);
        private final String highQuoted         = IdentifierEnquoterMSSQL.ENQUOTER.enquote(HIGH);
        private final String freqQuoted         = IdentifierEnquoterMSSQL.ENQUOTER.enquote(STATISTICS);
        /**
         * v is the only column of the number‑of‑bins CTE, which holds a single row.
         */
        private final String vrefQuoted         = IdentifierEnquoterMSSQL.ENQUOTER.enquote("v");

        private final String baseNameQuoted;
        private final String rawDataNameQuoted;
        private final String overviewStatsNameQuoted;
        private final String numberBinsNameQuoted;
        private final String allBucketsNameQuoted;
        private final String allBucketsLowHighNameQuoted;
        private final String bucketsAssignmentNameQuoted;

        /**
         * Each name is checked only against querySpec's entries, not against the other names made
         * here; the base names already differ from one another.
         */
        public HistogramSQLNames(QuerySpecification querySpec) {
            this.baseNameQuoted = generateUniqueName(querySpec, IdentifierEnquoterMSSQL.ENQUOTER.enquote(BASE));
            this.rawDataNameQuoted = generateUniqueName(querySpec, IdentifierEnquoterMSSQL.ENQUOTER.enquote(RAW_DATA));
            this.overviewStatsNameQuoted = generateUniqueName(querySpec,
                    IdentifierEnquoterMSSQL.ENQUOTER.enquote(OVERVIEW_STATS));
            this.numberBinsNameQuoted = generateUniqueName(querySpec, IdentifierEnquoterMSSQL.ENQUOTER.enquote(NUM_BINS));
            this.allBucketsNameQuoted = generateUniqueName(querySpec,
                    IdentifierEnquoterMSSQL.ENQUOTER.enquote(ALL_BUCKETS));
            this.allBucketsLowHighNameQuoted = generateUniqueName(querySpec,
                    IdentifierEnquoterMSSQL.ENQUOTER.enquote(ALL_BUCKETS_LOW_HIGH));
            this.bucketsAssignmentNameQuoted = generateUniqueName(querySpec,
                    IdentifierEnquoterMSSQL.ENQUOTER.enquote(BUCKETS_ASSIGN));
        }

        /**
         * The first candidate is the name itself, then the name with 1, 2 and so on added inside its
         * closing quote, until no WITH entry of querySpec defines it.
         */
        private static String generateUniqueName(QuerySpecification querySpec, String name) {
            // Because i is pre‑incremented from −1, the first candidate is the name itself (i =
            // 0). Later candidates insert the number before the last character, the closing quote.
            // The prefix test works because an entry begins with its defined name, and the closing
            // quote stops rawData from matching an entry for rawData1. For example, if entries
            // start with quoted rawData and rawData1, candidates 0 and 1 are taken and rawData2 is
            // returned.
            int i = -1;
            String candidate;
            boolean isAvailable;
            do {
                candidate = ++i == 0 ? name
                        : name.substring(0, name.length() - 1) + i + name.substring(name.length() - 1);
                final String defined = candidate;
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
         * These identifiers are quoted on each call rather than cached. They are never checked for
         * uniqueness because they are only aliases or columns inside the generated CTEs.
         */
        public String getT1Quoted() {
            return IdentifierEnquoterMSSQL.ENQUOTER.enquote(T1);
        }

        public String getT2Quoted() {
            return IdentifierEnquoterMSSQL.ENQUOTER.enquote(T2);
        }

        public String getTotalCountQuoted() {
            return IdentifierEnquoterMSSQL.ENQUOTER.enquote(TOTAL_COUNT);
        }

        public String getGlobalMinQuoted() {
            return IdentifierEnquoterMSSQL.ENQUOTER.enquote(GLOBAL_MIN);
        }

        public String getGlobalMaxQuoted() {
            return IdentifierEnquoterMSSQL.ENQUOTER.enquote(GLOBAL_MAX);
        }
    }
}
