/*
 * Builds the SQL Server query text for a box plot: quartiles, whisker fences, outlier counts and
 * the most extreme values inside the fences, for each category. Each get…Cte method returns one
 * "name AS (query)" fragment, and later fragments read earlier ones by name, so they must be
 * placed in this order under a single WITH, which the code here never writes: raw data, base
 * stats, pivoted stats, box plot base, then low/high counts and max/min values. getTableSource is
 * the final SELECT that joins those last fragments onto the box plot base.
 * BoxPlotSqlTemplateParams holds the inputs and the pre-quoted identifiers that every builder
 * shares, and its uuid suffix keeps the fragment names of one query apart from another's.
 * getStaticFields describes the output columns for the calling tool.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import static com.esri.insights.api.FieldType.DOUBLE;
import static com.esri.insights.api.FieldType.INT;
import static com.esri.insights.api.FieldType.OID;
import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;

public final class BoxPlotUtils {

    /**
     * Both names are used as output column names: CATEGORY holds the grouping value, and
     * OUT_CATEGORY_OBJECTID is the per-row id the final SELECT adds and sorts by.
     */
    public static final String CATEGORY = "category";
    public static final String OUT_CATEGORY_OBJECTID = "objectid";

    /**
     * These names serve two roles: as column aliases they are quoted as written, and as fragment
     * names createCte appends the uuid, so "lowCount" is both a column and, suffixed, the name of
     * the fragment that produces it.
     */
    static final String VALUE = "value";
    static final String BASE = "base";
    static final String RAW_DATA = "raw_data";
    static final String BASE_STATS = "base_stats";
    static final String STATS_PIVOTED = "stats_pivoted";
    static final String BOX_PLOT_BASE = "boxPlotBase";
    /**
     * These must match the literal aliases "minimumWhisker" and "maximumWhisker" that
     * getBoxPlotBaseCte writes, because countCte and valueSql refer to those columns through the
     * constants.
     */
    static final String MAX_WHISKER = "maximumWhisker";
    static final String MIN_WHISKER = "minimumWhisker";
    static final String LOW_MIN = "lowMin";
    static final String LOW_MAX = "lowMax";
    static final String LOW_COUNT = "lowCount";
    static final String HIGH_MIN = "highMin";
    static final String HIGH_MAX = "highMax";
    static final String HIGH_COUNT = "highCount";
    static final String MAX_VALUE = "maxValue";
    static final String MIN_VALUE = "minValue";
    static final String MINIMUM = "minimum";
    static final String MAXIMUM = "maximum";
    /**
     * getBaseStatsSelect labels rows with the literals 'q1', 'median' and 'q3', and
     * getStatsPivotedCte looks for the same literals, so these three labels must stay in step in
     * both places.
     */
    static final String MEDIAN = "median";
    static final String Q1 = "q1";
    static final String Q3 = "q3";

    private BoxPlotUtils() {
    }

    /**
     * Final SELECT: it takes the quartiles from the box plot base and, through LEFT JOINs on
     * category, the outlier range and count below and above the whiskers plus the in-fence minimum
     * and maximum. Categories with no match in a joined fragment still appear, with NULL in those
     * columns.
     */
    public static String getTableSource(BoxPlotSqlTemplateParams params) {
        // Fragment names carry the uuid suffix, while the column names inside them (lowMin,
        // lowMax, and the *Col entries below) do not.
        String qlowCount = ENQUOTER.enquote(LOW_COUNT + params.uuid);
        String qlowMin = ENQUOTER.enquote(LOW_MIN);
        String qlowMax = ENQUOTER.enquote(LOW_MAX);
        String qminValue = ENQUOTER.enquote(MIN_VALUE + params.uuid);
        String qminimum = ENQUOTER.enquote(MINIMUM + params.uuid);
        String qmaxValue = ENQUOTER.enquote(MAX_VALUE + params.uuid);
        String qmaximum = ENQUOTER.enquote(MAXIMUM + params.uuid);
        String qhighCount = ENQUOTER.enquote(HIGH_COUNT + params.uuid);
        String qhighMin = ENQUOTER.enquote(HIGH_MIN + params.uuid);
        String qhighMax = ENQUOTER.enquote(HIGH_MAX + params.uuid);
        String categoryOidTemplate;
        // With no category field, raw data puts the literal 1 in every row's category, so
        // everything forms one group and that constant is reused directly as the object id.
        if (params.categoryField == null) {
            categoryOidTemplate = "${boxPlotBase}.${category} as " + ENQUOTER.enquote(OUT_CATEGORY_OBJECTID);
        } else {
            // With a category field, the row id is generated by ROW_NUMBER in category order, so
            // ids run 1, 2, 3 … over the sorted categories.
            categoryOidTemplate = "${boxPlotBase}.${category}, ROW_NUMBER() OVER(ORDER BY ${boxPlotBase}.${category}) as " + ENQUOTER.enquote(OUT_CATEGORY_OBJECTID);
        }
        // COALESCE turns a missing outlier count into 0, because the count fragments only produce
        // rows for categories that have at least one value past a whisker. SQL Server accepts
        // ORDER BY inside a subquery only with TOP or OFFSET, so OFFSET 0 ROWS keeps this SELECT
        // valid if it is wrapped.
        return new StringTemplate(
                "SELECT " + categoryOidTemplate + "  , ${lowCount}.${lowMin}" +
                        ",  ${lowCount}.${lowMax}" +
                        ",  COALESCE ( ${lowCount}.${lowCountCol} , " +
                        "0 )" +
                        " AS ${lowCountCol}" +
                        ",  ${minValue}.${minimumCol}" +
                        ",  ${boxPlotBase}.${q1}" +
                        ",  ${boxPlotBase}.${median}" +
                        ",  ${boxPlotBase}.${q3}" +
                        ",  ${maxValue}.${maximumCol}" +
                        ",  ${highCount}.${highMinCol}" +
                        ",  ${highCount}.${highMaxCol}" +
                        ",  COALESCE ( ${highCount}.${highCountCol} , " +
                        "0 )" +
                        " AS ${highCountCol}" +
                        " FROM  ${boxPlotBase}" +
                        " LEFT JOIN  ${lowCount}" +
                        " ON ${boxPlotBase}.${category} = ${lowCount}.${category}" +
                        " LEFT JOIN  ${highCount}" +
                        " ON ${boxPlotBase}.${category} = ${highCount}.${category}" +
                        " LEFT JOIN  ${maxValue}" +
                        " ON ${boxPlotBase}.${category} = ${maxValue}.${category}" +
                        " LEFT JOIN  ${minValue}" +
                        " ON ${boxPlotBase}.${category} = ${minValue}.${category}" +
                        " ORDER BY " + ENQUOTER.enquote(OUT_CATEGORY_OBJECTID) + " OFFSET 0 ROWS")
                .put("lowCountCol", ENQUOTER.enquote(LOW_COUNT))
                .put("minimumCol", ENQUOTER.enquote(MINIMUM))
                .put("maximumCol", ENQUOTER.enquote(MAXIMUM))
                .put("highMinCol", ENQUOTER.enquote(HIGH_MIN))
                .put("highMaxCol", ENQUOTER.enquote(HIGH_MAX))
                .put("highCountCol", ENQUOTER.enquote(HIGH_COUNT))
                .put("higCol", ENQUOTER.enquote(HIGH_MAX))
                .put("boxPlotBase", params.getQboxPlotBase())
                .put("category", params.getQcategory())
                .put("lowCount", qlowCount)
                .put("lowMin", qlowMin)
                .put("lowMax", qlowMax)
                .put("minValue", qminValue)
                .put("minimum", qminimum)
                .put("q1", params.getQq1())
                .put("median", params.getQmedian())
                .put("q3", params.getQq3())
                .put("maxValue", qmaxValue)
                .put("maximum", qmaximum)
                .put("highCount", qhighCount)
                .put("highMin", qhighMin)
                .put("highMax", qhighMax)
                .build();
    }

