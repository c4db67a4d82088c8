/*
 * Builds the Oracle SQL for a box plot as a chain of named common table expressions, each named
 * with a per-request uuid suffix, plus a final SELECT that joins them. The raw data CTE takes
 * category and value from the caller's query. The base stats CTE numbers the values in each
 * category and marks the quartile positions. The pivoted CTE turns those into q1, median and q3
 * columns, and the box plot base CTE adds the whisker bounds. The outlier count CTEs and the min
 * and max value CTEs then join raw data against those bounds, and getTableSource left-joins
 * everything to the box plot base. One BoxPlotSqlTemplateParams instance should feed every builder
 * so that all of them agree on the quoted names, and each CTE can only refer to CTEs defined
 * before it.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.dataset.OracleField;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;
import static java.util.Arrays.asList;

/**
 * SQL and expressions utils to get box plot tool data
 */
public final class BoxPlotUtils {

  /**
   * Used as a CTE column alias, as an output field name and as that field's alias in
   * getStaticFields.
   */
  public static final String CATEGORY = "category";
  public static final String OUT_CATEGORY_OBJECTID = "objectid";

  /**
   * Names used as column aliases; the table-like ones (RAW_DATA, BASE_STATS, STATS_PIVOTED,
   * BOX_PLOT_BASE and the count and value names) also become CTE names once the uuid is appended.
   */
  static final String VALUE = "value";
  static final String BASE = "base";
  static final String RAW_DATA = "raw_data";
  static final String BASE_STATS = "base_stats";
  static final String STATS_PIVOTED = "stats_pivoted";
  static final String BOX_PLOT_BASE = "boxPlotBase";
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
  static final String MEDIAN = "median";
  static final String Q1 = "q1";
  static final String Q3 = "q3";

  /**
   * Holds static builders only, so it is never instantiated.
   */
  private BoxPlotUtils() {
  }

