/*
 * Generates SQL text, through the SQLDialect abstraction, that computes box-plot statistics:
 * quartiles, whisker ends and low/high outlier ranges, either per category or for all rows when no
 * category field is given. createCommonTableExpressions returns eight CTE definitions in
 * dependency order: base values, ranked details, windowed quartiles, a pivoted row holding whisker
 * bounds, then outlier and whisker-end aggregates that join the pivoted stats back to the base
 * rows. resultQuery joins those CTEs into the final column set. The CTE names are created once per
 * instance, so resultQuery only lines up with CTEs built by the same instance.
 * generateInlineResultQuery instead turns statistics already held in Java maps into a UNION ALL of
 * constant rows with the same columns.
 */
package com.esri.insights.connector.jdbc.tools.boxplot;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.utils.IdentifierGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Holds only final fields set in the constructor, so one instance gives the same CTE names and
 * category mode to every method it builds SQL for.
 */
public final class BoxPlotQueryGenerator {

    // Box Plot attributes
    public static final String CATEGORY = "category";
    public static final String CATEGORY_OBJECTID = "objectid";

    public static final String LOWMIN = "lowMin";
    public static final String LOWMAX = "lowMax";
    public static final String LOWCOUNT = "lowCount";

    public static final String MINIMUM = "minimum";
    public static final String Q1 = "q1";
    public static final String QQ1 = "qq1";
    public static final String MEDIAN = "median";
    public static final String Q3 = "q3";
    public static final String QQ3 = "qq3";
    public static final String MAXIMUM = "maximum";

    public static final String HIGHMIN = "highMin";
    public static final String HIGHMAX = "highMax";
    public static final String HIGHCOUNT = "highCount";

    /**
     * Internal column names used between the CTEs; they never appear in the final result columns.
     */
    private static final String TOTAL = "total";
    private static final String VALUE = "value";
    private static final String ROW_NUMBER = "row_number";
    private static final String MINIMUM_WHISKER = "minimumWhisker";
    private static final String MAXIMUM_WHISKER = "maximumWhisker";
    private static final String STATS = "stats";

    private final SQLDialect sqlDialect;
    /**
     * CTE names shared by every builder method; each method refers to earlier CTEs through these
     * fields.
     */
    private final BoxPlotCTENameInfo names;
    private final String categoryField;
    /**
     * Empty when there is no category, so createCommonTableExpression filters it out of each alias
     * list instead of emitting a blank column.
     */
    private final String categoryAlias;

    /**
     * A null categoryField selects single-box mode, in which every builder drops the category
     * column and the GROUP BY clauses.
     */
    public BoxPlotQueryGenerator(SQLDialect sqlDialect, String categoryField) {
        this.sqlDialect = sqlDialect;
        this.categoryField = categoryField;
        this.categoryAlias = categoryField != null ? CATEGORY : "";
        // Caps the generated CTE names at the dialect's maximum identifier length.
        IdentifierGenerator identifierGenerator = new IdentifierGenerator(sqlDialect.getIdentifierSetting().getMaxLength());
        this.names = new BoxPlotCTENameInfo(identifierGenerator);
    }

    /**
     * Returns bare "name (aliases) AS (query)" entries with no WITH keyword; the list order must
     * be kept because each entry reads from entries before it (details from base, quartiles from
     * details, stats from quartiles, and the last four from stats and base).
     */
    public List<String> createCommonTableExpressions(String valueField, String sourceQuery, Double whiskerLength) {
        List<String> ctes = new ArrayList<>();
        ctes.add(baseCTE(valueField, sourceQuery));
        ctes.add(detailsCTE());
        ctes.add(quartilesCTE());
        ctes.add(pivotedStatsCTE(whiskerLength));
        ctes.add(lowOutliersCTE());
        ctes.add(highOutliersCTE());
        ctes.add(whiskerMaximumCTE());
        ctes.add(whiskerMinimumCTE());
        return ctes;
    }

    /**
     * Passes false for ordering, since row order inside a CTE is not used; ranking happens later
     * in detailsCTE.
     */
    private String baseCTE(String valueField, String fromQuery) {
        // This query contains all the values and groups
        return createCommonTableExpression(names.baseName, List.of(categoryAlias, VALUE), baseQuery(valueField, fromQuery, false));
    }


    /**
     * Emits the column alias list only when the dialect supports named CTE columns; otherwise it
     * emits nothing, and the AS aliases inside each SELECT give the column names instead.
     */
    private String createCommonTableExpression(String cteName, List<String> columnAliases, String definition) {
        // Blank aliases are dropped before quoting, so with no category the list ["", "value"]
        // becomes ("value") in the dialect's quoting.
        return new StringTemplate("${name} ${aliases} AS (${mainPart})")
                .put("name", sqlDialect.enquote(cteName))
                .put("aliases", sqlDialect.supportCapability(Capabilities.NAMED_PARAMETERS_COMMON_TABLE_EXPRESSION)
                        ? columnAliases.stream().filter(Predicate.not(String::isBlank))
                        .map(sqlDialect::enquote)
                        .collect(Collectors.joining(",", "(", ")"))
                        : "")
                .put("mainPart", definition).build();
    }

