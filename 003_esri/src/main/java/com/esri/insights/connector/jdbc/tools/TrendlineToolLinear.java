/*
 * Fits a straight-line or exponential trend line to two fields entirely in SQL and returns a
 * dataset holding the formula text and R². execute builds the source query for the X and Y fields
 * and, for exponential fits, first runs a guard query on Y. It then nests the SQL built by
 * generateSQL, getSlopeInterceptSQL and getRawDataSums: raw rows are cast to float and reduced to
 * counts and sums, those sums become slope, intercept and R², and the outermost select renders
 * them as the fx text. The composed statement is not run here; it becomes the source of the result
 * dataset.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Every alias written by an inner query level is quoted through the same enquoter as the name an
 * outer level reads, so both sides of each nested select must keep using enquoter for them.
 */
public class TrendlineToolLinear implements Tool {


    private static final String SLOPE_PLACEHOLDER = "${SLOPE}";

    /**
     * Column aliases shared between query levels: getSlopeInterceptSQL writes slope, intercept and
     * r2, and generateSQL reads them back and adds fx, so renaming one changes both levels.
     */
    private static final String SLOPE = "slope";
    private static final String INTERCEPT = "intercept";
    private static final String R2 = "r2";
    private static final String FX = "fx";
    /**
     * A SQL string literal, quotes included, that opens the exponential formula text;
     * createExponentialFx always closes it with a ')' literal.
     */
    public static final String EXPONENTIAL_BASE = "'e^('";

    private final DatasetJDBC dataset;
    private final TrendLineParameters.Params params;
    private final SQLRunner sqlRunner;
    private final SQLDialect sqlDialect;
    private final IdentifierEnquoter enquoter;

    public TrendlineToolLinear(DatasetJDBC dataset, TrendLineParameters.Params params, SQLRunner sqlRunner, SQLDialect sqlDialect) {
        this.dataset = dataset;
        this.params = params;
        this.sqlRunner = sqlRunner;
        this.sqlDialect = sqlDialect;
        this.enquoter = sqlDialect.getIdentifierEnquoter();
    }

