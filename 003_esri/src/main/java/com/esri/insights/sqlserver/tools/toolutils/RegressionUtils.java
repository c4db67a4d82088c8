/*
 * Fits a least-squares regression inside SQL Server by building and running aggregate queries,
 * either linear over several fields or polynomial over one field. getMeanStddevResults runs first,
 * and its means and standard deviations become inline z-score SQL fragments. generateMatrix then
 * sums raw and standardized products for the normal equations. getFormulas turns the returned
 * coefficient matrices into SQL templates with ${x}, ${x2}, … and ${lagOrderBy} placeholders, and
 * getRegressionStats fills those in to compute Durbin-Watson, SSR and SST. Every query wraps the
 * caller's table source as derived table d and keeps only rows where y and every x field are
 * non-null, so each pass sees the same rows.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;

public final class RegressionUtils {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private RegressionUtils() {
        // utility class
    }

    /**
     * Aliases are numbered by 1-based position in xfields, so the second field yields X2MEAN and
     * X2STDDEV. Each value is cast to DECIMAL(38,8) before AVG or STDEV, so integer columns are
     * not averaged with integer arithmetic.
     */
    private static QuerySpecification buildMeanStddevSql(
            QuerySpecification querySpec,
            List<SqlServerField> xfields, SqlServerField yfield) {
        final String escapeDepFieldName = ENQUOTER.enquote(yfield.getInternalName());
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(String.format("AVG(CAST(%s AS DECIMAL(38,8))) as YMEAN", escapeDepFieldName))
                .append(String.format(", STDEV(CAST(%s AS DECIMAL(38,8))) as YSTDDEV", escapeDepFieldName));
        for (int i = 0; i < xfields.size(); i++) {
            final String indepFieldName = ENQUOTER.enquote(xfields.get(i).getInternalName());
            sb.append(String.format(", AVG(CAST(%s AS DECIMAL(38,8))) as X%sMEAN", indepFieldName, String.valueOf(i + 1)));
            sb.append(String.format(", STDEV(CAST(%s AS DECIMAL(38,8))) as X%sSTDDEV", indepFieldName, String.valueOf(i + 1)));
        }
        sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
        // Uses the same non-null filter as the later queries, so the means and deviations describe
        // exactly the rows that are summed afterwards.
        sb.append(getWhereNotNullClause(yfield, xfields));
        return QuerySpecification.newInstance(sb.toString(), querySpec);
    }

    /**
     * Must run before getFinalSql and the variable-SQL builders, because they read the z-score
     * fragments stored on the returned object. The statistics are read back by display name
     * (getName), while the SQL uses quoted internal names.
     */
    public static MeanStddevResults getMeanStddevResults(SQLServerSQLRunner sqlRunner,
            QuerySpecification querySpec,
            List<SqlServerField> xfields, SqlServerField yfield,
            CancellationService cancellationService) {
        final QuerySpecification sql = buildMeanStddevSql(querySpec, xfields, yfield);
        List<String> xfieldNames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
        MeanStddevResults stats = StatsUtils.getMeanStddevQueryResults(sqlRunner, sql, xfieldNames, cancellationService);
        // Builds the standardized y expression (y - mean)/stddev with the numbers inlined. For
        // mean 10 and stddev 2 it reads roughly ((quoted y - (10))/2), with digits as
        // StringTemplate renders them. The inner parentheses keep a negative mean a single
        // operand.
        String zyfieldSql = new StringTemplate("((${yField} - (${yMean}))/${yStdDev})")
                .put("yField", ENQUOTER.enquote(yfield.getInternalName()))
                .put("yMean", stats.getYmean())
                .put("yStdDev", stats.getYstddev())
                .build();
        // Keyed by display name. Two x fields with the same getName would overwrite each other
        // here, and the later lookups would get one shared expression.
        HashMap<String, String> zxfieldsSql = new HashMap<>();
        for (int i = 0; i < xfields.size(); i++) {
            String indepFieldName = ENQUOTER.enquote(xfields.get(i).getInternalName());
            String xfieldName = xfields.get(i).getName();
            double xmean = stats.getXMean(xfieldName);
            double xstddev = stats.getXstddev(xfieldName);
            zxfieldsSql.put(xfieldName,
                    new StringTemplate("((${xField} - (${xMean}))/${xStdDev})")
                    .put("xField", indepFieldName)
                    .put("xMean", xmean)
                    .put("xStdDev", xstddev)
                    .build());
        }

        stats.setZyfieldSql(zyfieldSql);
        stats.setZxfieldsSql(zxfieldsSql);
        return stats;
    }

    public static RegressionQueryResults generateMatrix(SQLServerSQLRunner sqlRunner,
            QuerySpecification querySpec, List<SqlServerField> xfields,
            SqlServerField yfield, MeanStddevResults stats,
            Integer order, CancellationService cancellationService) {

        // StatsUtils receives the field count and order alongside the SQL so it can shape the
        // matrices from the summed columns.
        QuerySpecification finalSql = getFinalSql(querySpec, xfields, yfield, stats, order);
        return StatsUtils.generateMatrix(sqlRunner, finalSql, xfields.size(), stats, order, cancellationService);
    }

    /**
     * Logic is different, if leastsquares or polynomial
     *
     * @param querySpec origin query specification
     * @param xfields selected {@link SqlServerField}s to represent independant variables in SQL
     * @param yfield selected {@link SqlServerField} to represent dependant variable in SQL
     * @param stats {@link MeanStddevResults} object with mean and
     * standard deviation SQL representations
     * @param order order of regression to be performed
     * @return {@link QuerySpecification} spec for SQL final SQL that would give us results to generate Matrix
     */
    public static QuerySpecification getFinalSql(QuerySpecification querySpec,
            List<SqlServerField> xfields, SqlServerField yfield,
            MeanStddevResults stats, // use the stddev and mean saved from previous step to generate sql
            Integer order) {

        final String escapeDepFieldName = ENQUOTER.enquote(yfield.getInternalName());
        // COUNT(*) counts the rows left after the non-null filter. It is the n of the regression
        // and the zero-power entry of the normal matrix.
        StringBuilder sb = new StringBuilder("SELECT COUNT(*) as TOTALCOUNT");
        sb.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))) as YSUM", escapeDepFieldName))
                .append(String.format(", AVG(CAST(%s AS DECIMAL(38,8))) as YMEAN", escapeDepFieldName))
                .append(new StringTemplate(", SUM(${zyField}) as ZYSUM").put("zyField", stats.getZyfieldSql()).build())
                .append(new StringTemplate(", AVG(${zyField}) as ZYMEAN").put("zyField", stats.getZyfieldSql()).build());
        // A null order is treated as 1. Any other value selects the polynomial builder, which
        // reads only the first x field.
        final boolean linear = (order == null || order == 1);
        if (linear) {
            sb.append(getLinearIndependentVariableSQL(yfield, xfields, stats));
        } else {
            sb.append(getPolynomialVariableSQL(yfield, xfields, stats, order));
        }
        sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
        sb.append(getWhereNotNullClause(yfield, xfields));
        return QuerySpecification.newInstance(sb.toString(), querySpec);
    }

    /**
     * For y and two x fields this yields " WHERE <y> is not NULL AND <x1> is not NULL AND <x2> is
     * not NULL", with names quoted by ENQUOTER.
     */
    public static String getWhereNotNullClause(SqlServerField yfield, Collection<SqlServerField> xfields) {
        final String notNullTempl = "%s is not NULL";
        StringBuilder sb = new StringBuilder(" WHERE ");
        sb.append(String.format(notNullTempl, ENQUOTER.enquote(yfield.getInternalName())));
        sb.append( " AND ");
        sb.append(xfields.stream()
                .map(f -> String.format(notNullTempl, ENQUOTER.enquote(f.getInternalName())))
                .collect(Collectors.joining(" AND ")));
        return sb.toString();
    }

    /**
     * Returns only a fragment that starts with a comma, to be appended after the SELECT list
     * already begun in getFinalSql.
     */
    public static String getLinearIndependentVariableSQL(SqlServerField yfield, List<SqlServerField> xfields, MeanStddevResults stats) {
        final String depFieldName = ENQUOTER.enquote(yfield.getInternalName());

        Map<String, String> zxfieldsSql = stats.getZxfieldsSql();

        // sum of x
        StringBuilder xsql = new StringBuilder();
        // The loop index is 1-based, so aliases X1, ZX1 match the numbering of X{n}MEAN in the
        // first pass, while list access uses i - 1.
        for (int i = 1; i <= xfields.size(); i++) {
            final String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
            xsql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))) as X%s", indepFieldName, String.valueOf(i)));
            String xname = xfields.get(i - 1).getName();
            // ZX{i} sums the z-score fragment taken from the map by display name. A name missing
            // from the map would insert a null here.
            xsql.append(new StringTemplate(", SUM(CAST(${zxField} AS DECIMAL(38,8)))  as ZX${xIdx}")
                    .put("zxField", zxfieldsSql.get(xname))
                    .put("xIdx", String.valueOf(i))
                    .build());
        }

        // sum of x*x, x be matrix
        StringBuilder xxSql = new StringBuilder();
        for (int i = 1; i <= xfields.size(); i++) {
            final String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
            String xfieldName = xfields.get(i - 1).getName();
            double xmean = stats.getXMean(xfieldName);
            double xstddev = stats.getXstddev(xfieldName);

            // Only pairs with j <= i are emitted, because the product matrix is symmetric. Three
            // fields give six columns: X1X1, X2X1, X2X2, X3X1, X3X2 and X3X3.
            for (int j = 1; j <= i; j++) {
                final String nextFieldName = ENQUOTER.enquote(xfields.get(j - 1).getInternalName());
                xxSql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))*CAST(%s AS DECIMAL(38,8))) as X%sX%s ",
                        indepFieldName, nextFieldName, String.valueOf(i), String.valueOf(j)));
                String nextXfieldName = xfields.get(j - 1).getName();
                double nextXmean = stats.getXMean(nextXfieldName);
                double nextXstddev = stats.getXstddev(nextXfieldName);
                // The standardized pair is rebuilt inline from the stored mean and stddev rather
                // than from the map. It is appended to xsql, not xxSql, so all ZX{i}ZX{j} columns
                // come before the raw X{i}X{j} columns in the result.
                xsql.append(
                        new StringTemplate(", SUM(CAST(((${xField} - ${xMean})/${xStdDev}) AS DECIMAL(38,8)) * CAST(((${xField2} - ${xMean2})/${xStdDev2}) AS DECIMAL(38,8))) as ZX${xIdx}ZX${xIdx2}")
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

        // sum of x*y, x be vector
        StringBuilder xySql = new StringBuilder();
        for (int i = 1; i <= xfields.size(); i++) {
            final String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
            // YX{i} is the raw sum of y times x_i, the right-hand side of the normal equations.
            xySql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))*CAST(%s AS DECIMAL(38,8))) as YX%s", depFieldName, indepFieldName, String.valueOf(i)));
            String xfieldName = xfields.get(i - 1).getName();
            double xmean = stats.getXMean(xfieldName);
            double xstddev = stats.getXstddev(xfieldName);
            // The standardized y-times-x sum ZYZX{i} also goes into xsql.
            xsql.append(
                    new StringTemplate(", SUM(CAST(((${yField} - (${yMean}))/${yStdDev}) AS DECIMAL(38,8)) * CAST((${xField} - (${xMean}))/${xStdDev} AS DECIMAL(38,8))) as ZYZX${xIdx}")
                    .put("yField", depFieldName)
                    .put("yMean", stats.getYmean())
                    .put("yStdDev", stats.getYstddev())
                    .put("xField", indepFieldName)
                    .put("xMean", xmean)
                    .put("xStdDev", xstddev)
                    .put("xIdx", String.valueOf(i))
                    .build());
        }
        // The resulting column order is X/ZX sums, standardized pair products, ZYZX sums, raw pair
        // products, then YX sums.
        return xsql.toString() + xxSql.toString() + xySql.toString();
    }

    /**
     * Uses only xfields.get(0), and its powers stand in for the separate predictors.
     */
    public static String getPolynomialVariableSQL(SqlServerField yfield, List<SqlServerField> xfields,MeanStddevResults stats, Integer order) {
        final String depFieldName = ENQUOTER.enquote(yfield.getInternalName());
        final String indepFieldName = ENQUOTER.enquote(xfields.get(0).getInternalName());
        // sum of x
        String xfieldName = xfields.get(0).getName();
        double xmean = stats.getXMean(xfieldName);
        double xstddev = stats.getXstddev(xfieldName);

        StringBuilder sb = new StringBuilder();
        // Emits power sums up to 2*order, because the normal matrix of a degree-k polynomial holds
        // the sum of x^(i+j) for i and j from 0 to k. Order 2 gives X1..X4 and ZX1..ZX4, and
        // TOTALCOUNT supplies the zero power.
        for (int i = 1; i <= order * 2; i++) {
            sb.append(String.format(", SUM(POWER(CAST(%1$s AS DECIMAL(38,8)),%2$s)) as X%2$s",
                    indepFieldName, String.valueOf(i)));
            sb.append(new StringTemplate(", SUM(POWER(CAST((${xField} - ${xMean})/${xStdDev}  AS DECIMAL(38,8)), ${xIdx})) as ZX${xIdx}")
                    .put("xField", indepFieldName)
                    .put("xMean", xmean)
                    .put("xStdDev", xstddev)
                    .put("xIdx", String.valueOf(i))
                    .build());
        }

        // sum of x*y, x be vector
        for (int i = 1; i <= order; i++) {
            // Only powers 1..order are needed on the right-hand side. Order 2 gives YX1 and YX2,
            // plus ZYZX1 and ZYZX2 from the next statement.
            sb.append(String.format(", SUM(CAST(%1$s AS DECIMAL(38, 8))*POWER(CAST(%2$s AS DECIMAL(38, 8)),%3$s)) as YX%3$s",
                    depFieldName, indepFieldName, String.valueOf(i)));
            sb.append(
                    new StringTemplate(", SUM(CAST(((${yField} - ${yMean})/${yStdDev}) AS DECIMAL(38, 8)) * POWER(CAST(((${xField} - ${xMean})/${xStdDev}) AS DECIMAL(38, 8)),${xIdx}))  as ZYZX${xIdx}")
                    .put("yField", depFieldName)
                    .put("yMean", stats.getYmean())
                    .put("yStdDev", stats.getYstddev())
                    .put("xField", indepFieldName)
                    .put("xMean", xmean)
                    .put("xStdDev", xstddev)
                    .put("xIdx", String.valueOf(i))
                    .build());
        }

        return sb.toString();
    }

    /**
     * Expects matrix from generateMatrix and formulaSql, formulaSqlZ and lagFormulaSql from
     * getFormulas, since the unfilled ${x}, ${zx} and ${lagOrderBy} placeholders in those strings
     * are resolved further down.
     */
    public static RegressionStats getRegressionStats(SQLServerSQLRunner sqlRunner,
            List<SqlServerField> sourceKeyFields, QuerySpecification querySpec,
            List<SqlServerField> xfields, SqlServerField yfield,
            RegressionQueryResults matrix, MeanStddevResults meanstd,
            String formulaSql, String formulaSqlZ, String lagFormulaSql, String formulaStr, String formulaStrZ, String connectorId,
            CancellationService cancellationService) {
        double ymean = matrix.getYmean();
        double ymeanZ = matrix.getZYmean();

        String zyfieldSql = meanstd.getZyfieldSql();
        Map<String, String> zxfieldsSql = meanstd.getZxfieldsSql();

        int totalCount = matrix.getTotalCount();
        RealMatrix coeffMatrix = matrix.getCoeffMatrix();
        RealMatrix coeffMatrixZ = matrix.getZCoeffMatrix();
        RealMatrix xtxInverse = matrix.getXtxInverse();
        RealMatrix xtxInverseZ = matrix.getZXtxInverse();

        // Runs as its own query before the SSR/SST query, and its value is captured into the
        // lambda below.
        double durbinWatson = getDurbinWatson(sqlRunner, sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield, cancellationService);

        // A null standardized coefficient matrix means getFormulas produced no formulaSqlZ, so the
        // ZSSR and ZSST columns must be left out.
        QuerySpecification sql = getNecessaryCalculationsSQL(querySpec, formulaSql, formulaSqlZ, xfields,
                yfield, ymean, ymeanZ, zyfieldSql, zxfieldsSql, coeffMatrixZ == null, cancellationService);
        return sqlRunner.query(sql, rs -> {
            if (rs.next()) {
                List<String> xnames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
                return StatsUtils.createRegressionStats(rs, totalCount, xfields.size(), coeffMatrix, coeffMatrixZ,
                        xtxInverse, xtxInverseZ, durbinWatson, formulaStr, formulaStrZ, connectorId, xnames);
            } else {
                // An aggregate query without GROUP BY returns a row even over zero input rows, so
                // reaching this branch means the runner returned no result at all.
                throw new IllegalStateException();
            }
        }, cancellationService);
    }

    /**
     * Formats in two stages. String.format inserts the formula, whose ${...} placeholders survive
     * because format only processes %-directives; StringTemplate then replaces y, yMean, source
     * and the x/zx names.
     */
    private static QuerySpecification getNecessaryCalculationsSQL(
            QuerySpecification querySpec,
            String formulaSql, String formulaSqlZ, List<SqlServerField> xfields,
            SqlServerField yfield, double ymean,  double ymeanZ,
            String zyfieldSql, Map<String, String> zxfieldsSql, boolean standardizedIsNull, CancellationService cancellationService) {
        // SSR is the sum of (predicted - mean)^2, where formulaSql evaluates the fitted value for
        // each row.
        final StringBuilder sb = new StringBuilder("SELECT ").append(
                String.format("CAST(SUM(POWER(%s - (CAST(${yMean} AS DECIMAL(38,8))),2)) AS DECIMAL(38, 8)) as SSR, ",
                        formulaSql));

        // SST is the sum of (y - mean)^2. y is cast at higher scale and the total is cast to
        // FLOAT.
        sb.append( "CAST(SUM(POWER(CAST(${y} AS DECIMAL(38,15)) - (CAST(${yMean} AS DECIMAL(38, 8))),2)) AS FLOAT) as SST ");

        if (!standardizedIsNull) {
            sb.append(String.format(", CAST(SUM(POWER(%s - (CAST(${yMeanZ} AS DECIMAL(38, 8))),2))  AS DECIMAL(38, 8)) as ZSSR, ",
                    formulaSqlZ));
            sb.append("CAST(SUM(POWER(CAST(${zy} AS DECIMAL(38,8)) - (CAST(${yMeanZ} AS DECIMAL(38, 8))),2)) AS DECIMAL(38,8)) as ZSST ");
        }

        sb.append("FROM (${source}) d")
                .append(getWhereNotNullClause(yfield, xfields));

        String sqlTmpl = sb.toString();
        StringTemplate sqlTemplate = new StringTemplate(sqlTmpl).put("y", ENQUOTER.enquote(yfield.getInternalName()))
                .put("yMean", ymean).put("source", querySpec.getTableSource());

        // The z placeholders are set only when the Z columns exist. That keeps a null zyfieldSql
        // from being inserted when no standardized formula was built.
        if (!standardizedIsNull) {
            sqlTemplate.put("zy", zyfieldSql).put("yMeanZ", ymeanZ);
        }

        // need to add filler, for square sum
        sqlTemplate.put("x", ENQUOTER.enquote(xfields.get(0).getInternalName()));
        if (!standardizedIsNull) {
            sqlTemplate.put("zx", zxfieldsSql.get(xfields.get(0).getName()));
        }
        // Placeholder x{i+1} is bound to xfields[i], matching getFormulas, where coefficient row i
        // refers to xfields[i-1] as ${x i}. For example, the third field becomes ${x3}.
        for (int i = 1; i < xfields.size(); i++) {
            sqlTemplate.put(String.format("x%s", i + 1), ENQUOTER.enquote(xfields.get(i).getInternalName()));
            if (!standardizedIsNull) {
                sqlTemplate.put(String.format("zx%s", i + 1), zxfieldsSql.get(xfields.get(i).getName()));
            }
        }

        return QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
    }

    /**
     * Computes the statistic over rows ordered by the source key fields, so its value depends on
     * that ordering.
     */
    public static double getDurbinWatson(SQLServerSQLRunner sqlRunner,
            List<SqlServerField> sourceKeyFields, QuerySpecification querySpec,
            String formulaSql, String lagFormulaSql,
            List<SqlServerField> xfields, SqlServerField yfield, CancellationService cancellationService) {
        QuerySpecification sql = getDurbinWatsonSQL(sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield);
        return getDoubleValFromSql(sqlRunner, sql, cancellationService);
    }

    static QuerySpecification getDurbinWatsonSQL(List<SqlServerField> sourceKeyFields, QuerySpecification querySpec,
            String formulaSql, String lagFormulaSql, List<SqlServerField> xfields,
            SqlServerField yfield) {
        // Computes the sum of (e_t - e_{t-1})^2 divided by the sum of e_t^2, with residual e = y -
        // fitted. The first row has a NULL LAG and so a NULL tops, which SUM skips, so the
        // numerator has one term fewer than the denominator.
        final String sqlTmpl
                = new StringBuilder("SELECT SUM(CAST(t.tops AS DECIMAL(38,15)))/SUM(CAST(t.bottom AS FLOAT)) ")
                .append("FROM ( ")
                .append("SELECT ")
                .append(String.format("power((CAST(${y} AS DECIMAL(38,8)) - (%s)) - (LAG(CAST(${y} AS DECIMAL(38,8))) OVER (ORDER BY ${lagOrderBy}) - (%s)),2) AS tops, ", formulaSql, lagFormulaSql))
                .append(String.format("power((CAST(${y} AS DECIMAL(38,8)) - (%s)),2) AS bottom ", formulaSql))
                .append("FROM (${source}) d ")
                .append(getWhereNotNullClause(yfield, xfields))
                .append(") t ")
                .toString();

        // Joins the quoted key fields as "k1, k2". This string fills ${lagOrderBy} both in the
        // outer LAG and in each LAG inside lagFormulaSql, so every lag uses the same order.
        String lagOrderBy = sourceKeyFields.stream()
                .map(field -> ENQUOTER.enquote(field.getInternalName()))
                .collect(Collectors.joining(", "));
        StringTemplate sqlTemplate = new StringTemplate(sqlTmpl).put("y", ENQUOTER.enquote(yfield.getInternalName()))
                .put("lagOrderBy", lagOrderBy)
                .put("source", querySpec.getTableSource());
        // Binds the same x/x2/... names as getNecessaryCalculationsSQL, so one formula template
        // serves both queries.
        sqlTemplate.put("x", ENQUOTER.enquote(xfields.get(0).getInternalName()));
        for (int i = 1; i < xfields.size(); i++) {
            sqlTemplate.put(String.format("x%s", i + 1), ENQUOTER.enquote(xfields.get(i).getInternalName()));
        }
        return QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
    }

    /**
     * Reads column 1 of the first row. getDouble returns 0 for SQL NULL, so a sum over zero
     * filtered rows comes back as 0.0.
     */
    private static double getDoubleValFromSql(SQLServerSQLRunner sqlRunner, QuerySpecification sql, CancellationService cancellationService) {
        return sqlRunner.query(sql, rs -> {
            if (rs.next()) {
                return rs.getDouble(1);
            } else {
                throw new IllegalStateException();
            }
        }, cancellationService);
    }

    /**
     * Coefficient row 0 is the intercept, and row i multiplies xfields[i-1]. The plain formula,
     * the SQL form and the lagged form are built in step so their terms line up.
     */
    public static StatsUtils.Formulas getFormulas(RegressionQueryResults results, List<SqlServerField> xfields) {
        RealMatrix coeffMatrix = results.getCoeffMatrix();
        // formula is required for DW
        StringBuilder formulaStr = new StringBuilder();
        StringBuilder formulaSql = new StringBuilder();
        StringBuilder lagFormulaSql = new StringBuilder();
        // The intercept is wrapped in parentheses only in formulaSql; the lagged form uses the
        // bare value.
        String zeroCoeffVal = StatsUtils.getFirstValueFromMatrix(0, coeffMatrix);
        formulaStr.append(String.format("%s", zeroCoeffVal));
        formulaSql.append(String.format("(%s)", zeroCoeffVal));
        lagFormulaSql.append(String.format("%s", zeroCoeffVal));

        // Terms are appended straight after the intercept with no operator between them.
        String coeffVal = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrix);
        String xname = xfields.get(0).getName();
        formulaStr.append(String.format("%s*%s", coeffVal, xname));
        // ${x} is left unfilled here and bound to a quoted column name later by getDurbinWatsonSQL
        // or getNecessaryCalculationsSQL.
        formulaSql.append(String.format("%s*(CAST(${x} AS DECIMAL(38,15)))", coeffVal));
        lagFormulaSql.append(String.format("%s*LAG(CAST(${x} AS DECIMAL(38,15))) OVER (ORDER BY ${lagOrderBy})", coeffVal));

        // Row i uses placeholder ${x i}, so with three fields the SQL uses ${x}, ${x2} and ${x3}.
        for (int i = 2; i < coeffMatrix.getRowDimension(); i++) {
            coeffVal = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrix);
            xname = xfields.get(i - 1).getName();
            formulaStr.append(String.format("%s*%s", coeffVal, xname));
            formulaSql.append(String.format("%s*(CAST(${x%s} AS DECIMAL(38,15)))", coeffVal, i));
            lagFormulaSql.append(String.format("%s*LAG(CAST(${x%s} AS DECIMAL(38,15))) OVER (ORDER BY ${lagOrderBy})", coeffVal, i));
        }

        // for Standard coefficient
        RealMatrix coeffMatrixZ = results.getZCoeffMatrix();
        // A null Z matrix yields null standardized formulas, which getRegressionStats detects
        // through the same null check.
        if (coeffMatrixZ != null) {
            StringBuilder formulaStrZ = new StringBuilder();
            StringBuilder formulaSqlZ = new StringBuilder();
            String zeroCoeffValZ = StatsUtils.getFirstValueFromMatrix(0, coeffMatrixZ);
            boolean noInterceptZ = true;
            // The standardized intercept is omitted only when it is exactly zero; Math.abs also
            // maps -0.0 to zero. noInterceptZ records that omission.
            if (Double.compare(Math.abs(Double.parseDouble(zeroCoeffValZ)), 0.0) != 0) {
                noInterceptZ = false;
                formulaStrZ.append(String.format("%s", zeroCoeffValZ));
                formulaSqlZ.append(String.format("(%s)", zeroCoeffValZ));
            }

            String coeffValZ = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ);
            xname = xfields.get(0).getName();
            // Only the readable first term is passed noInterceptZ, telling StatsUtils whether
            // anything came before it. The SQL term on the next line uses the plain value.
            formulaStrZ.append(String.format("%s*Z(%s)", StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ, noInterceptZ), xname));
            formulaSqlZ.append(String.format("%s*(CAST(${zx} AS DECIMAL(38,8)))", coeffValZ));

            // Terms reference ${zx i}, which getNecessaryCalculationsSQL fills with the z-score
            // fragment of xfields[i-1].
            for (int i = 2; i < coeffMatrix.getRowDimension(); i++) {
                coeffValZ = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrixZ);
                xname = xfields.get(i - 1).getName();
                formulaStrZ.append(String.format("%s*Z(%s)", coeffValZ, xname));
                formulaSqlZ.append(String.format("%s*(CAST(${zx%s} AS DECIMAL(38,8)))", coeffValZ, i));
            }
            return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(),
                    formulaStrZ.toString(), formulaSqlZ.toString());
        }
        // Returned when there is no standardized matrix. The last two parts are null, so callers
        // must not build the Z sums of squares.
        return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(), null, null);
    }
}