// Module 1: Select respective columns from the input layer.
    public static String getRawDataCte(BoxPlotSqlTemplateParams params) {
        // The value column is taken from the "base" alias that wraps the caller's query, so the
        // value field name must be a column of that query.
        String valueRef = combineWithDots(params.getQbase(), ENQUOTER.enquote(params.getValueField()));
        // Renames the category and value columns to the fixed names "category" and "value", so
        // every later fragment can use them without knowing the input field names.
        return createCte(new StringTemplate("SELECT ${category} ${qcategory}, ${value} ${qvalue} FROM (${baseQuery}) ${base}")
                .put("category", getCategoryRef(params.getCategoryField()))
                .put("qcategory", params.getQcategory())
                .put("value", valueRef)
                .put("qvalue", params.getQvalue())
                .put("baseQuery", params.getFromQuery())
                .put("base", params.getQbase())
                .build(), RAW_DATA, params.uuid);
    }

// Module 2: Sort the values into each category group in ascending order and get the count value in each category.
    public static String getBaseStatsCte(BoxPlotSqlTemplateParams params) {

        // These short aliases are quoted because names such as "row" and "count" would otherwise
        // clash with SQL keywords and functions.
        String qq = ENQUOTER.enquote("q");
        String qv = ENQUOTER.enquote("v");
        String qc = ENQUOTER.enquote("c");
        String qt = ENQUOTER.enquote("t");
        String qx = ENQUOTER.enquote("x");
        String qrow = ENQUOTER.enquote("row");
        String qcount = ENQUOTER.enquote("count");

        // Ranks the non-NULL values within each category (t), counts them per category (count),
        // and joins the two on category. It then groups by category and by the quartile label from
        // getBaseStatsSelect and averages the values sharing a label. For example, with 8 values
        // the q1 label covers ranks 2 and 3, giving their mean. Rows whose label is NULL, because
        // they fall outside all three quartile positions, are dropped by the outer filter.
        // Categories with fewer than 5 values keep a single 'none' row.
        return createCte(
                new StringTemplate(
                        "SELECT ${category}, ${q}, ${v} FROM (" +
                                "  SELECT " + getBaseStatsSelect(params) +
                                "    ${q}," +
                                "    AVG(${value}) ${v}" +
                                "  FROM (" +
                                "    SELECT" +
                                "      ROW_NUMBER() OVER (PARTITION BY ${category} ORDER BY ${value}) ${row}," +
                                "      ${value} * 1.0 ${value}," +
                                "      ${category}" +
                                "    FROM" +
                                "      ${raw_data}" +
                                "    WHERE" +
                                "      ${value} IS NOT NULL" +
                                "   ) ${t}," +
                                "   (" +
                                "    SELECT ${category}, COUNT( 1 ) AS ${c}" +
                                "    FROM" +
                                "      ${raw_data}" +
                                "    WHERE" +
                                "      ${value} IS NOT NULL" +
                                "    GROUP BY" +
                                "      ${category}" +
                                "   ) ${count}" +
                                "  WHERE" +
                                "    ${count}.${category} = ${t}.${category}" +
                                "  GROUP BY " +
                                getBaseStatsSelect(params) +
                                ") ${x}" +
                                " WHERE " +
                                " ${x}.${q}" +
                                " IS NOT NULL")
                        .put("category", params.getQcategory())
                        .put("q", qq)
                        .put("v", qv)
                        .put("t", qt)
                        .put("c", qc)
                        .put("x", qx)
                        .put("value", params.getQvalue())
                        .put("row", qrow)
                        .put("raw_data", params.getQrawData())
                        .put("count", qcount)
                        .build(),
                BASE_STATS, params.uuid);
    }

