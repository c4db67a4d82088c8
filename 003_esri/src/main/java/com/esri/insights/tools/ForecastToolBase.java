/*
 * Builds a forecast dataset whose rows are written into its query as SQL constants rather than
 * stored. execute reads the STL components of the source dataset, runs the forecast on them, then
 * turns each observed and predicted point into a constant SELECT. These are joined with UNION ALL
 * and wrapped in an outer query that adds date-part columns. Subclasses supply the dialect pieces:
 * field construction, dataset creation, float type name, identifier quoting and date-part SQL.
 * They may also override the constant SELECT template, the milliseconds-to-timestamp expression,
 * and whether every numeric value is cast.
 */
package com.esri.insights.tools;

import com.esri.insights.analysis.stl.Forecast;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A generic forecasting {@link Tool} that queries an STL dataset and builds a forecast dataset from the results.
 *
 * @param <F> The concrete type of {@link InternalField}
 * @param <D> The concrete type of {@link Dataset}
 * @param <R> The concrete type of {@link SQLRunner}
 */
public abstract class ForecastToolBase<F extends InternalField, D extends Dataset<F>, R extends SQLRunner>
        implements Tool {

    /**
     * Default template for one constant row; ${columns} receives that row's comma-separated value
     * expressions.
     */
    private static final String SELECT_CONSTANT_SQL = "SELECT ${columns}";

    /**
     * Timestamps arrive as epoch milliseconds; dividing by 1000.0 keeps the fraction, so 1500
     * becomes 1.5 seconds.
     */
    private static final String TIMESTAMP_FROM_MILLISECONDS = "to_timestamp(${ts}/1000.0)";

    protected final Dataset<? extends Field> stlDataset;

    protected final ForecastParameters.Params params;

    protected final R sqlRunner;

    protected final String connectorId;

    protected ForecastToolBase(Dataset<? extends Field> stlDataset, ForecastParameters parameters, R sqlRunner, String connectorId) {
        this.stlDataset = stlDataset;
        this.params = parameters.getParams();
        this.sqlRunner = sqlRunner;
        this.connectorId = connectorId;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        List<Feature> features = ForecastToolService.querySTL(stlDataset, toolServices.getQueryServiceProvider(), cancellationService);
        // An empty STL result is reported as not enough data (minimum 1, size 0) instead of
        // running the forecast.
        if (features.isEmpty()) {
            throw Errors.NOT_ENOUGH_DATA.exception("min", "1", "size", "0");
        } else {
            Forecast.ForecastResult r = ForecastToolService.runForecast(params, features);
            D finalDataset = createForecastDataset(r);
            resultReceiver.update(finalDataset);
        }
    }

    private D createForecastDataset(Forecast.ForecastResult result) {
        // This order must match the value order in createQuerySource's row templates, because only
        // the first row carries column aliases and later rows rely on position.
        String[] colNames = {ForecastToolService.OUT_KEY, ForecastToolService.OUT_RAW, ForecastToolService.OUT_ESTIMATE, ForecastToolService.OUT_LOWER80,
                ForecastToolService.OUT_LOWER95, ForecastToolService.OUT_UPPER80, ForecastToolService.OUT_UPPER95, ForecastToolService.OUT_TS};

        // Types pair with colNames by index: id is INT, the six numeric series are DOUBLE, ts is
        // DATE.
        FieldType[] colTypes = {FieldType.INT, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE,
                FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DATE};

        List<F> dsFields = buildDataSetFields(colNames, colTypes);
        String dsQuery = createDatasetQuery(createQuerySource(result, dsFields), getDateParts(dsFields));

        // The id column is the only key field of the resulting entity type.
        return createDataset("Forecast - ", new EntityType<>(Collections.singletonList(ForecastToolService.OUT_KEY), dsFields), dsQuery, stlDataset.getName(), connectorId);
    }

    /**
     * Gives SELECT s.*, <date parts> FROM (<union>) s, so the date parts are computed over the
     * aliased columns of the inner union.
     */
    private String createDatasetQuery(String selectConstantSource, List<F> dateParts) {
        String datePartSql = createDatePartsSql(dateParts);
        return String.format("SELECT s.*, %s FROM (%s) s ", datePartSql, selectConstantSource);
    }

    private List<F> getDateParts(List<F> fields) {
        // Fields with no role are left out.
        return fields.stream().filter(f -> f.getRole() != null && f.getRole().isDatePart()).collect(Collectors.toList());
    }

    /**
     * NaN and both infinities become SQL NULL instead of Java's "NaN" or "Infinity" text.
     */
    private static boolean isNull(double x) {
        return Double.isNaN(x) || Double.isInfinite(x);
    }

    /**
     * The first row alone has aliases and float casts, fixing names and types for the whole UNION
     * ALL. Rows 1 to raw.length hold observations with their fitted estimate and NULL bounds. The
     * next mean.length rows hold predictions with no raw value but with 80% and 95% bounds.
     * Example: raw of length 3 and mean of length 2 give ids 1 to 5 and read ts indexes 0 to 4, so
     * ts needs raw.length + mean.length entries.
     */
    private String createQuerySource(Forecast.ForecastResult result, List<F> dsFields) {
        double[] raw = result.getRaw();
        double[] fitted = result.getFitted();
        double[] mean = result.getMean();
        double[] lower80 = result.getLower80();
        double[] lower95 = result.getLower95();
        double[] upper80 = result.getUpper80();
        double[] upper95 = result.getUpper95();
        long[] ts = result.getTs();
        List<String> rows = new ArrayList<>();
        // The bounds are written as cast NULLs so the first row gives those columns a float type
        // rather than an untyped NULL.
        String values = new StringTemplate(
                "1 AS ${idCol},"
                        + "${raw} AS ${rawCol},"
                        + "${estimate} AS ${estimateCol},"
                        + "${null} AS ${l80Col},"
                        + "${null} AS ${l95Col},"
                        + "${null} AS ${u80Col},"
                        + "${null} AS ${u95Col},"
                        + "${ts} AS ${tsCol}")
                .put("raw", creatCastFloatSql(raw[0]))
                .put("estimate", creatCastFloatSql(fitted[0]))
                .put("null", creatCastFloatSql(Double.NaN))
                .put("ts", createTimestampSql(ts[0]))
                .put("idCol", getColumnAlias(ForecastToolService.OUT_KEY, dsFields))
                .put("rawCol", getColumnAlias(ForecastToolService.OUT_RAW, dsFields))
                .put("estimateCol", getColumnAlias(ForecastToolService.OUT_ESTIMATE, dsFields))
                .put("l80Col", getColumnAlias(ForecastToolService.OUT_LOWER80, dsFields))
                .put("u80Col", getColumnAlias(ForecastToolService.OUT_UPPER80, dsFields))
                .put("l95Col", getColumnAlias(ForecastToolService.OUT_LOWER95, dsFields))
                .put("u95Col", getColumnAlias(ForecastToolService.OUT_UPPER95, dsFields))
                .put("tsCol", getColumnAlias(ForecastToolService.OUT_TS, dsFields))
                .build();
        rows.add(createSelectConstantSql(values));
        // Starts at 1 because row 0 was written above; ids stay one-based.
        for (int i = 1; i < raw.length; i++) {
            values = new StringTemplate("${id},${raw},${estimate},NULL,NULL,NULL,NULL,${ts}")
                    .put("id", i + 1)
                    .put("raw", insertNumericValue(raw[i]))
                    .put("estimate", insertNumericValue(fitted[i]))
                    .put("ts", createTimestampSql(ts[i]))
                    .build();
            rows.add(createSelectConstantSql(values));
        }
        // Forecast ids continue after the observations, and ts is offset by raw.length because it
        // lists observed timestamps first, then forecast ones.
        for (int i = 0; i < mean.length; i++) {
            values = new StringTemplate("${id},null,${estimate},${lower80},${lower95},${upper80},${upper95},${ts}")
                    .put("id", (i + 1 + raw.length))
                    .put("estimate", insertNumericValue(mean[i]))
                    .put("lower80", insertNumericValue(lower80[i]))
                    .put("lower95", insertNumericValue(lower95[i]))
                    .put("upper80", insertNumericValue(upper80[i]))
                    .put("upper95", insertNumericValue(upper95[i]))
                    .put("ts", createTimestampSql(ts[i + raw.length]))
                    .build();
            rows.add(createSelectConstantSql(values));
        }
        return String.join(" UNION ALL ", rows);
    }

    private String getColumnAlias(String name, List<F> fields) {
        // Looks up the dataset field with this output name and quotes its internal name with the
        // dialect's enquoter; a missing name throws.
        return getEnquoter().enquote(ForecastToolService.getInternalName(name, fields));
    }

    private String createSelectConstantSql(String columns) {
        return new StringTemplate(getSelectConstantClause())
                .put("columns", columns).build();
    }

    private String createTimestampSql(long timestamp) {
        return new StringTemplate(getTimestampFromMillisFunc()).put("ts", timestamp).build();
    }

    private String insertNumericValue(double val) {
        // By default only the first row is cast, so later rows get bare literals: 2.5 gives "2.5"
        // and NaN gives "NULL".
        return castOnAllRows() ? creatCastFloatSql(val) : getNumericValue(val);
    }

    private static String getNumericValue(double val) {
        if (isNull(val)) {
            return "NULL";
        }
        return String.valueOf(val);
    }

    /**
     * With getFloatType returning FLOAT, 2.5 gives CAST(2.5 AS FLOAT) and NaN gives CAST(NULL AS
     * FLOAT).
     */
    private String creatCastFloatSql(double value) {
        return new StringTemplate("CAST(${value} AS ${type})")
                .put("value", getNumericValue(value))
                .put("type", getFloatType())
                .build();
    }

    /**
     * Gets parallel name and type arrays in the order set in createForecastDataset.
     */
    protected abstract List<F> buildDataSetFields(String[] colNames, FieldType[] colTypes);

    protected abstract D createDataset(String name, EntityType<F> entityType, String query, String sourceName, String connectorId);

    protected abstract String getFloatType();

    protected abstract IdentifierEnquoter getEnquoter();

    /**
     * Gets only fields whose role is a date part; the returned text goes right after "s.*," in the
     * outer select.
     */
    protected abstract String createDatePartsSql(List<F> dateParts);

    protected String getSelectConstantClause() {
        return SELECT_CONSTANT_SQL;
    }

    protected String getTimestampFromMillisFunc() {
        return TIMESTAMP_FROM_MILLISECONDS;
    }

    /**
     * Returning true casts every numeric value in every row, not only the first row's.
     */
    protected boolean castOnAllRows() {
        return false;
    }

}
