/*
 * Fits least-squares regressions by having the database compute every needed sum of products in
 * one aggregate query, then solving the normal equations (X'X)b = X'y in memory through an
 * LU-based inverse. generateMatrix builds that query with getFinalSql, reads its single row into
 * X'X and X'y in either the multi-variable linear layout or the single-variable polynomial layout,
 * and returns the coefficients with the y mean and row count. getRSquared and getDurbinWatson take
 * SQL expressions for the fitted value and compute fit statistics with further queries, while
 * getValueFromMatrix turns coefficients into formula text. createResult then writes a one-row
 * table holding the formula and statistics and publishes it as a hosted dataset with a feature
 * layer. The sums query and both statistics queries use the same non-null filter on y and all x
 * fields, so they all see the same rows.
 */
package com.esri.insights.tools.regression;

import com.esri.insights.FeatureServiceService;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Workspace;
import com.google.common.base.Throwables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public final class RegressionUtils {

    /**
     * Each constant is both the display name and the internal name of a column in the table
     * written by createResult.
     */
    private static final String OUT_OID = "esri_oid";
    private static final String OUT_FUNCTION = "fx";
    private static final String OUT_RSQUARED = "r2";
    private static final String OUT_RSQUARED_ADJ = "r2adj";
    private static final String OUT_DURB_WAT = "durbinwatson";

    /**
     * Throwing here also blocks instantiation through reflection, not just through ordinary calls.
     */
    private RegressionUtils() {
        throw new IllegalStateException("Utility class");// $NON-NLS$
    }

    /**
     * Builds a field list and matching CREATE TABLE and INSERT texts side by side, creates the
     * table and inserts one row on a single connection, then attaches a feature layer. Adjusted R
     * squared and Durbin-Watson columns exist only when the stats carry those values.
     */
    public static Dataset createResult(
            final Workspace workspace,
            final RelationalDataStoreService relationalDataStoreService,
            final FeatureServiceService featureServiceService,
            final HostedDataset dataset,
            final String outDataset,
            final String formula,
            final RegressionStats regressionStats
    ) {

        // The new dataset gets a freshly generated table name and is marked static, and it takes
        // its timestamp from the source dataset.
        final HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(
                outDataset,
                dataset.getName(),
                relationalDataStoreService.generateSchemaTableName(),
                null,
                Dataset.State.STATIC,
                dataset.getTimestamp(),
                workspace,
                relationalDataStoreService
        );

        // These three fields are added in the same order as the columns in the CREATE TABLE text
        // below, and the INSERT fills its columns by position, so the three orders must stay
        // aligned.
        final Dataset.Field.Simple oidField = resultDataset.addField(OUT_OID, OUT_OID, esriFieldType.esriFieldTypeOID);
        final Dataset.Field.Simple fnField = resultDataset.addField(OUT_FUNCTION, OUT_FUNCTION, esriFieldType.esriFieldTypeString);
        final Dataset.Field.Simple coeffField = resultDataset.addField(OUT_RSQUARED, OUT_RSQUARED, esriFieldType.esriFieldTypeDouble);

        // NUMERIC(38,8) keeps eight decimal places, so stored statistics are rounded to that
        // precision.
        final StringBuilder createTableBuilder = new StringBuilder(
                String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s NUMERIC(38,8)",// $NON-NLS$
                        SQLUtils.escapeIdentifier(resultDataset.getTable()),
                        SQLUtils.escapeIdentifier(oidField.getInternalName()),
                        SQLUtils.escapeIdentifier(fnField.getInternalName()),
                        SQLUtils.escapeIdentifier(coeffField.getInternalName())));
        // The object id is fixed at 0 because the table only ever holds this single row; the two
        // placeholders take the formula and R squared.
        final StringBuilder insertValuesBuilder = new StringBuilder(
                String.format(
                        "INSERT INTO %s VALUES (0,?,?",// $NON-NLS$
                        SQLUtils.escapeIdentifier(resultDataset.getTable())
                )
        );

        // Optional columns are appended to both builders in the same order, so the placeholders
        // stay aligned; for example, with no adjusted R squared but a Durbin-Watson value, the
        // table has four columns and the insert reads "(0,?,?,?)".
        if (regressionStats.getR2Adj() != null) {
            final Dataset.Field.Simple rSqAdjField = resultDataset.addField(OUT_RSQUARED_ADJ, OUT_RSQUARED_ADJ, esriFieldType.esriFieldTypeDouble);

            createTableBuilder.append(String.format(
                    ", %s NUMERIC(38,8)",// $NON-NLS$
                    SQLUtils.escapeIdentifier(rSqAdjField.getInternalName())
            ));
            insertValuesBuilder.append(",?"); //$NON-NLS$
        }

        if (regressionStats.getDurbinWatson() != null) {
            final Dataset.Field.Simple dwField = resultDataset.addField(OUT_DURB_WAT, OUT_DURB_WAT, esriFieldType.esriFieldTypeDouble);

            createTableBuilder.append(String.format(
                    ", %s NUMERIC(38,8)",// $NON-NLS$
                    SQLUtils.escapeIdentifier(dwField.getInternalName())
            ));
            insertValuesBuilder.append(",?"); // $NON-NLS$
        }

        createTableBuilder.append(");"); //$NON-NLS$
        insertValuesBuilder.append(");"); //$NON-NLS$

        workspace.addTableReference(resultDataset, resultDataset);

        // JDBC parameter indexes are 1-based, so pre-incrementing from 0 yields 1 for the formula,
        // 2 for R squared, and then the next free slot for each optional value.
        int i = 0;

        try (
                final AGSConnection connection = relationalDataStoreService.getConnection();
                final Statement stmt = connection.createStatement();
                final PreparedStatement pstmt = connection.prepareStatement(insertValuesBuilder.toString());
        ) {

            // The table is created on the same connection before the prepared insert runs.
            stmt.execute(createTableBuilder.toString());

            pstmt.setString(++i, formula);
            pstmt.setDouble(++i, regressionStats.getR2());
            // These null checks must match the ones that added the columns, or the number of bound
            // parameters would differ from the number of placeholders.
            if (regressionStats.getR2Adj() != null) {
                pstmt.setDouble(++i, regressionStats.getR2Adj());
            }
            if (regressionStats.getDurbinWatson() != null) {
                pstmt.setDouble(++i, regressionStats.getDurbinWatson());
            }
            pstmt.execute();
        } catch (final SQLException ex) {
            // Throwables.propagate rethrows the checked SQLException wrapped in a
            // RuntimeException, so callers see no checked exception.
            throw Throwables.propagate(ex);
        }

        // The feature layer is created only after the table exists and holds its row.
        resultDataset.createAndSetFeatureLayer(featureServiceService);

        return resultDataset;
    }

    /**
     * A null or 1 order means a linear fit with one coefficient per x field plus an intercept; any
     * other order fits a polynomial in the first x field only. For example, two x fields give a
     * 3x3 system, and order 3 gives a 4x4 system.
     */
    public static RegressionQueryResults generateMatrix(
            final RelationalDataStoreService relationalDataStoreService,
            final HostedDataset dataset,
            final List<Dataset.Field> xFields,
            final Dataset.Field yField,
            final Integer order
    ) {

        final boolean linear = order == null || order == 1;

        final int matrixSize = linear ? (xFields.size() + 1) : (order + 1);
        final double[][] x;
        final double[][] y;
        final double yMean;
        final int totalCount;

        final String finalSql = getFinalSql(dataset, xFields, yField, order);

        try (
                final AGSConnection connection = relationalDataStoreService.getConnection();
                final Statement stmt = connection.createStatement();
                final ResultSet rs = stmt.executeQuery(finalSql);
        ) {

            // An aggregate query without GROUP BY returns exactly one row, even when no rows pass
            // the filter.
            if (rs.next()) {
                totalCount = rs.getInt("TOTALCOUNT");
                final double ySum = rs.getDouble("YSUM");
                yMean = rs.getDouble("YMEAN");

                // The right-hand vector is built the same way for both layouts: the sum of y,
                // followed by the YX1, YX2 and later columns.
                y = yMatrixFill(matrixSize, ySum, rs);

                if (linear) {
                    x = xMatrixFill(matrixSize, totalCount, rs);
                } else {
                    x = xMatrixFillPolynomial(matrixSize, totalCount, rs);
                }
            } else {
                throw new IllegalStateException();
            }


        } catch (final SQLException ex) {
            throw Throwables.propagate(ex);
        }

        final RealMatrix xTx = MatrixUtils.createRealMatrix(x);
        // LUDecomposition's solver throws SingularMatrixException when X'X cannot be inverted, for
        // example when an x field is constant or duplicates another, or when there are fewer
        // usable rows than coefficients.
        final RealMatrix xTxInverse = new LUDecomposition(xTx).getSolver().getInverse();
        final RealMatrix xTy = MatrixUtils.createRealMatrix(y);
        // The coefficients form a column vector: row 0 is the intercept, and row k belongs to the
        // k-th x field (linear) or to x raised to the k-th power (polynomial).
        final RealMatrix coeffMatrix = xTxInverse.multiply(xTy);

        return new RegressionQueryResults(coeffMatrix, yMean, totalCount);

    }

    /**
     * Assembles a single SELECT whose column aliases (TOTALCOUNT, YSUM, YMEAN, X…, YX…) are
     * exactly the names that generateMatrix and the fill methods read back.
     */
    private static String getFinalSql(
            final HostedDataset dataset,
            final List<Dataset.Field> xFields,
            final Dataset.Field yField,
            final Integer order
    ) {

        final String escapeDepFieldName = SQLUtils.escapeIdentifier(yField.getInternalName());
        // Casting every operand to numeric makes the database sum in arbitrary precision, so sums
        // of integer columns cannot overflow.
        final StringBuilder sb = new StringBuilder("SELECT ")  // $NON-NLS$
                //totalCount, y sum, y mean
                .append("COUNT(*) as TOTALCOUNT")  // $NON-NLS$
                .append(String.format(", SUM(%s::numeric) as YSUM", escapeDepFieldName))  // $NON-NLS$
                .append(String.format(", AVG(%s::numeric) as YMEAN", escapeDepFieldName));  // $NON-NLS$

        final boolean linear = order == null || order == 1;
        if (linear) {
            sb.append(getLinearIndependentVariableSQL(yField, xFields));
        } else {
            sb.append(getPolynomialVariableSQL(yField, xFields, order));
        }
        sb.append(String.format(" FROM %s", SQLUtils.escapeIdentifier(dataset.getTable())));  // $NON-NLS$
        sb.append(getWhereNotNullClause(yField, xFields));

        return sb.toString();
    }

    //remove nulls in the independents and the dependent
    private static String getWhereNotNullClause(final Dataset.Field yField, final List<Dataset.Field> xFields) {
        final String notNullTempl = "%s is not NULL"; // $NON-NLS-1$
        final StringBuilder sb = new StringBuilder(" WHERE "); // $NON-NLS-1$
        sb.append(String.format(notNullTempl, SQLUtils.escapeIdentifier(yField.getInternalName())));
        sb.append(" AND "); // $NON-NLS-1$
        sb.append(xFields.stream()
                .map(f -> String.format(notNullTempl, (SQLUtils.escapeIdentifier(f.getInternalName()))))
                .collect(Collectors.joining(" AND ")));// $NON-NLS-1$
        return sb.toString();
    }

    /**
     * Aliases are 1-based to match matrix indexes: Xi for each sum, XiXj for cross products, and
     * YXi for y-weighted sums. Two fields yield X1, X2, X1X1, X2X1, X2X2, YX1 and YX2.
     */
    private static String getLinearIndependentVariableSQL(final Dataset.Field yField, final List<Dataset.Field> xFields) {

        final String depFieldName = SQLUtils.escapeIdentifier(yField.getInternalName());

        //x1, x2 sums
        final StringBuilder xSql = new StringBuilder();
        for (int i = 1; i <= xFields.size(); ++i) {
            final String indepFieldName = SQLUtils.escapeIdentifier(xFields.get(i - 1).getInternalName());
            xSql.append(String.format(", SUM(%s::numeric) as X%s", indepFieldName, String.valueOf(i))); // $NON-NLS$
        }

        //x1x1, x1x2, x2x2 calcVarMatrix
        final StringBuilder xxSql = new StringBuilder();
        for (int i = 1; i <= xFields.size(); ++i) {
            final String indepFieldName = SQLUtils.escapeIdentifier(xFields.get(i - 1).getInternalName());
            // Only pairs with j <= i are queried, because X'X is symmetric and xMatrixFill mirrors
            // each value.
            for (int j = 1; j <= i; ++j) {
                final String nextFieldName = SQLUtils.escapeIdentifier(xFields.get(j - 1).getInternalName());
                xxSql.append(String.format(", SUM(%s::numeric*%s::numeric) as X%sX%s ",// $NON-NLS$
                        indepFieldName,
                        nextFieldName,
                        String.valueOf(i),
                        String.valueOf(j)
                ));
            }
        }

        //yx1, yx2, calcVarMatrix
        final StringBuilder xySql = new StringBuilder();
        for (int i = 1; i <= xFields.size(); ++i) {
            final String indepFieldName = SQLUtils.escapeIdentifier(xFields.get(i - 1).getInternalName());
            xySql.append(String.format(", SUM(%s::numeric*%s::numeric) as YX%s", depFieldName, indepFieldName, String.valueOf(i))); // $NON-NLS$
        }

        return xSql.toString() + xxSql.toString() + xySql.toString();
    }

    /**
     * Only the first x field is used. Its power sums run from X1 to X(2*order), since X'X needs
     * powers up to twice the order; YX1 to YXorder are the sums of y times x to the k-th power.
     * Order 2 yields X1, X2, X3, X4, YX1 and YX2.
     */
    private static String getPolynomialVariableSQL(final Dataset.Field yField, final List<Dataset.Field> xFields, final Integer order) {

        final String depFieldName = SQLUtils.escapeIdentifier(yField.getInternalName());
        final String indepFieldName = SQLUtils.escapeIdentifier(xFields.get(0).getInternalName());

        final StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= (order * 2); ++i) {
            sb.append(String.format(", SUM(POWER(%1$s::numeric,%2$s)) as X%2$s", indepFieldName, String.valueOf(i))); // $NON-NLS$
        }
        for (int i = 1; i <= order; ++i) {
            sb.append(String.format(", SUM(%1$s::numeric*POWER(%2$s::numeric,%3$s)) as YX%3$s", depFieldName, indepFieldName, String.valueOf(i))); // $NON-NLS$
        }

        return sb.toString();
    }

    /**
     * Row and column 0 hold the row count and the plain sums, which form the intercept part of the
     * matrix; the inner block holds the cross-product sums.
     */
    private static double[][] xMatrixFill(
            final int matrixSize,
            final double totalCount,
            final ResultSet rs
    ) throws SQLException {

        final double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;

        for (int i = 1; i < matrixSize; i++) {
            // Each sum is written to both symmetric cells at once, so one read fills the first row
            // and the first column.
            x[0][i] = x[i][0] = rs.getDouble(String.format("X%s", String.valueOf(i))); //$NON-NLS$$
        }

        for (int i = 1; i < matrixSize; i++) {
            for (int j = 1; j <= (i); j++) {
                x[i][j] = x[j][i] = rs.getDouble(String.format("X%sX%s", String.valueOf(i), String.valueOf(j))); //$NON-NLS$$
            }
        }

        return x;
    }

    /**
     * Cell (i,j) receives the sum of x to the power i+j, with x[0][0] as the count. Each power is
     * written along its anti-diagonal.
     */
    private static double[][] xMatrixFillPolynomial(
            final int matrixSize,
            final double totalCount,
            final ResultSet rs
    ) throws SQLException {

        final double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;

        final int order = matrixSize - 1;

        for (int currOrder = 1; currOrder <= order * 2; currOrder++) {
            final double xVal = rs.getDouble(String.format("X%s", String.valueOf(currOrder))); //$NON-NLS$$
            // For order 2 (size 3): power 1 fills (1,0) and (0,1); power 2 fills (2,0), (1,1) and
            // (0,2); power 3 starts at row 2 and stops at row 1, filling (2,1) and (1,2); power 4
            // fills only (2,2).
            final int startIdx =  currOrder <= order ? currOrder : order;
            // Once the power exceeds the order, the diagonal would run off the bottom edge, so i
            // is capped at order and j starts at currOrder - order to stay inside the matrix.
            final int stopIdx = currOrder <= order ? 0 : currOrder - order;
            int j = stopIdx;
            for (int i = startIdx; i >= stopIdx ; --i) {
                //every cell with i + j == currOrder holds the same power sum
                x[i][j] = xVal;
                ++j;
            }
        }

        return x;
    }

    private static double[][] yMatrixFill(
            final int matrixSize,
            final double ySum,
            final ResultSet rs
    ) throws SQLException {
        // The result is a matrixSize-by-1 matrix so that MatrixUtils can treat it as a column
        // vector when multiplying.
        final double[][] y = new double[matrixSize][1];
        y[0][0] = ySum;

        // read yx1, yx2 etc into matrix
        for (int i = 1; i < matrixSize; i++) {
            y[i][0] = rs.getDouble(String.format("YX%s", String.valueOf(i))); //$NON-NLS$
        }

        return y;
    }

    /**
     * The first term is printed with its own sign. Later terms get an explicit " + " or " - "
     * separator before the absolute value, so -2.5 becomes " - 2.5" and 0 becomes " + 0.0".
     */
    public static String getValueFromMatrix(final int index, final RealMatrix coef, final boolean first) {
        final double v = coef.getEntry(index, 0);

        if (first) {
            return formatValue(v);
        }

        if (v < 0) {
            return " - " + formatValue(-v); // $NON-NLS$
        }

        return " + " + formatValue(v); // $NON-NLS$
    }

    private static String formatValue(final double value) {
        // The pattern prints at least one and at most fifteen decimals, so 3 becomes "3.0" and
        // 0.125 stays "0.125". DecimalFormat uses half-even rounding and the default locale's
        // symbols.
        return new DecimalFormat("0.0##############").format(value); //$NON-NLS$
    }

    /**
     * Computes the explained sum of squares of the fitted values around yMean, divided by the
     * total sum of squares of y around yMean, over the same non-null rows as the fit. formulaSql
     * is spliced in before substitution, so any ${x}-style keys it contains are filled below.
     */
    public static double getRSquared(final RelationalDataStoreService relationalDataStoreService,
                                     final HostedDataset dataset,
                                     final String formulaSql,
                                     final List<Dataset.Field> xFields,
                                     final Dataset.Field yField,
                                     final double yMean
    ) {
        final String sqlTmpl = new StringBuilder("SELECT ") //$NON-NLS$$
                .append(String.format("SUM(POWER(%s - (${yMean}::numeric),2))::numeric ", formulaSql)) // $NON-NLS-1$
                .append(" / ") //$NON-NLS$$
                .append("SUM(POWER(${y}::numeric - (${yMean}::numeric),2))::numeric ") //$NON-NLS$$
                .append("FROM ${table}") //$NON-NLS$$
                .append(getWhereNotNullClause(yField, xFields))
                .toString();

        final StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
                .put("y", SQLUtils.escapeIdentifier(yField.getInternalName())) //$NON-NLS$$
                .put("yMean", yMean) //$NON-NLS$$
                .put("table", SQLUtils.escapeIdentifier(dataset.getTable())); // $NON-NLS-1$

        // The first x field is keyed "x" and later ones "x2", "x3" and so on; three fields give x,
        // x2 and x3.
        sqlTemplate.put("x", SQLUtils.escapeIdentifier(xFields.get(0).getInternalName())); //$NON-NLS$$
        for (int i = 1; i < xFields.size(); i++) {
            sqlTemplate.put(String.format("x%s", i + 1), SQLUtils.escapeIdentifier(xFields.get(i).getInternalName())); //$NON-NLS$$
        }

        return getDoubleValFromSql(relationalDataStoreService, sqlTemplate.build());
    }


    /**
     * Computes the sum of squared differences between each row's residual and the previous row's
     * residual, divided by the sum of squared residuals. lagFormulaSql supplies the fitted value
     * subtracted from the lagged y.
     */
    public static double getDurbinWatson(final RelationalDataStoreService relationalDataStoreService,
                                         final HostedDataset dataset,
                                         final String formulaSql,
                                         final String lagFormulaSql,
                                         final List<Dataset.Field> xFields,
                                         final Dataset.Field yField
    ) {

        // For the first row in the ordering LAG yields NULL, so its top term is NULL and SUM skips
        // it, while its bottom term is still counted.
        final String sqlTmpl = new StringBuilder("SELECT ") //$NON-NLS$$
                .append("SUM(t.top::numeric)/SUM(t.bottom::numeric) ") //$NON-NLS$$
                .append("FROM ( ") //$NON-NLS$$
                .append("SELECT ") //$NON-NLS$$
                .append(String.format("power((${y}::numeric - (%s)) - (LAG(${y}::numeric) OVER (ORDER BY ${lagOrderBy}) - (%s)),2) AS top, ", formulaSql, lagFormulaSql)) // $NON-NLS-1$
                .append(String.format("power((${y}::numeric - (%s)),2) AS bottom ", formulaSql)) // $NON-NLS-1$
                .append("FROM ${table} ") //$NON-NLS$$
                .append(getWhereNotNullClause(yField, xFields))
                .append(") t ")  // $NON-NLS-1$
                .toString();

        final List<Dataset.Field> fields = new ArrayList<>(xFields);
        fields.add(yField);

        final String lagOrderBy;

        // Multi datasets order rows by all entity key fields, sorted by name so the ordering is
        // repeatable. Other datasets use the key field that getKeyField picks from the x and y
        // fields.
        if (dataset instanceof HostedDataset.Multi) {
            final HostedDataset.Multi multiDataset = (HostedDataset.Multi) dataset;
            lagOrderBy = multiDataset.getEntities().values().stream()
                    .map(Entity::getKeyField)
                    .sorted()
                    .map(SQLUtils::escapeIdentifier)
                    .collect(Collectors.joining(","));
        } else {
            lagOrderBy = SQLUtils.escapeIdentifier(dataset.getKeyField(fields).getInternalName());
        }

        final StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
                .put("y", SQLUtils.escapeIdentifier(yField.getInternalName()))  //$NON-NLS$$
                .put("lagOrderBy", lagOrderBy) // $NON-NLS-1$
                .put("table", SQLUtils.escapeIdentifier(dataset.getTable())); // $NON-NLS-1$

        sqlTemplate.put("x", SQLUtils.escapeIdentifier(xFields.get(0).getInternalName())); //$NON-NLS$$
        for (int i = 1; i < xFields.size(); i++) {
            sqlTemplate.put(String.format("x%s", i + 1), SQLUtils.escapeIdentifier(xFields.get(i).getInternalName())); //$NON-NLS$$
        }

        return getDoubleValFromSql(relationalDataStoreService, sqlTemplate.build());
    }

    /**
     * Returns the first column of the first row. Under JDBC, a SQL NULL result comes back as 0.0
     * from getDouble.
     */
    private static double getDoubleValFromSql(final RelationalDataStoreService relationalDataStoreService, final String sql) {
        try (
                final AGSConnection connection = relationalDataStoreService.getConnection();
                final Statement stmt = connection.createStatement()) {

            // The inner try closes the ResultSet and handles errors from running the query; the
            // outer one covers opening the connection and creating the statement.
            try (final ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    return rs.getDouble(1);
                } else {
                    throw new IllegalStateException();
                }

            } catch (final SQLException ex) {
                throw Throwables.propagate(ex);
            }


        } catch (final SQLException ex) {
            throw Throwables.propagate(ex);
        }
    }
}