// SQL CASE expression that labels each sorted row with the quartile it belongs to.
    static String getBaseStatsSelect(BoxPlotSqlTemplateParams params) {
        // The category column here is also the first GROUP BY key in getBaseStatsCte, which is why
        // this expression is emitted for both the select list and the grouping.
        String qtCategory = combineWithDots(ENQUOTER.enquote("t"), params.getQcategory());
        String qc = ENQUOTER.enquote("c");
        String qrow = ENQUOTER.enquote("row");

        // "c" is the category's count and "row" is the 1-based rank. AND binds tighter than OR, so
        // each odd-count clause applies only when c is odd. Traced for c = 8: q1 is ranks 2 and 3
        // (BETWEEN 2.0 AND 3.0), median is ranks 4 and 5, and q3 is ranks 6 and 7 (BETWEEN 6.0 AND
        // 7.0). For c = 9: q1 is rank FLOOR(3.25) = 3, median is rank 9/2+1 = 5 (integer
        // division), and q3 is rank FLOOR(7.75) = 7. Any other rank gets NULL.
        return new StringTemplate(
                "${qtCategory}," +
                        " CASE" +
                        "  WHEN" +
                        "   ${c} < 5" +
                        "  THEN" +
                        "   'none'" +
                        "" +
                        "  WHEN" +
                        "   (${row} BETWEEN ${c} / 4.0 AND ${c} / 4.0 + 1 AND ${c} % 2 = 0)" +
                        " OR" +
                        "   (${row} = FLOOR(${c} / 4.0 + 1) OR ${row} = ROUND(${c} / 4.0 + 1 , 0))" +
                        "    AND ${c} % 2 > 0" +
                        "  THEN" +
                        "   'q1'" +
                        "" +
                        "  WHEN" +
                        "   ((${row} = ${c} / 2 OR ${row} = ${c} / 2 + 1) AND ${c} % 2 = 0 )" +
                        "    OR ${row} = ${c} / 2 + 1" +
                        "  THEN" +
                        "   'median'" +
                        "" +
                        "  WHEN" +
                        "   (${row} BETWEEN ${c} * 3.0 / 4 AND ${c} * 3.0 / 4 + 1 AND ${c} % 2 = 0)" +
                        "    OR (${row} = FLOOR(${c} / 4.0 * 3 + 1) OR ${row} = ROUND(${c} / 4.0 * 3 , 0))" +
                        "    AND ${c} % 2 > 0" +
                        "  THEN" +
                        "   'q3'" +
                        " END ")
                .put("qtCategory", qtCategory)
                .put("c", qc)
                .put("row", qrow)
                .build();
    }