    /**
     * Reduces the quartiles CTE to one row per category, adds whisker bounds from the raw q1/q3,
     * and exposes null-guarded quartiles as qq1/median/qq3.
     */
    private String pivotedStatsCTE(Double whiskerLength) {

        SQLFunction caseWhen = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE);
        // quartiles are only reported for groups with more than 4 values
        String countCheck = String.format("%s>4", sqlDialect.enquote(TOTAL));

        StringTemplate def;
        if (categoryField != null) {
            // GROUP BY lists the quartile columns because quartilesCTE repeats the same values on
            // every row of a category; grouping by them collapses those copies into a single row.
            def = new StringTemplate("SELECT ${category}, " + "${q1} - (${q3} - ${q1}) * ${whiskerLength} AS ${minWhisker}," + " ${casewhenQ1} AS ${qq1}," + " ${casewhenMedian} AS ${median}," + " ${casewhenQ3} AS ${qq3}," + " ${q3} + (${q3} - ${q1}) * ${whiskerLength} AS ${maxWhisker} FROM ${from} GROUP BY ${category}, ${q1}, ${median}, ${q3}, ${total}").put("category", sqlDialect.enquote(CATEGORY));
        } else {
            def = new StringTemplate("SELECT " + "${q1} - (${q3} - ${q1}) * ${whiskerLength} AS ${minWhisker}," + " ${casewhenQ1} AS ${qq1}," + " ${casewhenMedian} AS ${median}," + " ${casewhenQ3} AS ${qq3}," + " ${q3} + (${q3} - ${q1}) * ${whiskerLength} AS ${maxWhisker} FROM ${from} GROUP BY ${q1}, ${median}, ${q3}, ${total}");
        }

        // Whiskers reach whiskerLength times the interquartile range beyond each quartile: q1=10,
        // q3=20, whiskerLength=1.5 gives minimumWhisker 10-10*1.5=-5 and maximumWhisker 20+15=35.
        // They use the raw q1/q3, so they are set even when the guarded quartiles are null.
        String sql = def
                .put("whiskerLength", whiskerLength)
                .put("minWhisker", sqlDialect.enquote(MINIMUM_WHISKER))
                .put("q1", sqlDialect.enquote(Q1))
                .put("qq1", sqlDialect.enquote(QQ1))
                .put("median", sqlDialect.enquote(MEDIAN))
                .put("q3", sqlDialect.enquote(Q3))
                .put("qq3", sqlDialect.enquote(QQ3))
                .put("maxWhisker", sqlDialect.enquote(MAXIMUM_WHISKER))
                .put("casewhenQ1", caseWhen.translate(countCheck, sqlDialect.enquote(Q1), "null"))
                .put("casewhenMedian", caseWhen.translate(countCheck, sqlDialect.enquote(MEDIAN), "null"))
                .put("casewhenQ3", caseWhen.translate(countCheck, sqlDialect.enquote(Q3), "null"))
                .put("from", sqlDialect.enquote(names.quartilesName))
                .put("total", sqlDialect.enquote(TOTAL))
                .build();

