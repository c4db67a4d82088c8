/*
 * Builds SAP HANA SQL text for a box plot per category as a chain of common table expressions.
 * Each CTE is named by a fixed prefix plus the caller's uuid, so CTEs built with different uuid
 * values don't clash. Rows go from the base query into raw_data, either directly or through
 * input_data, squashed and squashed_joined, which merge categories that differ only in case or
 * surrounding spaces. From there they feed base_stats, stats_pivoted and boxPlotBase, then the
 * low/high outlier counts and the whisker ends. getTableSource joins those last four onto
 * boxPlotBase, and getStaticFields describes the output fields. The builders agree on names only
 * when given params with the same uuid, and each CTE must come after the ones it reads in one WITH
 * clause.
 */
package com.esri.insights.saphana.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.dataset.HanaField;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public final class BoxPlotUtils {
    /**
     * Used both as the category column inside every CTE and as an output field name in
     * getStaticFields.
     */
    public static final String CATEGORY = "category";
    public static final String OUT_CATEGORY_OBJECTID = "objectid";
    /**
     * Prefixes such as RAW_DATA name CTEs and get the uuid appended. Names such as LOW_MIN name
     * columns and stay bare. LOW_COUNT plays both roles: it names the CTE and the count column
     * inside it.
     */
    private static final String VALUE = "value";
    private static final String BASE = "base";
    private static final String RAW_DATA = "raw_data";
    private static final String BASE_STATS = "base_stats";
    private static final String STATS_PIVOTED = "stats_pivoted";
    private static final String BOX_PLOT_BASE = "boxPlotBase";
    private static final String MAX_WHISKER = "maximumWhisker";
    private static final String MIN_WHISKER = "minimumWhisker";
    private static final String LOW_MIN = "lowMin";
    private static final String LOW_MAX = "lowMax";
    private static final String LOW_COUNT = "lowCount";
    private static final String HIGH_MIN = "highMin";
    private static final String HIGH_MAX = "highMax";
    private static final String HIGH_COUNT = "highCount";
    private static final String MAX_VALUE = "maxValue";
    private static final String MIN_VALUE = "minValue";
    private static final String MINIMUM = "minimum";
    private static final String MAXIMUM = "maximum";
    private static final String MEDIAN = "median";
    private static final String Q1 = "q1";
    private static final String Q3 = "q3";
    private static final String SQUASHED_JOINED = "squashed_joined";
    private static final String SQUASHED = "squashed";
    private static final String INPUT_DATA = "input_data";

    private BoxPlotUtils() {
    }

    /**
     * Produces the final SELECT, one row per category of boxPlotBase. It adds the outlier ranges
     * and counts from lowCount/highCount and the whisker ends from minValue/maxValue, keyed on the
     * shared category column.
     */
    public static String getTableSource(BoxPlotSqlTemplateParams params) {

        // CTE names carry the uuid so they match the names createCte gave them. Column names
        // inside those CTEs, such as lowMin, are quoted without it.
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
        // Without a category field, raw_data's category holds the literal 1 for every row, so
        // there is a single group. That column itself is output as objectid. With a category
        // field, category is kept and objectid is a row number in category order, matching the
        // final ORDER BY.
        if (params.categoryField == null) {
            categoryOidTemplate = "${boxPlotBase}.${category} as " + ENQUOTER.enquote(OUT_CATEGORY_OBJECTID);

        } else {
            categoryOidTemplate = "${boxPlotBase}.${category}, ROW_NUMBER() OVER(ORDER BY ${boxPlotBase}.${category}) as " + ENQUOTER.enquote(OUT_CATEGORY_OBJECTID);
        }
        // LEFT JOINs keep categories that have no outliers or no whisker-end rows. COALESCE turns
        // their missing counts into 0, while the min/max columns stay NULL.
        return new StringTemplate("SELECT" + categoryOidTemplate +
                "  , ${lowCount}.${lowMin}," +
                "  ${lowCount}.${lowMax}," +
                "  COALESCE ( ${lowCount}.${lowCountCol} , 0 ) AS ${lowCountCol}," +

                "  ${minValue}.${minimumCol}," +

                "  ${boxPlotBase}.${q1}," +
                "  ${boxPlotBase}.${median}," +
                "  ${boxPlotBase}.${q3}," +
                "  ${maxValue}.${maximumCol}," +

                "  ${highCount}.${highMinCol}," +
                "  ${highCount}.${highMaxCol}," +
                "  COALESCE ( ${highCount}.${highCountCol} , 0 ) AS ${highCountCol}" +

                " FROM " +
                " ${boxPlotBase}" +

                " LEFT JOIN " +
                " ${lowCount} ON ${boxPlotBase}.${category} = ${lowCount}.${category}" +

                " LEFT JOIN " +
                " ${highCount} ON ${boxPlotBase}.${category} = ${highCount}.${category}" +

                " LEFT JOIN " +
                " ${maxValue} ON ${boxPlotBase}.${category} = ${maxValue}.${category}" +

                " LEFT JOIN " +
                " ${minValue} ON ${boxPlotBase}.${category} = ${minValue}.${category}" +

                " ORDER BY ${boxPlotBase}.${category}")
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

    /**
     * Renames the caller's category and value fields to the fixed names category and value, so the
     * later CTEs can refer to them without knowing the source field names.
     */
    public static String getInputData(BoxPlotSqlTemplateParams params) {
        return createCte(new StringTemplate("SELECT base.${qcategory} AS ${category}," +
                " base.${qvalue} AS ${value}" +
                " FROM (${baseQuery}) base")
                .put("qcategory", ENQUOTER.enquote(params.getCategoryField()))
                .put("category", ENQUOTER.enquote(CATEGORY))
                .put("qvalue", ENQUOTER.enquote(params.getValueField()))
                .put("value", ENQUOTER.enquote(VALUE))
                .put("baseQuery", params.getFromQuery())
                .build(), INPUT_DATA, params.uuid);
    }

    /**
     * Yields one row per group of input categories that are equal after trim and lower-casing.
     * Null categories fall into the '' group through the COALESCE. A group gets the smallest
     * trimmed spelling, or '' if any member is blank. Example: 'Red', ' red' and 'red ' form one
     * group represented by MIN of 'Red', 'red' and 'red'. If a group holds only nulls, the CASE's
     * trim(null) = '' is never true, so MAX is 0 and the group yields NULL.
     */
    public static String getSquashed(BoxPlotSqlTemplateParams params) {
        return createCte(new StringTemplate("SELECT" +
                " CASE " +
                " WHEN MAX( " +
                "   CASE " +
                "     WHEN trim(${category}) = '' " +
                "       THEN 1 " +
                "       ELSE 0 " +
                "      END " +
                " )=0 " +
                " THEN MIN(trim(${category})) " +
                " ELSE '' " +
                " END as ${category}" +
                " FROM ${input_data}" +
                " GROUP BY COALESCE(lower(trim(${category}))," +
                " '')")
                .put("category", ENQUOTER.enquote(CATEGORY))
                .put("input_data", ENQUOTER.enquote(INPUT_DATA + params.uuid))
                .build(), SQUASHED, params.uuid);
    }

    /**
     * Maps each input row to its group's representative by comparing trimmed, lower-cased values.
     * Rows whose category is NULL never satisfy the equality, so they drop out here, as does a
     * NULL representative.
     */
    public static String getSquashedJoin(BoxPlotSqlTemplateParams params) {
        return createCte(new StringTemplate(" SELECT a.${category} as ${orig_category},"
                + "        b.${category} as ${new_category},"
                + "        a.${value} as ${value}"
                + " FROM ${input_data} a"
                + "  INNER JOIN ${squashed} b ON trim(lower(a.${category})) = trim(lower(b.${category}))")
                .put("category", ENQUOTER.enquote(CATEGORY))
                .put("orig_category", ENQUOTER.enquote("orig_category"))
                .put("new_category", ENQUOTER.enquote("new_category"))
                .put("value", ENQUOTER.enquote(VALUE))
                .put("input_data", ENQUOTER.enquote(INPUT_DATA + params.uuid))
                .put("squashed", ENQUOTER.enquote(SQUASHED + params.uuid))
                .build(), SQUASHED_JOINED, params.uuid);
    }

    /**
     * Alternative to getRawDataCte for the merged-category path. Both name their CTE raw_data plus
     * uuid, so only one of them can appear in a statement.
     */
    public static String getRawDataCteForString(BoxPlotSqlTemplateParams params) {
        return createCte(new StringTemplate("select ${new_category} as ${category}, ${value} "
                + " from ${squashed_joined}")
                .put("new_category", ENQUOTER.enquote("new_category"))
                .put("category", ENQUOTER.enquote(CATEGORY))
                .put("value", ENQUOTER.enquote(VALUE))
                .put("squashed_joined", ENQUOTER.enquote(SQUASHED_JOINED + params.uuid))
                .build(), RAW_DATA, params.uuid);
    }

    /**
     * Reads the category and value straight from the base query, which is aliased as base. When
     * the category field is null, getCategoryRef puts the literal 1 in every row, so all values
     * form one category.
     */
    public static String getRawDataCte(BoxPlotSqlTemplateParams params) {
        String valueRef = combineWithDots(params.getQbase(), ENQUOTER.enquote(params.getValueField()));
        return createCte(new StringTemplate("SELECT ${category} ${qcategory}, ${value} ${qvalue} FROM (${baseQuery}) ${base}")
                .put("category", getCategoryRef(params.getCategoryField()))
                .put("qcategory", params.getQcategory())
                .put("value", valueRef)
                .put("qvalue", params.getQvalue())
                .put("baseQuery", params.getFromQuery())
                .put("base", params.getQbase())
                .build(), RAW_DATA, params.uuid);
    }

    /**
     * Labels each sorted value per category as q1, median, q3 or none and averages the values that
     * share a label. The result has up to four rows per category, with the label in q and the
     * average in v.
     */
    public static String getBaseStatsCte(BoxPlotSqlTemplateParams params) {
        String qq = ENQUOTER.enquote("q");
        String qv = ENQUOTER.enquote("v");
        String qc = ENQUOTER.enquote("c");
        String qt = ENQUOTER.enquote("t");
        String qx = ENQUOTER.enquote("x");
        String qrow = ENQUOTER.enquote("row");
        String qcount = ENQUOTER.enquote("count");

        // the quartile CASE expression is aliased as ${q}
        final String baseSelect = getBaseStatsSelect(params);
        // The t subquery numbers non-null values per category in ascending order, and the count
        // subquery gives each category's non-null total c. Multiplying by 1.0 makes the averages
        // and later whisker arithmetic use non-integer numbers. The comma join on category
        // excludes rows with a NULL category. The outer filter drops rows whose row number matches
        // no label, such as rows 1 and 8 when c is 8.
        return createCte(new StringTemplate("SELECT ${category}, ${q}, ${v} FROM ("
                + "  SELECT " + baseSelect
                + "    ${q},"
                + "    AVG(${value}) ${v}"
                + "  FROM ("
                + "    SELECT"
                + "      ROW_NUMBER() OVER (PARTITION BY ${category} ORDER BY ${value}) ${row},"
                + "      ${value} * 1.0 ${value},"
                + "      ${category}"
                + "    FROM"
                + "      ${raw_data}"
                + "    WHERE"
                + "      ${value} IS NOT NULL"
                + "   ) ${t}, "

                + "  ("
                + "    SELECT ${category}, COUNT( 1 ) AS ${c}"
                + "    FROM"
                + "      ${raw_data}"
                + "    WHERE"
                + "      ${value} IS NOT NULL"
                + "    GROUP BY"
                + "      ${category}"
                + "   ) ${count}"
                + "  WHERE"
                + "    ${count}.${category} = ${t}.${category}"
                + "  GROUP BY " + baseSelect + ""
                + ") ${x} "
                + "WHERE  ${x}.${q} IS NOT NULL")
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
                .build(), BASE_STATS, params.uuid);
    }

    /**
     * Returns t.category followed by the labelling CASE. The same text serves as a select item and
     * as the GROUP BY list. Branches are tried in order, so a row takes the first label it
     * matches. Under 5 values, every row gets 'none'. For c=8: q1 is rows 2 and 3 (BETWEEN 2.0 AND
     * 3.0), median is rows 4 and 5, and q3 is rows 6 and 7. For c=7: q1 is rows 2 and 3
     * (FLOOR(2.75) and ROUND(2.75)), and q3 is rows 5 and 6 (FLOOR(6.25) and ROUND(5.25)). AND
     * binds tighter than OR here, so each MOD test applies only to its own branch.
     */
    private static String getBaseStatsSelect(BoxPlotSqlTemplateParams params) {

        String qtCategory = combineWithDots(ENQUOTER.enquote("t"), params.getQcategory());
        String qc = ENQUOTER.enquote("c");
        String qrow = ENQUOTER.enquote("row");
        return new StringTemplate(
                "${qtCategory},"
                        + " CASE "

                        + " WHEN "
                        + "  ${c} < 5 "
                        + " THEN "
                        + "  'none' "

                        + " WHEN "
                        + "  (${row} BETWEEN ${c} / 4.0 AND ${c} / 4.0 + 1 AND MOD(${c}, 2) = 0) OR "
                        + "  (${row} = FLOOR(${c} / 4.0 + 1) OR ${row} = ROUND(${c} / 4.0 + 1 , 0)) "
                        + "   AND MOD(${c}, 2) > 0 "
                        + " THEN "
                        + "  'q1' "

                        + " WHEN "
                        + "  ((${row} = ${c} / 2 OR ${row} = ${c} / 2 + 1) AND MOD(${c}, 2) = 0 ) "
                        + "   OR ${row} = ROUND(${c} / 2, 0) "
                        + " THEN "
                        + "  'median' "
                        + " WHEN "
                        + "  (${row} BETWEEN ${c} * 3.0 / 4 AND ${c} * 3.0 / 4 + 1 AND MOD(${c}, 2) = 0) "
                        + "   OR (${row} = FLOOR(${c} / 4.0 * 3 + 1) OR ${row} = ROUND(${c} / 4.0 * 3 , 0)) "
                        + "   AND MOD(${c}, 2) > 0 "
                        + " THEN "
                        + "  'q3' "
                        + "END "
        ).put("qtCategory", qtCategory).put("c", qc).put("row", qrow).build();

    }

    /**
     * Pivots base_stats' label/value rows into one row per category with q1, median and q3
     * columns. MAX picks the only non-null value per label. A category with fewer than 5 values
     * has only 'none' rows, so all three columns come out NULL.
     */
    public static String getStatsPivotedCte(BoxPlotSqlTemplateParams params) {
        String qq = ENQUOTER.enquote("q");
        String qv = ENQUOTER.enquote("v");
        // Only q and v are filled here. The ${alias} and ${qualified_alias} left in the text are
        // filled once per statistic below.
        String Stats_Pivot = new StringTemplate("MAX( "
                + "CASE "
                + " WHEN "
                + "   ${q} = '${alias}' "
                + " THEN "
                + "   ${v} "
                + " ELSE "
                + "   NULL"
                + " END) AS ${qualified_alias}"
        ).put("q", qq).put("v", qv).build();
        String args = new StringJoiner(", ")
                .add(new StringTemplate(Stats_Pivot).put("alias", "q1").put("qualified_alias", params.getQq1()).build())
                .add(new StringTemplate(Stats_Pivot).put("alias", "median").put("qualified_alias", params.getQmedian()).build())
                .add(new StringTemplate(Stats_Pivot).put("alias", "q3").put("qualified_alias", params.getQq3()).build())
                .toString();

        String baseStats = ENQUOTER.enquote(BASE_STATS + params.uuid);
        // args already holds the three pivot expressions, so only category and the source CTE name
        // remain to fill.
        return createCte(new StringTemplate("SELECT ${category}, "
                + args
                + " FROM ${base_stats}"
                + " GROUP BY ${category}")
                .put("category", params.getQcategory())
                .put("base_stats", baseStats)
                .build(), STATS_PIVOTED, params.uuid);
    }


    /**
     * Adds whisker limits to the pivoted quartiles: minimumWhisker = q1 - (q3 - q1) * length and
     * maximumWhisker = q3 + (q3 - q1) * length. Example: q1=10, q3=20 and length 1.5 give -5 and
     * 35. NULL quartiles give NULL whiskers.
     */
    public static String getBoxPlotBaseCte(BoxPlotSqlTemplateParams params) {
        String whiskerTemplate = new StringTemplate("(${arg} ${op} ( ( ${q3} - ${q1} ) * ${value} ))")
                .put("q1", params.getQq1())
                .put("q3", params.getQq3())
                .build();
        // The whisker length must be non-null, since doubleValue() is called on it. Its numeric
        // text is written directly into the SQL.
        String q1Whisker = new StringTemplate(whiskerTemplate)
                .put("arg", ENQUOTER.enquote(Q1))
                .put("op", "-")
                .put("value", params.getWhiskerLength().doubleValue())
                .build();
        String q3Whisker = new StringTemplate(whiskerTemplate)
                .put("arg", ENQUOTER.enquote(Q3))
                .put("op", "+")
                .put("value", params.getWhiskerLength().doubleValue())
                .build();

        String minimumWhisker = ENQUOTER.enquote(MIN_WHISKER);
        String maximumWhisker = ENQUOTER.enquote(MAX_WHISKER);

        String statsPivoted = ENQUOTER.enquote(STATS_PIVOTED + params.uuid);
        return createCte(new StringTemplate("SELECT "
                + " ${category}, "
                + q1Whisker
                + "  ${minimumWhisker}, "
                + " ${q1}, "
                + " ${median}, "
                + " ${q3}," + q3Whisker + " "
                + " ${maximumWhisker} "
                + "FROM "
                + " ${stats_pivoted}")
                .put("category", params.getQcategory())
                .put("q1", params.getQq1())
                .put("q3", params.getQq3())
                .put("median", params.getQmedian())
                .put("minimumWhisker", minimumWhisker)
                .put("maximumWhisker", maximumWhisker)
                .put("stats_pivoted", statsPivoted)
                .build(), BOX_PLOT_BASE, params.uuid);
    }

    /**
     * Low outliers are raw values strictly below the category's minimum whisker. The result holds
     * their smallest value, largest value and count per category.
     */
    public static String getLowCountCte(BoxPlotSqlTemplateParams params) {
        return countCte(params, MIN_WHISKER, LOW_MIN, LOW_MAX, LOW_COUNT, "<", LOW_COUNT);
    }

    /**
     * High outliers are raw values strictly above the maximum whisker. A value equal to the
     * whisker is not counted here but can still become the maximum in getMaxValueCte.
     */
    public static String getHighCountCte(BoxPlotSqlTemplateParams params) {
        return countCte(params, MAX_WHISKER, HIGH_MIN, HIGH_MAX, HIGH_COUNT, ">", HIGH_COUNT);
    }

    /**
     * Joins each boxPlotBase category to its raw values and keeps those beyond the whisker. A
     * category without such values produces no row. So does a category whose whisker is NULL,
     * since the comparison is then unknown. getTableSource later reports a 0 count for such
     * categories.
     */
    private static String countCte(BoxPlotSqlTemplateParams params, String whisker, String min, String max, String count, String op, String alias) {
        String qwhisker = combineWithDots(params.getQboxPlotBase(), ENQUOTER.enquote(whisker));
        String qmin = ENQUOTER.enquote(min);
        String qmax = ENQUOTER.enquote(max);
        String qcount = ENQUOTER.enquote(count);
        String qbaseCategory = params.getQbaseCategory();
        String qrcategory = params.getQrcategory();
        String qboxPlotBase = params.getQboxPlotBase();
        String qrvalue = params.getQrvalue();
        String qrowData = params.getQrawData();
        return createCte(new StringTemplate(
                "SELECT " +
                        qbaseCategory + "," +
                        "  MIN(" + qrvalue + ") " + qmin + "," +
                        "  MAX(" + qrvalue + ") " + qmax + "," +
                        "  COUNT(" + qrvalue + ") " + qcount +
                        " FROM " + qboxPlotBase +
                        " LEFT JOIN " + qrowData + " ON " + qbaseCategory + " = " + qrcategory +
                        " WHERE " + qrvalue + " " + op + " " + qwhisker +
                        " GROUP BY " + qbaseCategory).build()
                , alias, params.uuid);

    }

    /**
     * The upper whisker end is the largest raw value from q3 up to the maximum whisker, inclusive.
     * Example: q3=20 and whisker 35 with values 22, 30 and 40 give maximum 30, while 40 is a high
     * outlier.
     */
    public static String getMaxValueCte(BoxPlotSqlTemplateParams params) {
        String qq3 = combineWithDots(params.getQboxPlotBase(), params.getQq3());
        String maxValue = valueSql(params, qq3, "max", MAXIMUM, "<=", ">=", MAX_WHISKER);
        return createCte(maxValue, MAX_VALUE, params.uuid);
    }

    /**
     * The lower whisker end is the smallest raw value from the minimum whisker up to q1, inclusive
     * at both ends.
     */
    public static String getMinValueCte(BoxPlotSqlTemplateParams params) {
        String qq1 = combineWithDots(params.getQboxPlotBase(), params.getQq1());
        String minValue = valueSql(params, qq1, "min", MINIMUM, ">=", "<=", MIN_WHISKER);
        return createCte(minValue, MIN_VALUE, params.uuid);
    }


    /**
     * op1 bounds the value by the whisker and op2 bounds it by the quartile q, and funcName
     * aggregates what remains per category. A category with no value in that range yields no row.
     */
    private static String valueSql(BoxPlotSqlTemplateParams params,
                                   String q, String funcName, String alias, String op1, String op2,
                                   String whisker) {
        String qwhisker = combineWithDots(params.getQboxPlotBase(), ENQUOTER.enquote(whisker));
        String qalias = ENQUOTER.enquote(alias);
        String qbaseCategory = params.getQbaseCategory();
        String qrcategory = params.getQrcategory();
        String qboxPlotBase = params.getQboxPlotBase();
        String qrvalue = params.getQrvalue();
        String qrowData = params.getQrawData();
        return new StringTemplate("SELECT "
                + qbaseCategory + ", " + funcName + "(" + qrvalue + ") " + qalias +
                " FROM " + qboxPlotBase +
                " LEFT JOIN " + qrowData + " ON " + qbaseCategory + " = " + qrcategory +
                " WHERE " + qrvalue + " " + op1 + " " + qwhisker + " AND "
                + qrvalue + " " + op2 + " " + q +
                " GROUP BY " + qbaseCategory).build();
    }

    /**
     * Returns base.<field> quoted, or the literal 1 when there is no category field, so every row
     * falls into one constant category.
     */
    private static String getCategoryRef(String categoryField) {
        return categoryField != null ? String.format("%s.%s", ENQUOTER.enquote(BASE), ENQUOTER.enquote(categoryField)) : "1";
    }

    /**
     * Joins two already-quoted identifiers into a qualified reference such as "t"."category".
     */
    private static String combineWithDots(String a, String b) {
        return new StringJoiner(".").add(a).add(b).toString();
    }

    /**
     * Wraps a query as <quoted name+uuid> AS (query), the form one entry of a WITH list takes.
     */
    private static String createCte(String mainPart, String name, String uuid) {
        return new StringTemplate("${name} AS (${mainPart})").put("name", ENQUOTER.enquote(name + uuid)).put("mainPart", mainPart).build();
    }

    /**
     * Lists the output fields with their names, aliases and types. Counts are INT and the other
     * statistics are DOUBLE.
     */
    public static List<HanaField> getStaticFields(HanaField categoryField) {
        List<HanaField> fields = new ArrayList<>();
        // With a category field, the category output takes that field's type. Without one, an OID
        // field named objectid takes its place, matching the category column that getTableSource
        // renames to objectid.
        if (categoryField != null) {
            fields.add(new HanaField.Builder(CATEGORY, categoryField.getType()).withAlias(CATEGORY).build());
        } else {
            fields.add(new HanaField.Builder(OUT_CATEGORY_OBJECTID, FieldType.OID).withAlias(OUT_CATEGORY_OBJECTID).build());
        }
        fields.add(new HanaField.Builder(LOW_MIN, FieldType.DOUBLE).withAlias(LOW_MIN).build());
        fields.add(new HanaField.Builder(LOW_MAX, FieldType.DOUBLE).withAlias(LOW_MAX).build());
        fields.add(new HanaField.Builder(LOW_COUNT, FieldType.INT).withAlias(LOW_COUNT).build());
        fields.add(new HanaField.Builder(MINIMUM, FieldType.DOUBLE).withAlias(MINIMUM).build());
        fields.add(new HanaField.Builder(MAXIMUM, FieldType.DOUBLE).withAlias(MAXIMUM).build());
        fields.add(new HanaField.Builder(Q1, FieldType.DOUBLE).withAlias(Q1).build());
        fields.add(new HanaField.Builder(MEDIAN, FieldType.DOUBLE).withAlias(MEDIAN).build());
        fields.add(new HanaField.Builder(Q3, FieldType.DOUBLE).withAlias(Q3).build());
        fields.add(new HanaField.Builder(HIGH_MIN, FieldType.DOUBLE).withAlias(HIGH_MIN).build());
        fields.add(new HanaField.Builder(HIGH_MAX, FieldType.DOUBLE).withAlias(HIGH_MAX).build());
        fields.add(new HanaField.Builder(HIGH_COUNT, FieldType.INT).withAlias(HIGH_COUNT).build());
        return fields;

    }

    /**
     * Holds the caller's inputs and the quoted identifiers derived from them, so that every
     * builder produces matching CTE and column names for one uuid.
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
         * These quoted names are the same for every instance. Only the identifiers built from uuid
         * in the constructor vary.
         */
        private final String qvalue = ENQUOTER.enquote(VALUE);
        private final String qrawData;
        private final String qcategory = ENQUOTER.enquote(CATEGORY);
        private final String qbase = ENQUOTER.enquote(BASE);
        private final String qmedian = ENQUOTER.enquote(MEDIAN);
        private final String qq1 = ENQUOTER.enquote(Q1);
        private final String qq3 = ENQUOTER.enquote(Q3);


        /**
         * categoryField may be null, and the builders then treat all rows as one category.
         * whiskerLength must be non-null for getBoxPlotBaseCte.
         */
        public BoxPlotSqlTemplateParams(String categoryField, String valueField, Double whiskerLength, String fromQuery, String uuid) {

            this.categoryField = categoryField;
            this.valueField = valueField;
            this.whiskerLength = whiskerLength;
            this.fromQuery = fromQuery;
            this.uuid = uuid;

            // The same uuid-suffixed names are used as CTE names by createCte, so these references
            // point at the CTEs the builders create.
            qboxPlotBase = ENQUOTER.enquote(BOX_PLOT_BASE + uuid);
            qrawData = ENQUOTER.enquote(RAW_DATA + uuid);

            // These are column references qualified by the boxPlotBase and raw_data CTE names.
            // countCte and valueSql use them in the join, filter and grouping.
            qbaseCategory = combineWithDots(ENQUOTER.enquote(BOX_PLOT_BASE + uuid), ENQUOTER.enquote(CATEGORY));

            qrcategory = combineWithDots(ENQUOTER.enquote(RAW_DATA + uuid), ENQUOTER.enquote(CATEGORY));
            qrvalue = combineWithDots(ENQUOTER.enquote(RAW_DATA + uuid), ENQUOTER.enquote(VALUE));
        }

        String getQbaseCategory() {
            return qbaseCategory;
        }

        String getValueField() {
            return valueField;
        }

        Double getWhiskerLength() {
            return whiskerLength;
        }

        String getQrcategory() {
            return qrcategory;
        }

        String getQvalue() {
            return qvalue;
        }

        String getQboxPlotBase() {
            return qboxPlotBase;
        }

        String getQrvalue() {
            return qrvalue;
        }

        String getQrawData() {
            return qrawData;
        }

        String getQcategory() {
            return qcategory;
        }

        String getCategoryField() {
            return categoryField;
        }

        String getFromQuery() {
            return fromQuery;
        }

        String getQbase() {
            return qbase;
        }

        String getQq1() {
            return qq1;
        }

        String getQq3() {
            return qq3;
        }

        String getQmedian() {
            return qmedian;
        }
    }
}