// Module 3: Pivot the q1, median, q3 column into single row
    public static String getStatsPivotedCte(BoxPlotSqlTemplateParams params) {
        String qq = ENQUOTER.enquote("q");
        String qv = ENQUOTER.enquote("v");
        // A single MAX(CASE…) column template: ${q} and ${v} are filled here, while ${alias} and
        // ${qualified_alias} are left for the three per-quartile fills below. Each category has at
        // most one base-stats row per label, so MAX just picks that row's value.
        String Stats_Pivot =
                new StringTemplate("MAX( CASE" +
                        "  WHEN" +
                        "    ${q} = '${alias}'" +
                        "  THEN" +
                        "    ${v}" +
                        "  ELSE" +
                        "    NULL END) AS ${qualified_alias}")
                        .put("q", qq)
                        .put("v", qv)
                        .build();

        // Expands the template into three comma-separated columns, named q1, median and q3. A
        // category that only has a 'none' row matches none of them and gets NULL in all three.
        String args =
                new StringJoiner(", ")
                        .add(new StringTemplate(Stats_Pivot)
                                .put("alias", "q1")
                                .put("qualified_alias", params.getQq1())
                                .build())
                        .add(new StringTemplate(Stats_Pivot)
                                .put("alias", "median")
                                .put("qualified_alias", params.getQmedian())
                                .build())
                        .add(new StringTemplate(Stats_Pivot)
                                .put("alias", "q3")
                                .put("qualified_alias", params.getQq3())
                                .build())
                        .toString();

        // Reads the base-stats fragment by its uuid-suffixed name and collapses each category's
        // label rows into one row.
        String baseStats = ENQUOTER.enquote(BASE_STATS + params.uuid);
        return createCte(
                new StringTemplate(
                        "SELECT ${category}, " + args +
                                " FROM ${base_stats}" +
                                " GROUP BY ${category}")
                        .put("category", params.getQcategory())
                        .put("base_stats", baseStats)
                        .build(), STATS_PIVOTED, params.uuid);
    }