        return createCommonTableExpression(names.pivotedName, List.of(categoryAlias, MINIMUM_WHISKER, QQ1, MEDIAN, QQ3, MAXIMUM_WHISKER), sql);
    }

    /*
     *
     *   information from detailsCTE is used for quartilesCTE
     *   information from quartilesCTE is used for pivotedStatsCTE
     * */

    // sort and filter
    private String detailsCTE() {
        // Ranks the non-null values by ascending value (per category when grouped) and attaches
        // each partition's count as total; quartilesCTE picks rows by these ranks.
        String rownum;
        String sumOver;
        StringTemplate sql;
        if (categoryField != null) {
            rownum = sqlDialect.createSql(SQLFunctionName.PARTITIONED_ROW_NUMBER, sqlDialect.enquote(CATEGORY), sqlDialect.enquote(VALUE));
            // Summing the constant 1 over the partition yields the row count of each category,
            // repeated on every row.
            sumOver = sqlDialect.createSql(SQLFunctionName.PARTITIONED_SUM_OVER, 1, sqlDialect.enquote(CATEGORY));
            // The null filter is applied before the window functions run, so both row_number and
            // total count only non-null values.
            sql = new StringTemplate("SELECT ${category}, ${value}, ${rn} AS ${row_number}, ${sum} AS ${total} FROM ${from} WHERE ${value} is not null").put("category", sqlDialect.enquote(CATEGORY));
        } else {
            rownum = sqlDialect.createSql(SQLFunctionName.ROW_NUMBER, sqlDialect.enquote(VALUE));
            sumOver = sqlDialect.createSql(SQLFunctionName.SUM_OVER, 1);
            sql = new StringTemplate("SELECT ${value}, ${rn} AS ${row_number}, ${sum} AS ${total} FROM ${from} WHERE ${value} is not null");
        }

        String def = sql
                .put("value", sqlDialect.enquote(VALUE))
                .put("rn", rownum)
                .put("row_number", sqlDialect.enquote(ROW_NUMBER))
                .put("sum", sumOver)
                .put("total", sqlDialect.enquote(TOTAL))
                .put("from", sqlDialect.enquote(names.baseName)).build();

        return createCommonTableExpression(names.detailsName, List.of(categoryAlias, VALUE, ROW_NUMBER, TOTAL), def);
    }


    /**
     * No GROUP BY here: each q1/median/q3 expression is a windowed average, so every details row
     * carries its partition's quartiles and pivotedStatsCTE collapses them.
     */
    private String quartilesCTE() {
        StringTemplate sql;
        if (categoryField != null) {
            // Names in the alias list must stay in the same order as the SELECT columns, because
            // positional CTE aliases rename them.
            sql = new StringTemplate("SELECT ${category},${total},${q1q} AS ${q1},${medianq} AS ${median},${q3q} AS ${q3} " + "FROM ${from}").put("category", sqlDialect.enquote(CATEGORY));
        } else {
            sql = new StringTemplate("SELECT ${total},${q1q} AS ${q1},${medianq} AS ${median},${q3q} AS ${q3} " + "FROM ${from}");
        }

        String def = sql
                .put("total", sqlDialect.enquote(TOTAL))
                .put("q1q", q1Query())
                .put("q1", sqlDialect.enquote(Q1))
                .put("medianq", medianQuery())
                .put("median", sqlDialect.enquote(MEDIAN))
                .put("q3q", q3Query())
                .put("q3", sqlDialect.enquote(Q3))
                .put("from", sqlDialect.enquote(names.detailsName)).build();

        return createCommonTableExpression(names.quartilesName, List.of(categoryAlias, TOTAL, Q1, MEDIAN, Q3), def);
    }

    /**
     * Builds a windowed average of the values whose rank falls at the lower-quartile position; all
     * other rows contribute null, which AVG skips.
     */
    private String q1Query() {
        SQLFunction mod = sqlDialect.getFunction(SQLFunctionName.MOD);
        SQLFunction divide = sqlDialect.getFunction(SQLFunctionName.DIVIDE);
        // The divisor is a double, aiming for a fractional quotient such as 10/4 = 2.5 rather than
        // integer division.
        String totalDividedBy4 = divide.translate(sqlDialect.enquote(TOTAL), 4D);

        // Even totals take ranks in [total/4, total/4 + 1]: total=8 gives [2,3], so ranks 2 and 3
        // are averaged; total=10 gives [2.5,3.5], so only rank 3 is picked.
        String evenConditionSql = new StringTemplate("${mod} = 0 AND ${row_number} >= ${exp} AND ${row_number} <= ${exp} + 1")
                .put("row_number", sqlDialect.enquote(ROW_NUMBER))
                .put("mod", mod.translate(sqlDialect.enquote(TOTAL), 2))
                .put("exp", totalDividedBy4)
                .build();

        SQLFunction floor = sqlDialect.getFunction(SQLFunctionName.FLOOR);
        SQLFunction round = sqlDialect.getFunction(SQLFunctionName.ROUND);
        // Odd totals take floor(total/4 + 1) and round(total/4 + 1): total=7 gives 2.75, so ranks
        // 2 and 3; total=9 gives 3.25, so rank 3 alone.
        String oddConditionSql = new StringTemplate("${mod} = 1 AND (${row_number} = ${floorExp} OR ${row_number} = ${r})")
                .put("row_number", sqlDialect.enquote(ROW_NUMBER))
                .put("mod", mod.translate(sqlDialect.enquote(TOTAL), 2))
                .put("floorExp", floor.translate(totalDividedBy4 + " + 1"))
                .put("r", round.translate(totalDividedBy4 + "+ 1"))
                .build();

        SQLFunction caseWhen = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE);

        // Multiplying by 1.0 makes the averaged expression a decimal, so the average of an integer
        // column is not computed in integer arithmetic.
        String then = sqlDialect.getFunction(SQLFunctionName.MULTIPLY).translate(sqlDialect.enquote(VALUE), "1.0");

        String caseWhenSql = caseWhen.translate(evenConditionSql + " OR " + oddConditionSql, then, "null");
        // The partitioned form restarts the average for each category; the result is repeated on
        // every row of the partition.
        return categoryField != null ? sqlDialect.createSql(SQLFunctionName.PARTITIONED_AVG_OVER, caseWhenSql, sqlDialect.enquote(CATEGORY)) : sqlDialect.createSql(SQLFunctionName.AVG_OVER, caseWhenSql);
    }

    // Median query
    private String medianQuery() {
        SQLFunction mod = sqlDialect.getFunction(SQLFunctionName.MOD);
        SQLFunction divide = sqlDialect.getFunction(SQLFunctionName.DIVIDE);
        SQLFunction round = sqlDialect.getFunction(SQLFunctionName.ROUND);
        String enquotedTotal = sqlDialect.enquote(TOTAL);

        // Picks rank total/2 and total/2 + 1 for even totals and round(total/2) in every case:
        // total=8 averages ranks 4 and 5 (round gives 4 again, already included), and total=9
        // picks round(4.5), which is rank 5 where ROUND rounds halves up.
        String conditionSql = new StringTemplate("(${condition} = 0 AND (${row_number} = ${expression} OR ${row_number} = ${expression} + 1)) OR (${row_number} = ${round})")
                .put("row_number", sqlDialect.enquote(ROW_NUMBER))
                .put("condition", mod.translate(enquotedTotal, 2))
                .put("expression", divide.translate(enquotedTotal, 2D))
                .put("round", round.translate(divide.translate(enquotedTotal, 2D)))
                .build();

        SQLFunction caseWhen = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE);
        String then = sqlDialect.getFunction(SQLFunctionName.MULTIPLY).translate(sqlDialect.enquote(VALUE), "1.0");
        // Same null-else CASE and windowed average as q1Query, so only the selected ranks affect
        // the median.
        String caseWhenSql = caseWhen.translate(conditionSql, then, "null");
        return categoryField != null ? sqlDialect.createSql(SQLFunctionName.PARTITIONED_AVG_OVER, caseWhenSql, sqlDialect.enquote(CATEGORY)) : sqlDialect.createSql(SQLFunctionName.AVG_OVER, caseWhenSql);
    }

    /**
     * Mirror of q1Query for the upper quartile, using three quarters of total as the rank
     * position.
     */
    private String q3Query() {
        SQLFunction mod = sqlDialect.getFunction(SQLFunctionName.MOD);
        SQLFunction divide = sqlDialect.getFunction(SQLFunctionName.DIVIDE);
        SQLFunction multiply = sqlDialect.getFunction(SQLFunctionName.MULTIPLY);
        String enquotedTotal = sqlDialect.enquote(TOTAL);
        // total=8 gives (8/4)*3 = 6; total=10 gives 7.5.
        String totalThreeQuarters = multiply.translate(divide.translate(enquotedTotal, 4D), 3);

        // Even totals take ranks in [3t/4, 3t/4 + 1]: total=8 averages ranks 6 and 7, and total=10
        // picks rank 8 only, matching rank 3 from the top in q1Query.
        String evenConditionSql = new StringTemplate("${isEven} = 0 AND ${row_number} >= ${exp} AND ${row_number} <=  + ${exp} + 1")
                .put("row_number", sqlDialect.enquote(ROW_NUMBER))
                .put("isEven", mod.translate(enquotedTotal, 2))
                .put("exp", totalThreeQuarters)
                .build();

        SQLFunction round = sqlDialect.getFunction(SQLFunctionName.ROUND);
        SQLFunction floor = sqlDialect.getFunction(SQLFunctionName.FLOOR);
        // Odd totals take floor(3t/4 + 1) and round(3t/4): total=7 gives 5.25, so ranks 6 and 5;
        // total=9 gives 6.75, so rank 7 from both terms.
        String oddConditionSql = new StringTemplate("${isEven} = 1 AND (${row_number} = ${floor} OR ${row_number} = ${round})")
                .put("row_number", sqlDialect.enquote(ROW_NUMBER))
                .put("isEven", mod.translate(enquotedTotal, 2))
                .put("floor", floor.translate(totalThreeQuarters + "+ 1"))
                .put("round", round.translate(totalThreeQuarters))
                .build();

        SQLFunction caseWhen = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE);
        String thenPart = multiply.translate(sqlDialect.enquote(VALUE), "1.0");

        String caseWhenSql = caseWhen.translate(evenConditionSql + " OR " + oddConditionSql, thenPart, "null");

        return categoryField != null ? sqlDialect.createSql(SQLFunctionName.PARTITIONED_AVG_OVER, caseWhenSql, sqlDialect.enquote(CATEGORY)) : sqlDialect.createSql(SQLFunctionName.AVG_OVER, caseWhenSql);
    }

    /**
     * Collects the minimum, maximum and count of base values below the minimum whisker, joining
     * the stats row to every base row it bounds.
     */
    public String lowOutliersCTE() {
        StringTemplate def;
        if (categoryField != null) {
            // With the inner join, a category with no low outliers yields no row here;
            // resultQuery's LEFT JOIN and COALESCE restore it with a count of 0. A base row whose
            // category is null matches no stats row, because the equality is never true for null.
            def = new StringTemplate("SELECT " + "p.${category}, min(r.${value}) as ${lowMin}, max(r.${value}) as ${lowMax}, count(r.${value}) as ${lowCount}" + " FROM ${stats} p" + " INNER JOIN ${base} r ON p.${category} = r.${category}" + " AND r.${value} < p.${minWhisker}" + " GROUP BY p.${category}").put("category", sqlDialect.enquote(CATEGORY));
        } else {
            // With no GROUP BY this is a whole-table aggregate, so it yields exactly one row even
            // when nothing matches: count 0 and null min/max.
            def = new StringTemplate("SELECT " + "min(r.${value}) as ${lowMin}, max(r.${value}) as ${lowMax}, count(r.${value}) as ${lowCount}" + " FROM ${stats} p" + " INNER JOIN ${base} r ON r.${value} < p.${minWhisker}");
        }

        String sql = def
                .put("value", sqlDialect.enquote(VALUE))
                .put("stats", sqlDialect.enquote(names.pivotedName))
                .put("base", sqlDialect.enquote(names.baseName))
                .put("minWhisker", sqlDialect.enquote(MINIMUM_WHISKER))
                .put("lowMin", sqlDialect.enquote(LOWMIN))
                .put("lowMax", sqlDialect.enquote(LOWMAX))
                .put("lowCount", sqlDialect.enquote(LOWCOUNT))
                .build();

        return createCommonTableExpression(names.lowOutliersName, List.of(categoryAlias, LOWMIN, LOWMAX, LOWCOUNT), sql);
    }

    /**
     * Same shape as lowOutliersCTE, but for base values above the maximum whisker.
     */
    public String highOutliersCTE() {

        StringTemplate def;
        if (categoryField != null) {
            def = new StringTemplate("SELECT " + "p.${category}, min(r.${value}) as ${highMin}, max(r.${value}) as ${highMax}, count(r.${value}) as ${highCount}" + " FROM ${stats} p" + " INNER JOIN ${base} r ON p.${category} = r.${category}" + " AND r.${value} > p.${maxWhisker}" + " GROUP BY p.${category}").put("category", sqlDialect.enquote(CATEGORY));
        } else {
            // Returns a single aggregate row, as in the ungrouped low-outlier case, which the
            // cross join in resultQuery relies on.
            def = new StringTemplate("SELECT " + "min(r.${value}) as ${highMin}, max(r.${value}) as ${highMax}, count(r.${value}) as ${highCount}" + " FROM ${stats} p" + " INNER JOIN ${base} r ON r.${value} > p.${maxWhisker}");
        }

        String sql = def
                .put("value", sqlDialect.enquote(VALUE))
                .put("stats", sqlDialect.enquote(names.pivotedName))
                .put("base", sqlDialect.enquote(names.baseName))
                .put("maxWhisker", sqlDialect.enquote(MAXIMUM_WHISKER))
                .put("highMin", sqlDialect.enquote(HIGHMIN))
                .put("highMax", sqlDialect.enquote(HIGHMAX))
                .put("highCount", sqlDialect.enquote(HIGHCOUNT))
                .build();

        return createCommonTableExpression(names.highOutliersName, List.of(categoryAlias, HIGHMIN, HIGHMAX, HIGHCOUNT), sql);
    }


    /**
     * Finds the largest value that still lies inside the upper whisker, between qq3 and
     * maximumWhisker inclusive; this is the end of the drawn whisker, not the whisker bound
     * itself.
     */
    public String whiskerMaximumCTE() {
        StringTemplate def;
        // When qq3 is null (4 or fewer values), the range comparison is never true, so the
        // category gets no row and maximum ends up null.
        if (categoryField != null) {
            def =
                    new StringTemplate(
                            "SELECT p.${category}, MAX(r.${value}) as ${maximum} " +
                                    "FROM ${stats} p " +
                                    "INNER JOIN ${base} r " +
                                    "ON p.${category} = r.${category} " +
                                    "AND r.${value} <= p.${maximum_whisker} " +
                                    "AND r.${value} >= p.${qq3} " +
                                    "GROUP BY p.${category}"
                    ).put("category", sqlDialect.enquote(CATEGORY));
        } else {
            // An aggregate without GROUP BY always returns one row, null when no value falls in
            // the range.
            def = new StringTemplate(
                    "SELECT MAX(r.${value}) as ${maximum} " +
                            "FROM ${stats} p " +
                            "INNER JOIN ${base} r " +
                            "ON r.${value} <= p.${maximum_whisker} " +
                            "AND r.${value} >= p.${qq3}"
            );
        }

        String sql = def
                .put("value", sqlDialect.enquote(VALUE))
                .put("qq3", sqlDialect.enquote(QQ3))
                .put("maximum_whisker", sqlDialect.enquote(MAXIMUM_WHISKER))
                .put("stats", sqlDialect.enquote(names.pivotedName))
                .put("base", sqlDialect.enquote(names.baseName))
                .put("maximum", sqlDialect.enquote(MAXIMUM))
                .build();
        return createCommonTableExpression(names.whiskerMaxName, List.of(categoryAlias, MAXIMUM), sql);
    }

    /**
     * Mirror of whiskerMaximumCTE: the smallest value between minimumWhisker and qq1 inclusive.
     */
    public String whiskerMinimumCTE() {
        StringTemplate def;
        if (categoryField != null) {
            def = new StringTemplate("SELECT p.${category}, MIN(r.${value}) as ${minimum} " + "FROM ${stats} p " + "INNER JOIN ${base} r " + "ON p.${category} = r.${category} " + "AND r.${value} >= p.${minimum_whisker} " + "AND r.${value} <= p.${qq1} " + "GROUP BY p.${category}").put("category", sqlDialect.enquote(CATEGORY));
        } else {
            def = new StringTemplate("SELECT MIN(r.${value}) as ${minimum} " + "FROM ${stats} p " + "INNER JOIN ${base} r " + "ON r.${value} >= p.${minimum_whisker} " + "AND r.${value} <= p.${qq1}");
        }

        String sql = def
                .put("value", sqlDialect.enquote(VALUE))
                .put("minimum_whisker", sqlDialect.enquote(MINIMUM_WHISKER))
                .put("qq1", sqlDialect.enquote(QQ1))
                .put("stats", sqlDialect.enquote(names.pivotedName))
                .put("base", sqlDialect.enquote(names.baseName))
                .put("minimum", sqlDialect.enquote(MINIMUM))
                .build();
        return createCommonTableExpression(names.whiskerMinName, List.of(categoryAlias, MINIMUM), sql);
    }

    /**
     * Final SELECT over the CTEs; it only works inside a WITH clause holding the entries from
     * createCommonTableExpressions of this same instance, because it refers to this instance's CTE
     * names.
     */
    public String resultQuery() {
        SQLFunction coalesce = sqlDialect.getFunction(SQLFunctionName.COALESCE);
        StringTemplate def;
        // Stats is the driving table and the other four are LEFT JOINed, so every category with
        // stats keeps one row even when it lacks outliers or whisker ends.
        if (categoryField != null) {
            def = new StringTemplate("SELECT " +
                    "${stats}.${category}, " +
                    "${lowOutliers}.${lowmin}, " +
                    "${lowOutliers}.${lowmax}, " +
                    "${lowCount} AS ${lowcount}, " +
                    "${whiskerMin}.${minimum}, " +
                    "${stats}.${qq1} AS ${q1}, " +
                    "${stats}.${median}, " +
                    "${stats}.${qq3} AS ${q3}, " +
                    "${whiskerMax}.${maximum}, " +
                    "${highOutliers}.${highmin}, " +
                    "${highOutliers}.${highmax}, " +
                    "${highCount} AS ${highcount} " +
                    "FROM ${stats} " +
                    "LEFT JOIN ${lowOutliers} " +
                    "ON ${stats}.${category} = ${lowOutliers}.${category} " +
                    "LEFT JOIN ${highOutliers} " +
                    "ON ${stats}.${category} = ${highOutliers}.${category} " +
                    "LEFT JOIN ${whiskerMin} " +
                    "ON ${stats}.${category} = ${whiskerMin}.${category} " +
                    "LEFT JOIN ${whiskerMax} " +
                    "ON ${stats}.${category} = ${whiskerMax}.${category}");
        } else {
            // Here every CTE holds exactly one row (the stats row, or an ungrouped aggregate), so
            // the comma cross join gives a single result row; category is the constant 1.
            def = new StringTemplate("SELECT " +
                    "1 AS ${category}, " +
                    "${lowOutliers}.${lowmin}, " +
                    "${lowOutliers}.${lowmax}, " +
                    "${lowCount} AS ${lowcount}, " +
                    "${whiskerMin}.${minimum}, " +
                    "${stats}.${qq1} AS ${q1}, " +
                    "${stats}.${median}, " +
                    "${stats}.${qq3} AS ${q3}, " +
                    "${whiskerMax}.${maximum}, " +
                    "${highOutliers}.${highmin}, " +
                    "${highOutliers}.${highmax}, " +
                    "${highCount} AS ${highcount} " +
                    "FROM ${stats}," +
                    " ${lowOutliers}," +
                    " ${highOutliers}," +
                    " ${whiskerMin}," +
                    " ${whiskerMax}");
        }

        // The guarded qq1/qq3 are renamed back to q1/q3 in the output, so the result exposes the
        // public constant names rather than the internal ones.
        return def
                .put("category", sqlDialect.enquote(CATEGORY))
                .put("stats", sqlDialect.enquote(names.pivotedName))
                .put("lowOutliers", sqlDialect.enquote(names.lowOutliersName))
                .put("lowmin", sqlDialect.enquote(LOWMIN))
                .put("lowmax", sqlDialect.enquote(LOWMAX))
                .put("lowCount", coalesce.translate(sqlDialect.enquote(LOWCOUNT), 0))
                .put("lowcount", sqlDialect.enquote(LOWCOUNT))
                .put("whiskerMin", sqlDialect.enquote(names.whiskerMinName))
                .put("whiskerMax", sqlDialect.enquote(names.whiskerMaxName))
                .put("highOutliers", sqlDialect.enquote(names.highOutliersName))
                .put("minimum", sqlDialect.enquote(MINIMUM))
                .put("maximum", sqlDialect.enquote(MAXIMUM))
                .put("q1", sqlDialect.enquote(Q1))
                .put("qq1", sqlDialect.enquote(QQ1))
                .put("median", sqlDialect.enquote(MEDIAN))
                .put("q3", sqlDialect.enquote(Q3))
                .put("qq3", sqlDialect.enquote(QQ3))
                .put("highmin", sqlDialect.enquote(HIGHMIN))
                .put("highmax", sqlDialect.enquote(HIGHMAX))
                .put("highCount", coalesce.translate(sqlDialect.enquote(HIGHCOUNT), 0))
                .put("highcount", sqlDialect.enquote(HIGHCOUNT))
                .build();
    }

    /**
     * Projects the source query's value column, and the category column when grouping, under fixed
     * aliases so later CTEs need not know the source field names. orderedByValue appends an ORDER
     * BY on the source value column.
     */
    public String baseQuery(String valueField, String fromQuery, boolean orderedByValue) {
        if (categoryField != null) {
            // fromQuery is inserted as written inside a derived table named base; only the field
            // names are quoted.
            return new StringTemplate("SELECT ${categoryField} AS ${category}, ${valueField} AS ${value} " +
                    "FROM(${fromQuery}) base" + (orderedByValue ? "  ORDER BY ${valueField}" : ""))
                    .put("category", sqlDialect.enquote(CATEGORY))
                    .put("value", sqlDialect.enquote(VALUE))
                    .put("categoryField", sqlDialect.enquote(categoryField))
                    .put("valueField", sqlDialect.enquote(valueField))
                    .put("fromQuery", fromQuery).build();
        } else {
            return new StringTemplate("SELECT ${valueField} AS ${value} " +
                    "FROM(${fromQuery}) base" + (orderedByValue ? "  ORDER BY ${valueField}" : ""))
                    .put("value", sqlDialect.enquote(VALUE))
                    .put("valueField", sqlDialect.enquote(valueField))
                    .put("fromQuery", fromQuery).build();
        }
    }

    /**
     * Builds the result rows directly from statistics computed elsewhere, one constant SELECT per
     * key of quartileStatistics joined by UNION ALL, with the same column set as resultQuery.
     */
    public String generateInlineResultQuery(Map<Object, BoxPlotQuartiles> quartileStatistics,
                                            Map<Object, BoxPlotOutlierInfo> minOutliers,
                                            Map<Object, BoxPlotOutlierInfo> maxOutliers,
                                            Map<Object, BoxPlotWhiskerInfo> whiskerStatistics) {
        List<String> rows = new ArrayList<>();
        // Rows follow the key order of quartileStatistics; every key must have a quartile entry,
        // while the other three maps may lack it. An empty map yields an empty string.
        Set<Object> categories = quartileStatistics.keySet();
        int i = 0;
        SQLFunction concat = sqlDialect.getFunction(SQLFunctionName.STRING_CONCAT);
        for (Object category : categories) {
            BoxPlotQuartiles quartile = quartileStatistics.get(category);
            BoxPlotOutlierInfo minOutlier = minOutliers.get(category);
            BoxPlotOutlierInfo maxOutlier = maxOutliers.get(category);
            BoxPlotWhiskerInfo whisker = whiskerStatistics.get(category);
            // Column aliases f1..f12 are filled only for the first row (i == 0); UNION ALL takes
            // its column names from the first SELECT, so later rows leave them blank.
            String row = new StringTemplate("${cat} ${f1},${lowmin} ${f2},${lowmax} ${f3},${lowcount} ${f4}," +
                    "${min} ${f5},${q1} ${f6},${medianVal} ${f7},${q3} ${f8},${max} ${f9}," +
                    "${highmin} ${f10},${highmax} ${f11},${highcount} ${f12}")
                    .put("cat", category instanceof String ? concat.translate("'" + ((String) category).replace("'", "''") + "'", "''") : "" + category)
                    .put("lowmin", minOutlier == null ? cast("null", SQLParameterType.FLOAT) : "" + minOutlier.getOutlierMin())
                    .put("lowmax", minOutlier == null ? cast("null", SQLParameterType.FLOAT) : "" + minOutlier.getOutlierMax())
                    .put("lowcount", minOutlier == null ? 0 : minOutlier.getOutlierCount())
                    .put("min", whisker == null ? cast("null", SQLParameterType.FLOAT) : "" + whisker.getMinimum())
                    .put("max", whisker == null ? cast("null", SQLParameterType.FLOAT) : "" + whisker.getMaximum())
                    .put("q1", "" + quartile.getQ1())
                    .put("medianVal", "" + quartile.getMedian())
                    .put("q3", "" + quartile.getQ3())
                    .put("highmin", maxOutlier == null ? cast("null", SQLParameterType.FLOAT) : "" + maxOutlier.getOutlierMin())
                    .put("highmax", maxOutlier == null ? cast("null", SQLParameterType.FLOAT) : "" + maxOutlier.getOutlierMax())
                    .put("highcount", maxOutlier == null ? 0 : maxOutlier.getOutlierCount())
                    .put("f1", i == 0 ? sqlDialect.enquote(CATEGORY) : "")
                    .put("f2", i == 0 ? sqlDialect.enquote(LOWMIN) : "")
                    .put("f3", i == 0 ? sqlDialect.enquote(LOWMAX) : "")
                    .put("f4", i == 0 ? sqlDialect.enquote(LOWCOUNT) : "")
                    .put("f5", i == 0 ? sqlDialect.enquote(MINIMUM) : "")
                    .put("f6", i == 0 ? sqlDialect.enquote(Q1) : "")
                    .put("f7", i == 0 ? sqlDialect.enquote(MEDIAN) : "")
                    .put("f8", i == 0 ? sqlDialect.enquote(Q3) : "")
                    .put("f9", i == 0 ? sqlDialect.enquote(MAXIMUM) : "")
                    .put("f10", i == 0 ? sqlDialect.enquote(HIGHMIN) : "")
                    .put("f11", i == 0 ? sqlDialect.enquote(HIGHMAX) : "")
                    .put("f12", i == 0 ? sqlDialect.enquote(HIGHCOUNT) : "")
                    .build();
            // The dialect wraps the column list into its form of a constant SELECT.
            rows.add(sqlDialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", row)));
            i++;
        }
        // For example, two categories give "row1 UNION ALL row2", where only row1 carries the
        // aliases.
        return String.join(" UNION ALL ", rows);
    }

    /**
     * Looks up the dialect's column type name for the parameter type and wraps the value in the
     * dialect's CAST; a null val is rendered as the literal null.
     */
    private String cast(Object val, SQLParameterType type) {
        String target = sqlDialect.getColumnTypes().get(type);
        return sqlDialect.getFunction(SQLFunctionName.CAST).translate(val == null ? "null" : val, target);
    }

    /**
     * Holds the eight CTE names generated once per instance; every builder and resultQuery reads
     * them from here, so they stay consistent within one instance.
     */
    private static class BoxPlotCTENameInfo {
        private final String baseName;
        private final String detailsName;
        private final String quartilesName;
        private final String pivotedName;
        private final String lowOutliersName;
        private final String highOutliersName;
        private final String whiskerMaxName;
        private final String whiskerMinName;

        /**
         * Each name gets its own prefix from the shared generator, which is bounded by the
         * dialect's identifier length.
         */
        BoxPlotCTENameInfo(IdentifierGenerator idGen) {
            baseName = idGen.newRandomIdentifier("base");
            detailsName = idGen.newRandomIdentifier("details");
            quartilesName = idGen.newRandomIdentifier("quartiles");
            pivotedName = idGen.newRandomIdentifier("stats_pivoted");
            lowOutliersName = idGen.newRandomIdentifier("low_outliers");
            highOutliersName = idGen.newRandomIdentifier("high_outliers");
            whiskerMaxName = idGen.newRandomIdentifier("whisker_maximum");
            whiskerMinName = idGen.newRandomIdentifier("whisker_minimum");
        }
    }
}