  public static String getTableSource(BoxPlotSqlTemplateParams params) {
    // Table references carry the uuid so they match the names createCte gave each CTE; columns are
    // read through the separate *Col keys, which hold the plain quoted aliases from the CTE column
    // lists.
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
    // LEFT JOINs keep every category from the box plot base even when it has no outliers. In that
    // case the count CTE has no row for it, so lowMin and lowMax come back null and COALESCE turns
    // the null count into 0.
    return new StringTemplate("SELECT "
            + " ${boxPlotBase}.${category}, "
            + " ${lowCount}.${lowMin}, "
            + " ${lowCount}.${lowMax}, "
            + " COALESCE ( ${lowCount}.${lowCountCol} , 0 ) AS ${lowCountCol}, "
            + " ${minValue}.${minimumCol}, "
            + " ${boxPlotBase}.${q1}, "
            + " ${boxPlotBase}.${median}, "
            + " ${boxPlotBase}.${q3}, "
            + " ${maxValue}.${maximumCol}, "
            + " ${highCount}.${highMinCol}, "
            + " ${highCount}.${highMaxCol}, "
            + " COALESCE ( ${highCount}.${highCountCol} , 0 ) AS ${highCountCol}"
            + " FROM "
            + " ${boxPlotBase}"
            + " LEFT JOIN "
            + " ${lowCount} ON ${boxPlotBase}.${category} = ${lowCount}.${category}"
            + " LEFT JOIN "
            + " ${highCount} ON ${boxPlotBase}.${category} = ${highCount}.${category}"
            + " LEFT JOIN "
            + " ${maxValue} ON ${boxPlotBase}.${category} = ${maxValue}.${category}"
            + " LEFT JOIN "
            + " ${minValue} ON ${boxPlotBase}.${category} = ${minValue}.${category}"
            + "ORDER BY"
            + "${boxPlotBase}.${category}"
    )
            .put("lowCountCol", ENQUOTER.enquote("lowCount"))
            .put("minimumCol", ENQUOTER.enquote("minimum"))
            .put("maximumCol", ENQUOTER.enquote("maximum"))
            .put("highMinCol", ENQUOTER.enquote("highMin"))
            .put("highMaxCol", ENQUOTER.enquote("highMax"))
            .put("highCountCol", ENQUOTER.enquote("highCount"))
            .put("higCol", ENQUOTER.enquote("highMax"))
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
   * Wraps the caller's query as a subquery aliased base and keeps only a category column and a
   * value column. Without a category field the category is the constant 1, so all rows form one
   * group, e.g. SELECT 1 "category", base."price" "value" FROM (...) base.
   */
  public static String getRawDataCte(BoxPlotSqlTemplateParams params) {
    // Builds base.<quoted value field>; the base prefix matches the alias that getQbase returns.
    String valueRef = combineWithDots(params.getQbase(), ENQUOTER.enquote(params.getValueField()));
    return createCte(new StringTemplate(
            "SELECT "
                    + "${category} ${qcategory}, "
                    + "${value} ${qvalue} "
                    + "FROM "
                    + "(${baseQuery}) "
                    + "${base}")
                    .put("category", getCategoryRef(params.getCategoryField()))
                    .put("qcategory", params.getQcategory())
                    .put("value", valueRef)
                    .put("qvalue", params.getQvalue())
                    .put("baseQuery", params.getFromQuery())
                    .put("base", params.getQbase())
                    .build(),
            RAW_DATA + params.uuid,
            asList(CATEGORY, VALUE)
                    .stream()
                    .map(ENQUOTER::enquote)
                    .collect(Collectors.joining(","))
    );
  }

  /**
   * The inner t query numbers the non-null values of each category in ascending order, and the
   * count query gives c, the number of non-null values per category. The two are joined on
   * category and each row is labelled by getBaseStatsSelect. Rows are grouped by category and
   * label, and AVG merges the two middle rows that even counts produce. The outer filter drops
   * rows whose label is null, meaning they sit at no quartile position.
   */
  public static String getBaseStatsCte(BoxPlotSqlTemplateParams params) {
    String qq = ENQUOTER.enquote("q");
    String qv = ENQUOTER.enquote("v");
    String qc = ENQUOTER.enquote("c");
    String qt = ENQUOTER.enquote("t");
    String qx = ENQUOTER.enquote("x");
    String qrow = ENQUOTER.enquote("row");
    String qcount = ENQUOTER.enquote("count");

    // The GROUP BY repeats the whole label expression because the label gets no column name until
    // the outer query.
    return createCte(new StringTemplate(
            "SELECT "
                    + "${category}, "
                    + "${q}, "
                    + "${v} "
                    + "FROM ("
                    + "  SELECT "
                    + getBaseStatsSelect(params) + "    "
                    + "${q},"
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
                    + "  GROUP BY "
                    + getBaseStatsSelect(params)
                    + ") ${x}"
                    + " WHERE "
                    + " ${x}.${q} IS NOT NULL")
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
            BASE_STATS + params.uuid,
            asList(CATEGORY, "q", "v").stream().map(ENQUOTER::enquote).collect(Collectors.joining(",")));
  }

  /**
   * Returns the category reference and a CASE that labels a numbered row; the first matching WHEN
   * wins and unmatched rows get null. With c below 5 every row becomes 'none', so stats_pivoted
   * finds no quartiles for that category and its statistics stay null. AND binds tighter than OR,
   * so each WHEN reads as (even-count test) OR (odd-count test). For c=8: q1 is rows 2 and 3
   * (between 2 and 3), the median is rows 4 and 5, and q3 is rows 6 and 7. For c=9: q1 is row 3
   * (FLOOR and ROUND of 3.25), the median is row 5 (ROUND of 4.5) and q3 is row 7.
   */
  static String getBaseStatsSelect(BoxPlotSqlTemplateParams params) {
    String qtCategory = combineWithDots(ENQUOTER.enquote("t"), params.getQcategory());
    String qc = ENQUOTER.enquote("c");
    String qrow = ENQUOTER.enquote("row");
    return new StringTemplate(
            "${qtCategory}, "
                    + "CASE "
                    + " WHEN "
                    + "  ${c} < 5 "
                    + " THEN "
                    + "  'none' "
                    + " WHEN "
                    + "  (${row} BETWEEN ${c} / 4.0 AND ${c} / 4.0 + 1 AND MOD(${c},2) = 0) OR "
                    + "  (${row} = FLOOR(${c} / 4.0 + 1) OR ${row} = ROUND(${c} / 4.0 + 1 , 0)) "
                    + "   AND MOD(${c},2) > 0 "
                    + " THEN "
                    + "  'q1' "
                    + " WHEN "
                    + "  ((${row} = ${c} / 2 OR ${row} = ${c} / 2 + 1) AND MOD(${c},2) = 0 ) "
                    + "   OR ${row} = ROUND(${c} / 2, 0) "
                    + " THEN "
                    + "  'median' "
                    + " WHEN "
                    + "  (${row} BETWEEN ${c} * 3.0 / 4 AND ${c} * 3.0 / 4 + 1 AND MOD(${c},2) = 0) "
                    + "   OR (${row} = FLOOR(${c} / 4.0 * 3 + 1) OR ${row} = ROUND(${c} / 4.0 * 3 , 0)) "
                    + "   AND MOD(${c},2) > 0 "
                    + " THEN "
                    + "  'q3'"
                    + " END "
    )
            .put("qtCategory", qtCategory)
            .put("c", qc)
            .put("row", qrow)
            .build();
  }

  /**
   * Turns base_stats, which has one row per category and label, into one row per category with q1,
   * median and q3 columns. Within a category each label occurs once, so MAX over a CASE picks that
   * single value and ignores the nulls from the other rows.
   */
  public static String getStatsPivotedCte(BoxPlotSqlTemplateParams params) {
    String qq = ENQUOTER.enquote("q");
    String qv = ENQUOTER.enquote("v");
    // The first pass fills only the q and v names; the result is reused below as a template whose
    // alias and qualified_alias are filled once per statistic.
    String Stats_Pivot = new StringTemplate(
            "MAX("
                    + " CASE"
                    + "  WHEN"
                    + "    ${q} = '${alias}'"
                    + "  THEN"
                    + "    ${v}"
                    + "  ELSE"
                    + "    NULL END) AS ${qualified_alias}")
            .put("q", qq)
            .put("v", qv)
            .build();
    // Joins the three pivot expressions, so the CTE's select list order is q1, median, q3,
    // matching its column list.
    String args = new StringJoiner(", ")
            .add(new StringTemplate(Stats_Pivot)
                    .put("alias", Q1)
                    .put("qualified_alias", params.getQq1())
                    .build())
            .add(new StringTemplate(Stats_Pivot)
                    .put("alias", MEDIAN)
                    .put("qualified_alias", params.getQmedian())
                    .build())
            .add(new StringTemplate(Stats_Pivot)
                    .put("alias", Q3)
                    .put("qualified_alias", params.getQq3())
                    .build())
            .toString();
    // This name matches the one getBaseStatsCte passed to createCte.
    String baseStats = ENQUOTER.enquote(BASE_STATS + params.uuid);
    return createCte(new StringTemplate("SELECT "
            + "${category}, " + args + " "
            + "FROM ${base_stats} "
            + "GROUP BY ${category}")
            .put("category", params.getQcategory())
            .put("base_stats", baseStats)
            .build(),
            STATS_PIVOTED + params.uuid,
            asList(CATEGORY, Q1, MEDIAN, Q3).stream().map(ENQUOTER::enquote).collect(Collectors.joining(",")));
  }

  /**
   * Adds Tukey-style whisker bounds: minimumWhisker is q1 minus the interquartile range times the
   * whisker length, and maximumWhisker is q3 plus that product. Example: q1=10, q3=20 and length
   * 1.5 give -5 and 35. whiskerLength must not be null, since doubleValue is called on it.
   */
  public static String getBoxPlotBaseCte(BoxPlotSqlTemplateParams params) {
    // The partly filled template keeps arg, op and value open so it can serve both whiskers.
    String whiskerTemplate = new StringTemplate("(${arg} ${op} ( ( ${q3} - ${q1} ) * ${value} ))")
            .put("q1", params.getQq1())
            .put("q3", params.getQq3())
            .build();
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
            + " ${q3},"
            + q3Whisker
            + "  ${maximumWhisker} "
            + "FROM "
            + " ${stats_pivoted}")
            .put("category", params.getQcategory())
            .put("q1", params.getQq1())
            .put("q3", params.getQq3())
            .put("median", params.getQmedian())
            .put("minimumWhisker", minimumWhisker)
            .put("maximumWhisker", maximumWhisker)
            .put("stats_pivoted", statsPivoted)
            .build(),
            BOX_PLOT_BASE + params.uuid,
            asList(CATEGORY, MIN_WHISKER, Q1, MEDIAN, Q3, MAX_WHISKER).stream().map(ENQUOTER::enquote).collect(Collectors.joining(","))
    );
  }

  /**
   * Summarises the values strictly below the lower whisker of their category.
   */
  public static String getLowCountCte(BoxPlotSqlTemplateParams params) {
    return countCte(params, MIN_WHISKER, LOW_MIN, LOW_MAX, LOW_COUNT, "<", LOW_COUNT);
  }

  /**
   * Summarises the values strictly above the upper whisker of their category.
   */
  public static String getHighCountCte(BoxPlotSqlTemplateParams params) {
    return countCte(params, MAX_WHISKER, HIGH_MIN, HIGH_MAX, HIGH_COUNT, ">", HIGH_COUNT);
  }

  /**
   * Joins each box plot base category to its raw rows and keeps the values beyond the whisker
   * according to op, then takes MIN, MAX and COUNT per category. Categories with null whiskers,
   * such as those with fewer than 5 values, fail the comparison and produce no row. The CTE's
   * column list renames the output to category, min, max and count in that order.
   */
  public static String countCte(BoxPlotSqlTemplateParams params, String whisker, String min, String max, String count, String op, String alias) {
    String qwhisker = combineWithDots(params.getQboxPlotBase(), ENQUOTER.enquote(whisker));
    String qmin = ENQUOTER.enquote(min);
    String qmax = ENQUOTER.enquote(max);
    String qcount = ENQUOTER.enquote(count);
    String qbaseCategory = params.getQbaseCategory();
    String qrcategory = params.getQrcategory();
    String qboxPlotBase = params.getQboxPlotBase();
    String qrvalue = params.getQrvalue();
    String qrowData = params.getQrawData();
    // When the source query uses a spatial predicate, the Oracle materialize hint is added right
    // after SELECT in this CTE.
    String hint = params.needMaterializeHint() ? "/*+ materialize */ " : "";

    return createCte(new StringTemplate("SELECT "
            + hint
            + qbaseCategory + " \"category\", "
            + " MIN(" + qrvalue + ") " + qmin + ", "
            + " MAX(" + qrvalue + ") " + qmax + ", "
            + " COUNT(" + qrvalue + ") " + qcount + " "
            + "FROM " + qboxPlotBase + " "
            + "LEFT JOIN " + qrowData + " "
            + "ON " + qbaseCategory + " = " + qrcategory + " "
            + "WHERE " + qrvalue + " " + op + " " + qwhisker + " "
            + "GROUP BY " + qbaseCategory)
            .build(),
            alias + params.uuid,
            asList(CATEGORY, min, max, count).stream().map(ENQUOTER::enquote).collect(Collectors.joining(","))
    );
  }

  /**
   * Finds the largest value at or above q3 that does not exceed the upper whisker. Example: with
   * q3=20, whisker 35 and values 22, 30 and 40, the result is 30.
   */
  public static String getMaxValueCte(BoxPlotSqlTemplateParams params) {
    String qq3 = combineWithDots(params.getQboxPlotBase(), params.getQq3());
    String maxValue = valueSql(params, qq3, "max", MAXIMUM, "<=", ">=", MAX_WHISKER);

    return createCte(maxValue,
            MAX_VALUE + params.uuid,
            asList(CATEGORY, MAXIMUM).stream().map(ENQUOTER::enquote).collect(Collectors.joining(","))
    );
  }

  /**
   * Finds the smallest value at or below q1 that is not below the lower whisker. Example: with
   * q1=10, whisker -5 and values -8, 2 and 7, the result is 2.
   */
  public static String getMinValueCte(BoxPlotSqlTemplateParams params) {
    String qq1 = combineWithDots(params.getQboxPlotBase(), params.getQq1());
    String minValue = valueSql(params, qq1, "min", MINIMUM, ">=", "<=", MIN_WHISKER);

    return createCte(minValue,
            MIN_VALUE + params.uuid,
            asList(CATEGORY, MINIMUM).stream().map(ENQUOTER::enquote).collect(Collectors.joining(","))
    );
  }

  /**
   * funcName is applied to raw values that lie between the whisker (op1) and the quartile q (op2),
   * grouped by the box plot base category. The category is selected without an alias; the column
   * list given to createCte names it.
   */
  static String valueSql(BoxPlotSqlTemplateParams params, String q, String funcName, String alias, String op1, String op2, String whisker) {
    String qwhisker = combineWithDots(params.getQboxPlotBase(), ENQUOTER.enquote(whisker));
    String qalias = ENQUOTER.enquote(alias);
    String qbaseCategory = params.getQbaseCategory();
    String qrcategory = params.getQrcategory();
    String qboxPlotBase = params.getQboxPlotBase();
    String qrvalue = params.getQrvalue();
    String qrowData = params.getQrawData();
    String hint = params.needMaterializeHint() ? "/*+ materialize */ " : "";
    return new StringTemplate("SELECT "
            + hint
            + qbaseCategory + ", "
            + funcName + "(" + qrvalue + ") " + qalias + " "
            + "FROM " + qboxPlotBase + " "
            + "LEFT JOIN " + qrowData + " "
            + "ON " + qbaseCategory + " = " + qrcategory + " "
            + "WHERE " + qrvalue + " " + op1 + " " + qwhisker + " "
            + "AND " + qrvalue + " " + op2 + " " + q + " "
            + "GROUP BY " + qbaseCategory)
            .build();
  }

  /**
   * A null field yields the constant 1, which puts every row into a single category; otherwise the
   * quoted field is prefixed with the base alias of the raw data subquery.
   */
  static String getCategoryRef(String categoryField) {
    return categoryField != null ? String.format("base.%s", ENQUOTER.enquote(categoryField)) : "1";
  }

  /**
   * Joins two already quoted parts as a.b and adds no quoting of its own.
   */
  static String combineWithDots(String a, String b) {
    return new StringJoiner(".").add(a).add(b).toString();
  }

  /**
   * Produces a "name" (aliases) AS (query) fragment for a WITH clause. The name is quoted here, so
   * callers pass it unquoted with the uuid appended.
   */
  static String createCte(String mainPart, String name, String aliases) {
    return new StringTemplate("${name} (${aliases}) AS (${mainPart})").put("name", ENQUOTER.enquote(name)).put("aliases", aliases).put("mainPart", mainPart).build();
  }

  /**
   * Describes the output columns: category appears only when a category field is given and keeps
   * that field's type, the two counts are INT, and every other statistic is DOUBLE.
   */
  public static List<OracleField> getStaticFields(OracleField categoryField) {
    List<OracleField> fields = new ArrayList<>();
    if (categoryField != null) {
      fields.add(new OracleField.Builder(CATEGORY, categoryField.getType()).withAlias(CATEGORY).build());
    }
    fields.add(new OracleField.Builder(LOW_MIN, FieldType.DOUBLE).withAlias(LOW_MIN).build());
    fields.add(new OracleField.Builder(LOW_MAX, FieldType.DOUBLE).withAlias(LOW_MAX).build());
    fields.add(new OracleField.Builder(LOW_COUNT, FieldType.INT).withAlias(LOW_COUNT).build());
    fields.add(new OracleField.Builder(MINIMUM, FieldType.DOUBLE).withAlias(MINIMUM).build());
    fields.add(new OracleField.Builder(MAXIMUM, FieldType.DOUBLE).withAlias(MAXIMUM).build());
    fields.add(new OracleField.Builder(Q1, FieldType.DOUBLE).withAlias(Q1).build());
    fields.add(new OracleField.Builder(MEDIAN, FieldType.DOUBLE).withAlias(MEDIAN).build());
    fields.add(new OracleField.Builder(Q3, FieldType.DOUBLE).withAlias(Q3).build());
    fields.add(new OracleField.Builder(HIGH_MIN, FieldType.DOUBLE).withAlias(HIGH_MIN).build());
    fields.add(new OracleField.Builder(HIGH_MAX, FieldType.DOUBLE).withAlias(HIGH_MAX).build());
    fields.add(new OracleField.Builder(HIGH_COUNT, FieldType.INT).withAlias(HIGH_COUNT).build());
    return fields;
  }

  /**
   * Computes every quoted table and column name once from the uuid so that all CTE builders refer
   * to the same names; different uuids give different CTE names.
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
     * Plain quoted column aliases carry no uuid, since they are only read through table names that
     * already do.
     */
    private final String qvalue = ENQUOTER.enquote(VALUE);
    private final String qrawData;
    private final String qcategory = ENQUOTER.enquote(CATEGORY);
    private final String qmedian = ENQUOTER.enquote(MEDIAN);
    private final String qq1 = ENQUOTER.enquote(Q1);
    private final String qq3 = ENQUOTER.enquote(Q3);
    /**
     * Set only in the constructor; it decides whether count and value CTEs carry the materialize
     * hint.
     */
    private boolean hasSpatialFilter;

    public BoxPlotSqlTemplateParams(String categoryField, String valueField, Double whiskerLength,
                                    String fromQuery, String uuid) {
      this.categoryField = categoryField;
      this.valueField = valueField;
      this.whiskerLength = whiskerLength;
      this.fromQuery = fromQuery;
      this.uuid = uuid;
      // Stores quoted CTE names; the unquoted forms are rebuilt with the same uuid wherever
      // createCte names these CTEs.
      this.qboxPlotBase = ENQUOTER.enquote(BOX_PLOT_BASE + uuid);
      this.qrawData = ENQUOTER.enquote(RAW_DATA + uuid);
      // Qualified column references such as "boxPlotBase<uuid>"."category", used in joins, filters
      // and grouping.
      this.qbaseCategory = combineWithDots(ENQUOTER.enquote(BOX_PLOT_BASE + uuid), ENQUOTER.enquote(CATEGORY));
      this.qrcategory = combineWithDots(ENQUOTER.enquote(RAW_DATA + uuid), ENQUOTER.enquote(CATEGORY));
      this.qrvalue = combineWithDots(ENQUOTER.enquote(RAW_DATA + uuid), ENQUOTER.enquote(VALUE));

      // The [\s\S]* on both sides lets the pattern match anywhere, including across line breaks,
      // so this is a case-sensitive test for whether the query contains any listed spatial
      // function. Example: a query containing SDO_INSIDE(...) turns the hint on. fromQuery must
      // not be null.
      if (fromQuery.matches("[\\s\\S]*(SDO_ANYINTERACT|SDO_CONTAINS|SDO_COVEREDBY|SDO_INSIDE|SDO_TOUCH|SDO_OVERLAPBDYDISJOINT|" +
              "ST_Intersects|ST_Contains|ST_Within|ST_Overlaps|ST_EnvIntersects|ST_Crosses|ST_Touches)[\\s\\S]*")) {
        hasSpatialFilter = true;
      }

    }

    public boolean needMaterializeHint() {
      return hasSpatialFilter;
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

    /**
     * Returns the unquoted alias base, which getRawDataCte uses both to alias the subquery and to
     * prefix the value column.
     */
    public String getQbase() {
      return BASE;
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
}