// Module 4: Compute lower min/max bound (minimumWhisker/maximumWhisker)
    public static String getBoxPlotBaseCte(BoxPlotSqlTemplateParams params) {
        // Whisker expression built in two stages: the quartile columns are filled here, and the
        // start point, the sign and the multiplier are filled below. For q1 = 10, q3 = 20 and
        // length 1.5, the interquartile range is 10, so the lower whisker is 10 − 15 = −5 and the
        // upper is 20 + 15 = 35.
        String whiskerTemplate = new StringTemplate(
                "(${arg} ${op} ( ( ${q3} - ${q1} ) * ${value} ))")
                .put("q1", params.getQq1())
                .put("q3", params.getQq3())
                .build();
        // whiskerLength must be non-null: doubleValue() on a null Double throws a
        // NullPointerException while the SQL is being built.
        String q1Whisker = new StringTemplate(whiskerTemplate)
                .put("arg", ENQUOTER.enquote("q1"))
                .put("op", "-")
                .put("value", params.getWhiskerLength().doubleValue())
                .build();
        String q3Whisker = new StringTemplate(whiskerTemplate)
                .put("arg", ENQUOTER.enquote("q3"))
                .put("op", "+")
                .put("value", params.getWhiskerLength().doubleValue())
                .build();
        // If q1 or q3 is NULL (fewer than 5 values), both whiskers come out NULL as well.
        String minimumWhisker = ENQUOTER.enquote("minimumWhisker");
        String maximumWhisker = ENQUOTER.enquote("maximumWhisker");
        String statsPivoted = ENQUOTER.enquote(STATS_PIVOTED + params.uuid);
        return createCte(new StringTemplate(
                "SELECT  ${category}, " + q1Whisker +
                        "  ${minimumWhisker}," +
                        "  ${q1}," +
                        "  ${median}," +
                        "  ${q3}," + q3Whisker +

                        "  ${maximumWhisker} FROM  ${stats_pivoted}")
                .put("category", params.getQcategory())
                .put("q1", params.getQq1())
                .put("q3", params.getQq3())
                .put("median", params.getQmedian())
                .put("minimumWhisker", minimumWhisker)
                .put("maximumWhisker", maximumWhisker)
                .put("stats_pivoted", statsPivoted)
                .build(), BOX_PLOT_BASE, params.uuid);
    }

    // Module 5: Get the low count matrix
    // Module 6: Get the high count matrix
    public static String getLowCountCte(BoxPlotSqlTemplateParams params) {
        // Low side: values strictly below the lower whisker, summarized into the lowMin, lowMax
        // and lowCount columns of a fragment also named lowCount.
        return countCte(params, MIN_WHISKER, LOW_MIN, LOW_MAX, LOW_COUNT,
                "<", LOW_COUNT);
    }

    public static String getHighCountCte(BoxPlotSqlTemplateParams params) {
        // High side: values strictly above the upper whisker, summarized into the highMin, highMax
        // and highCount columns of a fragment named highCount.
        return countCte(params, MAX_WHISKER, HIGH_MIN, HIGH_MAX, HIGH_COUNT,
                ">", HIGH_COUNT);
    }

    /**
     * The count column name and the fragment name are passed separately; both callers pass the
     * same constant for them.
     */
    public static String countCte(BoxPlotSqlTemplateParams params,
                                  String whisker,
                                  String min,
                                  String max,
                                  String count,
                                  String op,
                                  String alias) {
        String qwhisker = combineWithDots(params.getQboxPlotBase(), ENQUOTER.enquote(whisker));
        String qmin = ENQUOTER.enquote(min);
        String qmax = ENQUOTER.enquote(max);
        String qcount = ENQUOTER.enquote(count);

        String qbaseCategory = params.getQbaseCategory();
        String qrcategory = params.getQrcategory();
        String qboxPlotBase = params.getQboxPlotBase();
        String qrvalue = params.getQrvalue();
        String qrowData = params.getQrawData();

        // Joins every raw value to its category's whiskers and keeps only those past the whisker,
        // so a category with none gives no row at all. Comparing with a NULL whisker is never
        // true. With a lower whisker of −5 and values −8, −6 and 0, the result is lowMin −8,
        // lowMax −6 and lowCount 2.
        return createCte(new StringTemplate(
                "SELECT " + qbaseCategory +
                        ",  MIN(" + qrvalue + ") " + qmin +
                        ",  MAX(" + qrvalue + ") " + qmax +
                        ",  COUNT(" + qrvalue + ") " + qcount +
                        " FROM " + qboxPlotBase +
                        " LEFT JOIN " + qrowData +
                        " ON " + qbaseCategory + " = " + qrcategory +
                        " WHERE " + qrvalue + " " + op + " " + qwhisker +
                        " GROUP BY " + qbaseCategory)
                .build(), alias, params.uuid);
    }

    // Module 7: Compute the max value lesser than the upper inner fence and above q3 (maxValue)
    public static String getMaxValueCte(BoxPlotSqlTemplateParams params) {
        // Upper end of the box: the largest value between q3 and the upper whisker, inclusive.
        // With q3 = 20, an upper whisker of 35 and values 22, 30 and 40, maximum is 30.
        String qq3 = combineWithDots(params.getQboxPlotBase(), params.getQq3());
        String maxValue = valueSql(params, qq3, "max", MAXIMUM, "<=", ">=", MAX_WHISKER);
        return createCte(maxValue, MAX_VALUE, params.uuid);
    }

    // Module 8: Compute the min value greater than the lower inner fence and below q1 (minValue)
    public static String getMinValueCte(BoxPlotSqlTemplateParams params) {
        // Lower end of the box: the smallest value between the lower whisker and q1, inclusive.
        // With a lower whisker of −5, q1 = 10 and values −8, −2 and 4, minimum is −2.
        String qq1 = combineWithDots(params.getQboxPlotBase(), params.getQq1());
        String minValue = valueSql(params, qq1, "min", MINIMUM, ">=", "<=", MIN_WHISKER);
        return createCte(minValue, MIN_VALUE, params.uuid);
    }

    /**
     * op1 bounds the value by the whisker and op2 bounds it by the quartile column q, and funcName
     * picks MIN or MAX over the values that pass both bounds. This method returns a bare SELECT,
     * and the callers wrap it with createCte.
     */
    static String valueSql(BoxPlotSqlTemplateParams params,
                           String q,
                           String funcName,
                           String alias,
                           String op1,
                           String op2,
                           String whisker) {

        String qwhisker = combineWithDots(params.getQboxPlotBase(), ENQUOTER.enquote(whisker));
        String qalias = ENQUOTER.enquote(alias);

        String qbaseCategory = params.getQbaseCategory();
        String qrcategory = params.getQrcategory();
        String qboxPlotBase = params.getQboxPlotBase();
        String qrvalue = params.getQrvalue();
        String qrowData = params.getQrawData();

        return new StringTemplate("SELECT " + qbaseCategory +
                ", " + funcName + "(" + qrvalue + ") " + qalias +
                " FROM " + qboxPlotBase +
                " LEFT JOIN " + qrowData +
                " ON " + qbaseCategory + " = " + qrcategory +
                " WHERE " + qrvalue + " " + op1 + " " + qwhisker +
                " AND " + qrvalue + " " + op2 + " " + q +
                " GROUP BY " + qbaseCategory)
                .build();
    }

    /**
     * With no category field this returns the literal 1 in place of a column reference, which puts
     * every raw row into one constant category.
     */
    static String getCategoryRef(String categoryField) {
        return categoryField != null ? ENQUOTER.enquote(new CatalogTable(BASE, categoryField)) : "1";
    }

    /**
     * Joins two already-quoted names as a.b; neither part is quoted again here.
     */
    static String combineWithDots(String a, String b) {
        return new StringJoiner(".")
                .add(a)
                .add(b)
                .toString();
    }

    /**
     * Produces only "name AS (query)" with the uuid appended to the name. The WITH keyword and the
     * commas between fragments are left to the caller.
     */
    static String createCte(String mainPart, String name, String uuid) {
        return new StringTemplate("${name} AS (${mainPart})")
                .put("name", ENQUOTER.enquote(name + uuid))
                .put("mainPart", mainPart)
                .build();
    }

    /**
     * Inputs for one box-plot query, plus the quoted identifiers that all the builders share.
     * Names that depend on the uuid are computed once in the constructor, so every fragment refers
     * to the same suffixed names.
     */
    public static class BoxPlotSqlTemplateParams {

        private final String qbaseCategory;
        private final String qrcategory;
        private final String qrvalue;
        private final String categoryField;
        private final String valueField;
        private final Double whiskerLength;
        private final String fromQuery;
        private final String uuid;
        private final String qboxPlotBase;
        /**
         * These quoted names are the same for every instance; only the fragment names below change
         * with the uuid.
         */
        private final String qvalue = ENQUOTER.enquote(VALUE);
        private final String qrawData;
        private final String qcategory = ENQUOTER.enquote(CATEGORY);
        private final String qbase = ENQUOTER.enquote(BASE);
        private final String qmedian = ENQUOTER.enquote(MEDIAN);
        private final String qq1 = ENQUOTER.enquote(Q1);
        private final String qq3 = ENQUOTER.enquote(Q3);

        /**
         * categoryField may be null, which selects the single-group form. whiskerLength is only
         * read by getBoxPlotBaseCte, and fromQuery is inserted as a subquery.
         */
        public BoxPlotSqlTemplateParams(String categoryField, String valueField, Double whiskerLength, String fromQuery,
                                        String uuid) {
            this.categoryField = categoryField;
            this.valueField = valueField;
            this.whiskerLength = whiskerLength;
            this.fromQuery = fromQuery;
            this.uuid = uuid;
            // The fragment names here must be built the same way createCte builds them (name
            // followed by uuid), or the references would not resolve.
            this.qboxPlotBase = ENQUOTER.enquote(BOX_PLOT_BASE + uuid);
            this.qrawData = ENQUOTER.enquote(RAW_DATA + uuid);
            // Qualified column references such as "boxPlotBase<uuid>"."category", used by countCte
            // and valueSql to tell the two joined fragments apart.
            this.qbaseCategory = BoxPlotUtils.combineWithDots(ENQUOTER.enquote(BOX_PLOT_BASE + uuid), ENQUOTER.enquote(CATEGORY));
            this.qrcategory = BoxPlotUtils.combineWithDots(ENQUOTER.enquote(RAW_DATA + uuid), ENQUOTER.enquote(CATEGORY));
            this.qrvalue = BoxPlotUtils.combineWithDots(ENQUOTER.enquote(RAW_DATA + uuid), ENQUOTER.enquote(VALUE));
        }

        public String getQbaseCategory() {
            return qbaseCategory;
        }

        public String getValueField() {
            return valueField;
        }

        public Double getWhiskerLength() {
            return whiskerLength;
        }

        public String getQrcategory() {
            return qrcategory;
        }

        public String getQboxPlotBase() {
            return qboxPlotBase;
        }

        public String getQvalue() {
            return qvalue;
        }

        public String getQrvalue() {
            return qrvalue;
        }

        public String getQrawData() {
            return qrawData;
        }

        public String getQcategory() {
            return qcategory;
        }

        public String getCategoryField() {
            return categoryField;
        }

        public String getFromQuery() {
            return fromQuery;
        }

        public String getQbase() {
            return qbase;
        }

        public String getQq1() {
            return qq1;
        }

        public String getQq3() {
            return qq3;
        }

        public String getQmedian() {
            return qmedian;
        }
    }

    /**
     * Always returns 12 fields: first an identifying field, then 11 statistics, where lowCount and
     * highCount are INT and the other nine are DOUBLE.
     */
    public static List<SqlServerField> getStaticFields(SqlServerField categoryField) {
        List<SqlServerField> fields = new ArrayList<>();
        // With a category, the first field takes the input field's type and domain, so the
        // category values keep their original type.
        if (categoryField != null) {
            fields.add(new SqlServerField.Builder(CATEGORY, categoryField.getType())
                    .withGdbDomain(categoryField.getGdbDomain())
                    .withAlias(CATEGORY)
                    .build());
        } else {
            // Without a category there is only the one constant group, so an OID field named
            // objectid identifies the row.
            fields.add(new SqlServerField.Builder(OUT_CATEGORY_OBJECTID, OID).withAlias(OUT_CATEGORY_OBJECTID)
                    .build());
        }
        fields.add(new SqlServerField.Builder(LOW_MIN, DOUBLE).withAlias(LOW_MIN).build());
        fields.add(new SqlServerField.Builder(LOW_MAX, DOUBLE).withAlias(LOW_MAX).build());
        fields.add(new SqlServerField.Builder(LOW_COUNT, INT).withAlias(LOW_COUNT).build());
        fields.add(new SqlServerField.Builder(MINIMUM, DOUBLE).withAlias(MINIMUM).build());
        fields.add(new SqlServerField.Builder(MAXIMUM, DOUBLE).withAlias(MAXIMUM).build());
        fields.add(new SqlServerField.Builder(Q1, DOUBLE).withAlias(Q1).build());
        fields.add(new SqlServerField.Builder(MEDIAN, DOUBLE).withAlias(MEDIAN).build());
        fields.add(new SqlServerField.Builder(Q3, DOUBLE).withAlias(Q3).build());
        fields.add(new SqlServerField.Builder(HIGH_MIN, DOUBLE).withAlias(HIGH_MIN).build());
        fields.add(new SqlServerField.Builder(HIGH_MAX, DOUBLE).withAlias(HIGH_MAX).build());
        fields.add(new SqlServerField.Builder(HIGH_COUNT, INT).withAlias(HIGH_COUNT).build());
        return fields;
    }
}
