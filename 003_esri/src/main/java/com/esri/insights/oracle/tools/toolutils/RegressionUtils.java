/*
 * Helpers that build Oracle SQL text for least-squares regression and read back its aggregates,
 * working on raw fields and on z-score standardized copies of them. The expected call order is
 * getMeanStddevResults, then generateMatrix, then getFormulas, then getRegressionStats. The
 * MeanStddevResults object from the first step is shared state: it carries the means, standard
 * deviations and the z-score SQL snippets that later steps embed. Formula strings from getFormulas
 * keep ${x}, ${x2}, ${zx} and ${lagOrderBy} placeholders, which getNecessaryCalculationsSQL and
 * getDurbinWatsonSQL fill. Every query filters with the same WHERE clause, so all aggregates cover
 * the same rows.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

public final class RegressionUtils {

    /**
     * Private so the static helpers are used without creating an instance.
     */
    private RegressionUtils() {
    }

    /**
     * Generates SQL to retrieve the means and standard deviations of the dependent and independent fields,
     * restricted to rows where none of them is null.
     */
    private static QuerySpecification buildMeanStddevSql(QuerySpecification querySpec, List<OracleField> xfields, OracleField yfield) {
        // The y aggregates get the fixed aliases YMEAN and YSTDDEV. Casting to DECIMAL(38,8) makes
        // Oracle aggregate in fixed-point decimal rather than in the column's own type.
        String escapeDepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName());
        StringBuilder sb = new StringBuilder("SELECT ")
                .append(String.format("AVG(CAST(%s AS DECIMAL(38,8))) as YMEAN", escapeDepFieldName))
                .append(String.format(", STDDEV(CAST(%s AS DECIMAL(38,8))) as YSTDDEV", escapeDepFieldName));
        // X aliases are 1-based by list position, so for two x fields the columns are X1MEAN,
        // X1STDDEV, X2MEAN, X2STDDEV, in that order.
        for (int i = 0; i < xfields.size(); i++) {
            String indepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(i).getInternalName());
            sb.append(String.format(", AVG(CAST(%s AS DECIMAL(38,8))) as X%sMEAN", indepFieldName, String.valueOf(i + 1)));
            sb.append(String.format(", STDDEV(CAST(%s AS DECIMAL(38,8))) as X%sSTDDEV", indepFieldName, String.valueOf(i + 1)));
        }
        sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
        // The null filter covers every field at once, so each mean and deviation is computed over
        // the same rows the regression later uses.
        sb.append(getWhereNotNullClause(yfield, xfields));
        // The new specification keeps the settings of querySpec and swaps in the aggregate SQL,
        // which wraps the original table source as subquery d.
        return QuerySpecification.newInstance(sb.toString(), querySpec);
    }

    /**
     * Runs the mean/stddev query and then turns its numbers into SQL snippets that standardize
     * each field as (value - mean) / stddev. The snippets are stored on the returned stats object,
     * and getFinalSql and getRegressionStats read them from there, so this method must run first.
     */
    public static MeanStddevResults getMeanStddevResults(
            OracleRunner sqlRunner,
            QuerySpecification querySpec,
            List<OracleField> xfields,
            OracleField yfield,
            CancellationService cancellationService
    ) {

        QuerySpecification sql = buildMeanStddevSql(querySpec, xfields, yfield);
        // The query aliases are positional, but the results are keyed by display name. Later
        // lookups through getXMean, getXstddev and the zx map therefore use getName, not the
        // internal column name.
        List<String> xfieldNames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
        MeanStddevResults stats = StatsUtils.getMeanStddevQueryResults(sqlRunner, sql, xfieldNames, cancellationService);

        // The mean is inlined as a literal in its own parentheses, so a negative mean renders as
        // "- (-m)" instead of "--m". With a mean of 10 and a deviation of 2, a y value of 14
        // becomes 2.
        String zyfieldSql = new StringTemplate("((${yField} - (${yMean}))/${yStdDev})")
                .put("yField", IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName()))
                .put("yMean", stats.getYmean())
                .put("yStdDev", stats.getYstddev())
                .build();

        // The map is keyed by display name, and each value is an SQL expression over the quoted
        // internal column. getLinearIndependentVariableSQL and getNecessaryCalculationsSQL look
        // these expressions up by name.
        HashMap<String, String> zxfieldsSql = new HashMap<>();
        for (int i = 0; i < xfields.size(); i++) {
            String indepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(i).getInternalName());
            String xfieldName = xfields.get(i).getName();
            double xmean = stats.getXMean(xfieldName);
            double xstddev = stats.getXstddev(xfieldName);
            zxfieldsSql.put(xfieldName, new StringTemplate("((${xField} - (${xMean}))/${xStdDev})")
                    .put("xField", indepFieldName)
                    .put("xMean", xmean)
                    .put("xStdDev", xstddev)
                    .build());
        }

        stats.setZyfieldSql(zyfieldSql);
        stats.setZxfieldsSql(zxfieldsSql);
        return stats;
    }

    /**
     * Builds the sums-of-products query through getFinalSql and hands it to StatsUtils. StatsUtils
     * runs it and assembles the coefficient and inverse matrices for the raw and standardized
     * models.
     */
    public static RegressionQueryResults generateMatrix(
            OracleRunner sqlRunner,
            QuerySpecification querySpec,
            List<OracleField> xfields,
            OracleField yfield,
            MeanStddevResults stats,
            Integer order,
            CancellationService cancellationService
    ) {
        QuerySpecification finalSql = getFinalSql(querySpec, xfields, yfield, stats, order);
        return StatsUtils.generateMatrix(sqlRunner, finalSql, xfields.size(), stats, order, cancellationService);
    }

    /**
     * Builds one aggregate query with row count, y sums, standardized-y sums and the per-model x
     * columns. The z-score snippets on stats must already be set by getMeanStddevResults.
     */
    public static QuerySpecification getFinalSql(QuerySpecification querySpec, List<OracleField> xfields, OracleField yfield,
            MeanStddevResults stats, Integer order) {

        String escapeDepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName());

        StringBuilder sb = new StringBuilder("SELECT COUNT(*) as TOTALCOUNT")
                .append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))) as YSUM", escapeDepFieldName))
                .append(String.format(", AVG(CAST(%s AS DECIMAL(38,8))) as YMEAN", escapeDepFieldName))
                .append(new StringTemplate(", SUM(${zyField}) as ZYSUM").put("zyField", stats.getZyfieldSql()).build())
                .append(new StringTemplate(", AVG(${zyField}) as ZYMEAN").put("zyField", stats.getZyfieldSql()).build());

        // A null order counts as a plain linear model on all x fields. Any other order switches to
        // a single-variable polynomial on the first x field.
        boolean linear = order == null || order == 1;

        if (linear) {
            sb.append(getLinearIndependentVariableSQL(yfield, xfields, stats));
        } else {
            sb.append(getPolynomialVariableSQL(yfield, xfields, stats, order));
        }
        sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
        // It uses the same not-null filter as the mean/stddev query, so TOTALCOUNT equals the
        // number of rows behind the stored means.
        sb.append(getWhereNotNullClause(yfield, xfields));

        return QuerySpecification.newInstance(sb.toString(), querySpec);
    }

    /**
     * Produces " WHERE y is not NULL AND x1 is not NULL AND ..." from quoted internal names.
     * Callers pass at least one x field; the other methods here also read xfields.get(0).
     */
    public static String getWhereNotNullClause(OracleField yfield, Collection<OracleField> xfields) {
        String notNullTempl = "%s is not NULL";
        StringBuilder sb = new StringBuilder(" WHERE ");
        sb.append(String.format(notNullTempl, IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName())));
        sb.append(" AND ");
        sb.append(xfields.stream()
                .map(f -> String.format(notNullTempl, IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName())))
                .collect(Collectors.joining(" AND ")));
        return sb.toString();
    }

    /**
     * Returns the select-list fragments, each starting with a comma, for the normal equations of a
     * multiple regression. These are the x sums, the x-by-x cross products and the y-by-x cross
     * products, in raw form and in standardized form.
     */
    public static String getLinearIndependentVariableSQL(OracleField yfield, List<OracleField> xfields, MeanStddevResults stats) {
        String depFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName());
        Map<String, String> zxfieldsSql = stats.getZxfieldsSql();

        StringBuilder xsql = new StringBuilder();
        {
            // For each field i (1-based), emits SUM(Xi) as Xi and the sum of its stored z-score
            // snippet as ZXi, looked up by display name.
            for (int i = 1; i <= xfields.size(); i++) {
                String indepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
                xsql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))) as X%s", indepFieldName, String.valueOf(i)));
                String xname = xfields.get(i - 1).getName();
                xsql.append(new StringTemplate(", SUM(CAST(${zxField} AS DECIMAL(38,8)))  as ZX${xIdx}")
                        .put("zxField", zxfieldsSql.get(xname))
                        .put("xIdx", String.valueOf(i))
                        .build());
            }
        }

        StringBuilder xxSql = new StringBuilder();
        {
            // Only pairs with j <= i are summed, because the product matrix is symmetric. For two
            // fields this yields X1X1, X2X1 and X2X2, plus matching ZXiZXj columns.
            for (int i = 1; i <= xfields.size(); i++) {
                String indepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
                String xfieldName = xfields.get(i - 1).getName();
                double xmean = stats.getXMean(xfieldName);
                double xstddev = stats.getXstddev(xfieldName);
                for (int j = 1; j <= i; j++) {
                    String nextFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(j - 1).getInternalName());
                    xxSql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))*CAST(%s AS DECIMAL(38,8))) as X%sX%s ",
                            indepFieldName, nextFieldName, String.valueOf(i), String.valueOf(j)));

                    String nextXfieldName = xfields.get(j - 1).getName();
                    double nextXmean = stats.getXMean(nextXfieldName);
                    double nextXstddev = stats.getXstddev(nextXfieldName);
                    // The standardized products rebuild the z-score inline from the numeric mean
                    // and stddev instead of using the stored snippet. They are appended to xsql,
                    // so they come before every raw XiXj column in the result.
                    xsql.append(new StringTemplate(
                            ", SUM(CAST(((${xField} - ${xMean})/${xStdDev}) AS DECIMAL(38,8)) * CAST(((${xField2} - ${xMean2})/${xStdDev2}) "
                                    +
                                    "AS DECIMAL(38,8))) as ZX${xIdx}ZX${xIdx2}")
                            .put("xField", indepFieldName)
                            .put("xMean", xmean)
                            .put("xStdDev", xstddev)
                            .put("xField2", nextFieldName)
                            .put("xMean2", nextXmean)
                            .put("xStdDev2", nextXstddev)
                            .put("xIdx", String.valueOf(i))
                            .put("xIdx2", String.valueOf(j))
                            .build());
                }
            }
        }

        StringBuilder xySql = new StringBuilder();
        {
            // Raw y-by-x sums go into xySql as YXi. Their standardized counterparts ZYZXi go into
            // xsql, so the final order is X/ZX sums, ZX products, ZYZX sums, XiXj, then YXi.
            for (int i = 1; i <= xfields.size(); i++) {
                String indepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
                xySql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))*CAST(%s AS DECIMAL(38,8))) as YX%s"
                        , depFieldName, indepFieldName, String.valueOf(i)));
                String xfieldName = xfields.get(i - 1).getName();
                double xmean = stats.getXMean(xfieldName);
                double xstddev = stats.getXstddev(xfieldName);
                xsql.append(new StringTemplate(", SUM(CAST(((${yField} - (${yMean}))/${yStdDev}) AS DECIMAL(38,8)) * CAST((${xField} - "
                        + "(${xMean}))/${xStdDev} AS DECIMAL(38,8)))"
                        + " as ZYZX${xIdx}").put("yField", depFieldName)
                        .put("yMean", stats.getYmean())
                        .put("yStdDev", stats.getYstddev()).put("xField", indepFieldName)
                        .put("xMean", xmean)
                        .put("xStdDev", xstddev)
                        .put("xIdx", String.valueOf(i))
                        .build());
            }
        }
        // Column order follows from which builder each piece was appended to, not from the loop
        // order.
        return xsql.toString() + xxSql.toString() + xySql.toString();
    }

    /**
     * Builds the sums for a polynomial fit of y on powers of the first x field only, in raw form
     * and in standardized form.
     */
    public static String getPolynomialVariableSQL(OracleField yfield, List<OracleField> xfields, MeanStddevResults stats, Integer order) {
        String depFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName());
        // Only xfields.get(0) is read; any further x fields have no effect on this SQL.
        String indepFieldName = IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(0).getInternalName());
        String xfieldName = xfields.get(0).getName();
        double xmean = stats.getXMean(xfieldName);
        double xstddev = stats.getXstddev(xfieldName);
        StringBuilder sb = new StringBuilder();
        // The power sums run up to 2*order, because the normal-equation matrix holds sums of
        // x^(i+j) for i, j from 0 to order. For order 2 the columns are X1..X4 and ZX1..ZX4.
        for (int i = 1; i <= order * 2; i++) {
            sb.append(String.format(", SUM(POWER(CAST(%1$s AS DECIMAL(38,8)),%2$s)) as X%2$s", indepFieldName, String.valueOf(i)));
            sb.append(new StringTemplate(", SUM(POWER(CAST((${xField} - ${xMean})/${xStdDev}  AS DECIMAL(38,8)), ${xIdx})) as ZX${xIdx}")
                    .put("xField", indepFieldName)
                    .put("xMean", xmean)
                    .put("xStdDev", xstddev)
                    .put("xIdx", String.valueOf(i))
                    .build());
        }
        // The right-hand side needs y times x^i only up to order. For order 2 these are YX1, YX2,
        // ZYZX1 and ZYZX2.
        for (int i = 1; i <= order; i++) {
            sb.append(String.format(", SUM(CAST(%1$s AS DECIMAL(38, 8))*POWER(CAST(%2$s AS DECIMAL(38, 8)),%3$s)) as YX%3$s",
                    depFieldName, indepFieldName, String.valueOf(i)));
            sb.append(new StringTemplate(", SUM(CAST(((${yField} - ${yMean})/${yStdDev}) AS DECIMAL(38, 8)) * POWER(CAST(((${xField} - "
                    + "${xMean})/${xStdDev}) AS DECIMAL(38, 8)),${xIdx}))"
                    + "  as ZYZX${xIdx}").put("yField", depFieldName).put("yMean", stats.getYmean()).put("yStdDev", stats.getYstddev())
                    .put("xField", indepFieldName)
                    .put("xMean", xmean)
                    .put("xStdDev", xstddev)
                    .put("xIdx", String.valueOf(i))
                    .build());
        }
        return sb.toString();
    }

    /**
     * Computes the Durbin-Watson statistic, then runs one query for the sums of squares. Both
     * results go, together with the matrices already solved, into
     * StatsUtils.createRegressionStats. This costs two round trips to the database.
     */
    public static RegressionStats getRegressionStats(OracleRunner sqlRunner, List<OracleField> sourceKeyFields,
            QuerySpecification querySpec, List<OracleField> xfields, OracleField yfield,
            RegressionQueryResults matrix, MeanStddevResults meanstd,
            String formulaSql, String formulaSqlZ, String lagFormulaSql,
            String formulaStr, String formulaStrZ, String connectorId, CancellationService cancellationService) {

        double ymean = matrix.getYmean();
        double ymeanZ = matrix.getZYmean();
        String zyfieldSql = meanstd.getZyfieldSql();
        Map<String, String> zxfieldsSql = meanstd.getZxfieldsSql();

        int totalCount = matrix.getTotalCount();
        RealMatrix coeffMatrix = matrix.getCoeffMatrix();
        RealMatrix coeffMatrixZ = matrix.getZCoeffMatrix();
        RealMatrix xtxInverse = matrix.getXtxInverse();
        RealMatrix xtxInverseZ = matrix.getZXtxInverse();
        Double durbinWatson = getDurbinWatson(sqlRunner, sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield,
                cancellationService);

        // A null standardized coefficient matrix makes the query skip the Z sums of squares, so
        // formulaSqlZ may then be null.
        QuerySpecification sql = getNecessaryCalculationsSQL(querySpec, formulaSql, formulaSqlZ, xfields, yfield,
                ymean, ymeanZ, zyfieldSql, zxfieldsSql, coeffMatrixZ == null, cancellationService);
        // The result set is expected to hold exactly one aggregate row. An empty result is treated
        // as an illegal state and is not turned into default statistics.
        return sqlRunner.runQuery(sql, rs -> {

            if (rs.next()) {

                List<String> xnames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
                return StatsUtils.createRegressionStats(rs, totalCount, xfields.size(),
                        coeffMatrix, coeffMatrixZ, xtxInverse, xtxInverseZ, durbinWatson,
                        formulaStr, formulaStrZ, connectorId, xnames);

            } else {
                throw new IllegalStateException();
            }
        }, cancellationService);
    }

    /**
     * Builds SSR as the sum of (predicted - mean of y)^2 and SST as the sum of (y - mean of y)^2,
     * with optional standardized versions. The formulas arrive with ${x}/${x2}/${zx} placeholders,
     * which are filled here.
     */
    static QuerySpecification getNecessaryCalculationsSQL(QuerySpecification querySpec, String formulaSql, String formulaSqlZ,
            List<OracleField> xfields, OracleField yfield,
            double ymean, double ymeanZ,
            String zyfieldSql, Map<String, String> zxfieldsSql,
            boolean standardizedIsNull,
            CancellationService cancellationService) {

        // String.format inserts formulaSql as an argument, so its ${...} placeholders pass through
        // unchanged for the StringTemplate step below. The mean is inlined as a cast literal.
        StringBuilder sb = new StringBuilder("SELECT ")
                .append(String.format("CAST(SUM(POWER(%s - (CAST(${yMean} AS DECIMAL(38, 8))),2)) AS DECIMAL(38, 8)) as SSR,",
                        formulaSql))
                .append("CAST(SUM(POWER(CAST(${y} AS DECIMAL(38, 8)) - (CAST(${yMean} AS DECIMAL(38, 8))),2))"
                        + " AS DECIMAL(38,8)) as SST  ");
        // ZSSR and ZSST are added only when standardized coefficients exist. Otherwise their
        // placeholders never appear, and zy and yMeanZ are not supplied.
        if (!standardizedIsNull) {
            sb.append(String.format(", CAST(SUM(POWER(%s - (CAST(${yMeanZ} AS DECIMAL(38, 8))),2))  AS DECIMAL(38, 8)) as ZSSR, ",
                    formulaSqlZ))
                    .append(
                            "CAST(SUM(POWER(CAST(${zy} AS DECIMAL(38,8)) - (CAST(${yMeanZ} AS DECIMAL(38, 8))),2)) AS DECIMAL(38,8)) as ZSST ");
        }
        sb.append("FROM (${source}) d")
                .append(getWhereNotNullClause(yfield, xfields));
        String sqlTmpl = sb.toString();
        // All placeholders in the text, including those that came inside formulaSql, are filled in
        // one pass by this single template.
        StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
                .put("y", IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName()))
                .put("yMean", ymean)
                .put("source", querySpec.getTableSource());
        if (!standardizedIsNull) {
            sqlTemplate.put("zy", zyfieldSql).put("yMeanZ", ymeanZ);
        }
        // The key names must match getFormulas. The first field is ${x}, and the field at index i
        // is ${x(i+1)}, so the second field is ${x2}.
        sqlTemplate.put("x", IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(0).getInternalName()));
        if (!standardizedIsNull) {
            sqlTemplate.put("zx", zxfieldsSql.get(xfields.get(0).getName()));
        }
        for (int i = 1; i < xfields.size(); i++) {
            sqlTemplate.put(String.format("x%s", i + 1), IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(i).getInternalName()));
            if (!standardizedIsNull) {
                sqlTemplate.put(String.format("zx%s", i + 1), zxfieldsSql.get(xfields.get(i).getName()));
            }
        }

        return QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
    }

    /**
     * Returns the Durbin-Watson ratio, computed entirely in SQL over rows ordered by the source
     * key fields.
     */
    public static double getDurbinWatson(OracleRunner sqlRunner, List<OracleField> sourceKeyFields,
            QuerySpecification querySpec, String formulaSql, String lagFormulaSql, List<OracleField> xfields, OracleField yfield,
            CancellationService cancellationService) {

        QuerySpecification sql = getDurbinWatsonSQL(sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield);
        return getDoubleValFromSql(sqlRunner, sql, cancellationService);
    }

    /**
     * The ratio is the sum of squared differences between successive residuals over the sum of
     * squared residuals. For residuals 1, -1, 2 the numerator is 4 + 9 = 13 and the denominator is
     * 6, so the result is about 2.17.
     */
    static QuerySpecification getDurbinWatsonSQL(List<OracleField> sourceKeyFields, QuerySpecification querySpec,
            String formulaSql, String lagFormulaSql, List<OracleField> xfields, OracleField yfield) {
        // LAG is null on the first row, so that row's tops value is null and SUM ignores it.
        // lagFormulaSql predicts with the previous row's x values, so tops compares two adjacent
        // residuals.
        String sqlTmpl = new StringBuilder("SELECT SUM(CAST(t.tops AS DECIMAL(38,8)))/SUM(CAST(t.bottom AS DECIMAL(38,8))) ")
                .append("FROM ( ")
                .append("SELECT ").append(
                        String.format("power((CAST(${y} AS DECIMAL(38,8)) - (%s)) - (LAG(CAST(${y} AS DECIMAL(38,8))) OVER (ORDER BY "
                                + "${lagOrderBy}) - (%s)),2) AS tops, ", formulaSql, lagFormulaSql))
                .append(String.format("power((CAST(${y} AS DECIMAL(38,8)) - (%s)),2) AS bottom ", formulaSql))
                .append("FROM (${source}) d ")
                .append(RegressionUtils.getWhereNotNullClause(yfield, xfields))
                .append(") t ")
                .toString();

        // The key fields, quoted and comma-joined, fill both the ORDER BY of LAG(y) here and every
        // ${lagOrderBy} inside lagFormulaSql. This makes residual adjacency follow the key order.
        String lagOrderBy = sourceKeyFields.stream()
                .map(field -> IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
                .collect(Collectors.joining(", "));

        StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
                .put("y", IdentifierEnquoterOracle.ENQUOTER.enquote(yfield.getInternalName()))
                .put("lagOrderBy", lagOrderBy)
                .put("source", querySpec.getTableSource());
        // Only raw x placeholders are filled, because the Durbin-Watson statistic uses the
        // unstandardized formulas.
        sqlTemplate.put("x", IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(0).getInternalName()));
        for (int i = 1; i < xfields.size(); i++) {
            sqlTemplate.put(String.format("x%s", i + 1), IdentifierEnquoterOracle.ENQUOTER.enquote(xfields.get(i).getInternalName()));
        }

        return QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
    }

    /**
     * Reads the first column of the first row. An empty result raises IllegalStateException.
     */
    private static double getDoubleValFromSql(OracleRunner sqlRunner, QuerySpecification sql, CancellationService cancellationService) {
        return sqlRunner.runQuery(sql, rs -> {
            if (rs.next()) {
                // Following JDBC, getDouble returns 0 when the value is SQL NULL, for example when
                // every residual term is null.
                return rs.getDouble(1);
            } else {
                throw new IllegalStateException();
            }
        }, cancellationService);
    }

    /**
     * Turns the solved coefficient column into a display formula, an SQL prediction expression and
     * a lagged prediction expression, plus standardized versions when they exist. Coefficient
     * strings are concatenated directly with no operator added between them, so any sign comes
     * from the StatsUtils formatting.
     */
    public static StatsUtils.Formulas getFormulas(RegressionQueryResults results, List<OracleField> xfields) {

        RealMatrix coeffMatrix = results.getCoeffMatrix();
        StringBuilder formulaStr = new StringBuilder();
        StringBuilder formulaSql = new StringBuilder();
        StringBuilder lagFormulaSql = new StringBuilder();

        // Row 0 is the intercept. It is formatted with getFirstValueFromMatrix, and every later
        // row with getSubsequentValueFromMatrix.
        String zeroCoeffVal = StatsUtils.getFirstValueFromMatrix(0, coeffMatrix);
        formulaStr.append(String.format("%s", zeroCoeffVal));
        formulaSql.append(String.format("(%s)", zeroCoeffVal));
        lagFormulaSql.append(String.format("%s", zeroCoeffVal));

        // Row 1 belongs to the first x field and uses the bare ${x} placeholder. Within
        // lagFormulaSql, the LAG window needs ${lagOrderBy} to be filled later.
        String coeffVal = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrix);
        String xname = xfields.get(0).getName();
        formulaStr.append(String.format("%s*%s", coeffVal, xname));
        formulaSql.append(String.format("%s*(CAST(${x} AS DECIMAL(38,8)))", coeffVal));
        lagFormulaSql.append(String.format("%s*LAG(CAST(${x} AS DECIMAL(38,8))) OVER (ORDER BY ${lagOrderBy})", coeffVal));

        // Row i uses xfields.get(i - 1) and placeholder ${xi}. With three rows the SQL becomes
        // "(b0)b1*(CAST(${x} ...))b2*(CAST(${x2} ...))".
        for (int i = 2; i < coeffMatrix.getRowDimension(); i++) {
            coeffVal = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrix);
            xname = xfields.get(i - 1).getName();
            formulaStr.append(String.format("%s*%s", coeffVal, xname));
            formulaSql.append(String.format("%s*(CAST(${x%s} AS DECIMAL(38,8)))", coeffVal, i));
            lagFormulaSql.append(
                    String.format("%s*LAG(CAST(${x%s} AS DECIMAL(38,8))) OVER (ORDER BY ${lagOrderBy})", coeffVal, i));
        }

        RealMatrix coeffMatrixZ = results.getZCoeffMatrix();
        // A null standardized matrix yields null standardized formulas. getRegressionStats then
        // sees coeffMatrixZ as null and leaves out the Z sums of squares.
        if (coeffMatrixZ != null) {
            StringBuilder formulaStrZ = new StringBuilder();
            StringBuilder formulaSqlZ = new StringBuilder();

            String zeroCoeffValZ = StatsUtils.getFirstValueFromMatrix(0, coeffMatrixZ);

            boolean noInterceptZ = true;
            // The intercept is dropped only when its parsed value is exactly zero; the abs turns
            // -0.0 into 0.0 so both count as zero. Standardized data usually gives an intercept of
            // zero.
            if (Double.compare(Math.abs(Double.parseDouble(zeroCoeffValZ)), 0.0) != 0) {
                noInterceptZ = false;
                formulaStrZ.append(String.format("%s", zeroCoeffValZ));
                formulaSqlZ.append(String.format("(%s)", zeroCoeffValZ));
            }

            String coeffValZ = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ);
            xname = xfields.get(0).getName();
            // The display string passes noInterceptZ so the first term can be formatted as the
            // leading term. The SQL fragment uses the ordinary coeffValZ.
            formulaStrZ.append(String.format("%s*Z(%s)", StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ, noInterceptZ), xname));
            formulaSqlZ.append(String.format("%s*(CAST(${zx} AS DECIMAL(38,8)))", coeffValZ));

            // Later standardized terms use ${zxi} placeholders. getNecessaryCalculationsSQL fills
            // them from the zx snippet map by field name.
            for (int i = 2; i < coeffMatrixZ.getRowDimension(); i++) {
                coeffValZ = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrixZ);
                xname = xfields.get(i - 1).getName();
                formulaStrZ.append(String.format("%s*Z(%s)", coeffValZ, xname));
                formulaSqlZ.append(String.format("%s*(CAST(${zx%s} AS DECIMAL(38,8)))", coeffValZ, i));
            }
            return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(), formulaStrZ.toString(),
                    formulaSqlZ.toString());
        } else {
            // Only the raw formulas are returned here, and both standardized slots are null.
            return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(), null, null);
        }
    }
}