    @Override
    public void execute(final ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        FieldJDBC sourceXField = dataset.getField(params.getXField());
        FieldJDBC sourceYField = dataset.getField(params.getYField());

        final List<FieldJDBC> usedFields = Lists.newArrayList(sourceXField, sourceYField);
        final EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        // The table source of sourceQuery becomes the innermost subquery of both the guard query
        // and the trend query.
        final QuerySpecification sourceQuery = this.dataset.getQuerySpecification(sourceEntityType, usedFields, sqlDialect);

        // The exponential path takes LN of Y, so a separate query runs against the database here,
        // before any trend SQL is built, and aborts on non-positive Y.
        if (params.getType() == TrendLineParameters.TrendLineType.EXPONENTIAL) {
            validateExponentialInput(sourceYField, sourceQuery, cancellationService);
        }

        // isLinear is true only for the POLYNOMIAL type; every other type, EXPONENTIAL included,
        // takes the LN-transformed branch in generateSQL and getRawDataSums.
        final boolean isLinear = params.getType() == TrendLineParameters.TrendLineType.POLYNOMIAL;
        QuerySpecification querySpec = generateSQL(isLinear, sourceXField, sourceYField, sourceQuery);

        List<FieldJDBC> fields = createResultFields();
        EntityType<FieldJDBC> resultEntity = new EntityType<>(Collections.singletonList(FX), fields);
        // Column names are listed in the same order as the fx and r2 columns of the outer select.
        final List<String> queryColumns = fields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
        final SourceSqlJDBC source = new SourceSqlJDBC(querySpec, queryColumns, dataset.getSource());

        // The new dataset keeps the input's name, connector id and state but reads its single
        // entity type from the generated SQL.
        DatasetJDBC result = new DatasetJDBC.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(resultEntity))
                .withState(dataset.getState())
                .withSource(source)
                .build();
        resultReceiver.update(result);
    }


    /**
     * Runs a MIN over Y on the source rows and throws EXP_TRENDLINE_Y_NEGATIVE when it is zero or
     * below. next() is called once because an aggregate without GROUP BY returns a single row; if
     * every Y is null, MIN is NULL, getDouble returns 0 and the input is rejected as well.
     */
    private void validateExponentialInput(FieldJDBC fieldY, QuerySpecification querySpec, CancellationService cancellationService) {
        StringTemplate sqlTemplate = new StringTemplate("SELECT ${min} as ${minimum} FROM (${fromTable}) t");
        SQLFunction min = sqlDialect.getFunction(SQLFunctionName.MIN);
        sqlTemplate.put("min", min.translate(enquoter.enquote(fieldY.getInternalName())));
        sqlTemplate.put("minimum", sqlDialect.enquote("minimum"));
        sqlTemplate.put("fromTable", querySpec.getTableSource());
        QuerySpecification querySpecification = QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
        sqlRunner.query(querySpecification, rs -> {
            rs.next();
            double minimum = rs.getDouble("minimum");
            if (minimum <= 0) {
                throw Errors.EXP_TRENDLINE_Y_NEGATIVE.exception("Cannot calculate trendline on dataset containing Y values less than or equal to 0.");
            }
            return null;
        }, cancellationService);
    }

    /**
     * Both fields use the alias as internal name and display name, so they match the fx and r2
     * aliases produced by generateSQL.
     */
    private static List<FieldJDBC> createResultFields() {
        return List.of(
                new FieldJDBC.Builder<>(FX, FieldType.STRING).withName(FX).build(),
                new FieldJDBC.Builder<>(R2, FieldType.DOUBLE).withName(R2).build()
        );
    }

    /**
     * Wraps an expression in the dialect's CAST to its float type before it is concatenated into
     * formula text; the argument may be a template marker such as ${SLOPE}, which is passed
     * through as text.
     */
    private String toFloat(String column) {
        SQLFunction cast = sqlDialect.getFunction(SQLFunctionName.CAST);
        return cast.translate(column, sqlDialect.getColumnTypes().get(SQLParameterType.FLOAT));
    }

    /**
     * Builds a CASE chooser with four outcomes: slope 0 gives only the intercept; intercept above
     * 0 gives slope*x + intercept; intercept 0 gives slope*x; otherwise the intercept is negated
     * so the text reads slope*x - |intercept|. For slope 2 and intercept -3 the last branch
     * renders 2*x - 3. The ${SLOPE} and ${INTERCEPT} markers are filled later in generateSQL.
     */
    private String createLinearFx() {
        SQLFunction caseWhen = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE);
        SQLFunction concat = sqlDialect.getFunction(SQLFunctionName.STRING_CONCAT);
        // Built innermost first: each CASE_WHEN_ELSE takes the previous one as its ELSE, so the
        // conditions are tested in the reverse of the order they are built.
        String negativeIntercept = concat.translate(concat.translate(toFloat("${SLOPE}"), "'*x - '"), toFloat("${INTERCEPT}*(-1)"));
        String zeroIntercept = caseWhen.translate("${INTERCEPT} = 0", concat.translate(toFloat("${SLOPE}"), "'*x'"), negativeIntercept);
        String positiveIntercept = caseWhen.translate("${INTERCEPT} > 0", concat.translate(concat.translate(toFloat("${SLOPE}"), "'*x + '"), toFloat("${INTERCEPT}")), zeroIntercept);
        return caseWhen.translate("${SLOPE} = 0", concat.translate("''", "${INTERCEPT}"), positiveIntercept);
    }

    /**
     * Same four-way CASE as createLinearFx, but each branch with a non-zero slope is wrapped in
     * EXPONENTIAL_BASE and ')', giving text such as e^(0.5*x + 1); the slope-0 branch still
     * returns the intercept alone.
     */
    private String createExponentialFx() {
        SQLFunction caseWhen = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE);
        SQLFunction concat = sqlDialect.getFunction(SQLFunctionName.STRING_CONCAT);
        String negativeIntercept = concat.translate(concat.translate(concat.translate(concat.translate(EXPONENTIAL_BASE, toFloat("${SLOPE}")), "'*x - '"), toFloat("${INTERCEPT}*(-1)")), "')'");
        String zeroIntercept = caseWhen.translate("${INTERCEPT} = 0", concat.translate(concat.translate(concat.translate(EXPONENTIAL_BASE, toFloat("${SLOPE}")), "'*x'"), "')'"), negativeIntercept);
        String positiveIntercept = caseWhen.translate("${INTERCEPT} > 0", concat.translate(concat.translate(concat.translate(concat.translate(EXPONENTIAL_BASE, toFloat("${SLOPE}")), "'*x + '"), toFloat("${INTERCEPT}")), "')'"), zeroIntercept);
        return caseWhen.translate("${SLOPE} = 0", concat.translate("''", "${INTERCEPT}"), positiveIntercept);
    }

    /**
     * Builds the outermost select, which reads the slope/intercept subquery and returns the fx
     * expression and r2 cast to float. The two branches use identical template text and differ
     * only in which fx expression goes under select.
     */
    private QuerySpecification generateSQL(boolean isLinear, FieldJDBC fieldX, FieldJDBC fieldY, QuerySpecification fromQuery) {

        String select;
        String floatType = sqlDialect.getColumnTypes().get(SQLParameterType.FLOAT);
        String castSql = sqlDialect.getFunction(SQLFunctionName.CAST).translate("${R2}", floatType) + " as ${R2} ";

        StringTemplate template;
        if (isLinear) {
            select = createLinearFx();
            template = new StringTemplate("SELECT ${select} as ${FX}, " + castSql + "FROM (${slopeAndInterceptQuery}) regession_calcs ");
        } else {
            select = createExponentialFx();
            template = new StringTemplate("SELECT ${select} as ${FX}, " + castSql + "FROM (${slopeAndInterceptQuery}) regession_calcs ");
        }
        template.put("select", select);

        template.put("xField", enquoter.enquote(fieldX.getInternalName()));
        template.put("yField", enquoter.enquote(fieldY.getInternalName()));
        template.put("fromTable", fromQuery.getTableSource());

        // These values resolve the alias markers in the template text and in the fx expression
        // placed under select.
        template.put("SLOPE", enquoter.enquote(SLOPE));
        template.put("INTERCEPT", enquoter.enquote(INTERCEPT));
        template.put("R2", enquoter.enquote(R2));
        template.put("FX", enquoter.enquote(FX));

        String slopeInterceptSQL = getSlopeInterceptSQL(isLinear, fieldX, fieldY, fromQuery);
        template.put("slopeAndInterceptQuery", slopeInterceptSQL);
        return QuerySpecification.newInstance(template.build(), fromQuery);
    }

    /**
     * Turns the aggregates into least-squares values: slope = (n·sumxy − sumx·sumy)/(n·sumxx −
     * sumx²), intercept = avgy − avgx·slope. For points (1,2),(2,4),(3,6): n=3, sumx=6, sumy=12,
     * sumxy=28, sumxx=14, giving slope 12/6 = 2 and intercept 4 − 2·2 = 0.
     */
    private String getSlopeInterceptSQL(boolean isLinear, FieldJDBC fieldX, FieldJDBC fieldY, QuerySpecification fromQuerySpec) {
        String rawDataSums = getRawDataSums(isLinear, fieldX, fieldY, fromQuerySpec);
        SQLFunction multiply = sqlDialect.getFunction(SQLFunctionName.MULTIPLY);
        String slope = generateSlopeSql();
        String intercept = "avgy" + " - " + multiply.translate("avgx", slope);
        String r2 = generateR2Sql();

        // With a single row, slope's denominator n·sumxx − sumx² is 0, so these CASEs bypass the
        // formulas: slope 0, intercept the maximum untransformed Y (the only value), and R² NULL.
        String interceptSql = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE).translate("n=1", "maxy", intercept);
        String slopeSql = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE).translate("n=1", 0, slope);
        String r2Sql = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE).translate("n=1", "NULL", r2);
        StringTemplate slopeAndInterceptQuery = new StringTemplate(" SELECT " +
                "${interceptSQL} AS ${INTERCEPT}, " +
                "${slopeSQL} AS ${SLOPE}, " +
                "${R2SQL} AS ${R2}" +
                " FROM (${raw_data_series}) raw_data_series ");

        slopeAndInterceptQuery.put("interceptSQL", interceptSql);
        slopeAndInterceptQuery.put("INTERCEPT", enquoter.enquote(INTERCEPT));
        slopeAndInterceptQuery.put("slopeSQL", slopeSql);
        slopeAndInterceptQuery.put("SLOPE", enquoter.enquote(SLOPE));
        slopeAndInterceptQuery.put("R2SQL", r2Sql);
        slopeAndInterceptQuery.put("R2", enquoter.enquote(R2));
        slopeAndInterceptQuery.put("raw_data_series", rawDataSums);

        return slopeAndInterceptQuery.build();
    }

    /**
     * Builds three nested selects: the innermost projects X, Y (or LN of Y) and the untransformed
     * Y; the middle level casts them to float, drops rows where x or y is null and adds a constant
     * segment; the outer level groups on that segment so all rows fold into one row of aggregates.
     * If no rows survive the filter, GROUP BY yields no row and the final query returns nothing.
     */
    private String getRawDataSums(boolean isLinear, FieldJDBC fieldX, FieldJDBC fieldY, QuerySpecification fromQuerySpec) {
        StringTemplate rawDataSums = new StringTemplate("SELECT " +
                "${nSql} as n, " +
                "${avgxSql} as avgx, ${avgySql} as avgy, ${sumxy} as sumxy," +
                " ${sumxx} as sumxx, ${sumyy} as sumyy, ${sumx} as sumx, ${sumy} as sumy, " +
                "${maxyField} as maxy" +
                " FROM (SELECT 1 as segment, ${castx} as x, ${casty} as y, ${castOrigY} as original_y_field FROM " +
                "( SELECT ${xfield} as x, ${yfield} as y, ${origY} as original_y_field  FROM (${source_query} ) raw_data) raw_data_series  WHERE x is not null and y is not null ) raw_data_sums " +
                "GROUP BY segment ");

        SQLFunction avg = sqlDialect.getFunction(SQLFunctionName.AVG);
        SQLFunction sum = sqlDialect.getFunction(SQLFunctionName.SUM);
        SQLFunction multiply = sqlDialect.getFunction(SQLFunctionName.MULTIPLY);

        // COUNT(1) runs after the null filter, so n counts only rows where both x and y are
        // present.
        rawDataSums.put("nSql", sqlDialect.getFunction(SQLFunctionName.COUNT).translate(1));

        rawDataSums.put("avgxSql", avg.translate("x"));
        rawDataSums.put("avgySql", avg.translate("y"));

        rawDataSums.put("sumxy", sum.translate(multiply.translate("x", "y")));
        rawDataSums.put("sumxx", sum.translate(multiply.translate("x", "x")));
        rawDataSums.put("sumyy", sum.translate(multiply.translate("y", "y")));

        rawDataSums.put("sumx", sum.translate("x"));
        rawDataSums.put("sumy", sum.translate("y"));

        // maxy reads the untransformed Y even on the exponential path; it is used only as the
        // single-point intercept.
        rawDataSums.put("maxyField", sqlDialect.getFunction(SQLFunctionName.MAX).translate("original_y_field"));

        SQLFunction cast = sqlDialect.getFunction(SQLFunctionName.CAST);

        // Casting before aggregating makes the sums, products and later division floating point
        // rather than integer arithmetic.
        String floatType = sqlDialect.getColumnTypes().get(SQLParameterType.FLOAT);
        String castx = cast.translate("x", floatType);
        String casty = cast.translate("y", floatType);
        String castOriginalY = cast.translate("original_y_field", floatType);

        rawDataSums.put("castx", castx);
        rawDataSums.put("casty", casty);
        rawDataSums.put("castOrigY", castOriginalY);

        rawDataSums.put("xfield", enquoter.enquote(fieldX.getInternalName()));
        // On the exponential path y becomes LN(Y), so the fitted line describes ln y; the
        // positivity check in validateExponentialInput runs before this query.
        rawDataSums.put("yfield", isLinear ? enquoter.enquote(fieldY.getInternalName()) : sqlDialect.getFunction(SQLFunctionName.LN).translate(enquoter.enquote(fieldY.getInternalName())));
        rawDataSums.put("origY", enquoter.enquote(fieldY.getInternalName()));
        rawDataSums.put("source_query", fromQuerySpec.getTableSource());
        return rawDataSums.build();
    }

    /**
     * Emits the numerator n·sumxy − sumx·sumy and the denominator n·sumxx − sumx², each wrapped in
     * parentheses because the dialect functions are joined here with a bare minus sign.
     */
    private String generateSlopeSql() {
        SQLFunction multiply = sqlDialect.getFunction(SQLFunctionName.MULTIPLY);
        SQLFunction divide = sqlDialect.getFunction(SQLFunctionName.DIVIDE);
        String numerator = multiply.translate("n", "sumxy") + "-" + multiply.translate("sumx", "sumy");
        String denominator = multiply.translate("n", "sumxx") + "-" + multiply.translate("sumx", "sumx");
        return divide.translate(String.format("(%s)", numerator), String.format("(%s)", denominator));
    }

    /**
     * Emits R² as (n·sumxy − sumx·sumy)² / ((n·sumxx − sumx²)(n·sumyy − sumy²)). For the points
     * (1,2),(2,4),(3,6), sumyy is 56, giving 144/(6·24) = 1.
     */
    private String generateR2Sql() {
        SQLFunction multiply = sqlDialect.getFunction(SQLFunctionName.MULTIPLY);
        SQLFunction divide = sqlDialect.getFunction(SQLFunctionName.DIVIDE);
        String left = multiply.translate("n", "sumxx") + "-" + multiply.translate("sumx", "sumx");
        String right = multiply.translate("n", "sumyy") + "-" + multiply.translate("sumy", "sumy");
        String multiplication = multiply.translate(String.format("(%s)", left), String.format("(%s)", right));

        SQLFunction power = sqlDialect.getFunction(SQLFunctionName.POWER);
        String powerSql = power.translate(multiply.translate("n", "sumxy") + "-" + multiply.translate("sumx", "sumy"), 2);

        return divide.translate(powerSql, String.format("(%s)", multiplication));
    }
}
