/*
 * Decomposes a time series from the input dataset into seasonal, trend and remainder parts and
 * publishes them as a new static dataset built from constant SQL rows. STLToolService computes the
 * decomposition before any SQL is generated. execute then builds a fixed field list, a UNION ALL
 * query with one row per decomposed point, and a single entity type keyed on id. The field list
 * and the query columns share the names id, raw, seasonal, trend, remainder, seasonalAdj and ts.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.analysis.stl.SeasonalTrendLoess;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.utils.DateComponentGenerator;
import com.esri.insights.tools.STLToolService;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class STLTool implements Tool {

    private final DatasetJDBC dataset;
    private final STLParameters.Params params;
    private final SQLDialect dialect;

    public STLTool(DatasetJDBC dataset, STLParameters parameters, SQLDialect dialect) {
        this.dataset = dataset;
        this.params = parameters.getParams();
        this.dialect = dialect;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // The query service provider from toolServices is what STLToolService is given to read the
        // series; the first timestamp returned here anchors every generated timestamp.
        STLToolService.STLResult stlResult =
                STLToolService.calculateDecomposition(dataset, toolServices.getQueryServiceProvider(), params, cancellationService);
        List<FieldJDBC> dsFields = buildDataSetFields();
        String dsQuery = createDatasetQuery(stlResult.getDecomposition(), stlResult.getFirstTimestamp());
        EntityType<FieldJDBC> entityType = new EntityType<>(Collections.singletonList("id"), dsFields);
        DatasetJDBC stlDataset = createDataset(entityType, dsQuery, dataset);
        resultReceiver.update(stlDataset);
    }

    /**
     * colNames and colTypes are parallel arrays and must stay the same length and order. The
     * date-typed ts column is followed by its generated date-part fields, and the parent lists
     * their names as child fields; the other six columns are plain fields.
     */
    private List<FieldJDBC> buildDataSetFields() {
        List<FieldJDBC> resultFields = new ArrayList<>();
        String[] colNames = new String[]{"id", "raw", "seasonal", "trend", "remainder", "seasonalAdj", "ts"};
        FieldType[] colTypes = new FieldType[]{
                FieldType.INT, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DATE};

        for (int i = 0; i < colNames.length; i++) {
            String fieldName = colNames[i];
            FieldType fieldType = colTypes[i];

            if (fieldType.isDateType()) {
                List<FieldJDBC> datePartFields = DateComponentGenerator.generateFields(dialect, fieldName, fieldName, fieldName, Sets.newHashSet(), Sets.newHashSet(), fieldType);
                FieldJDBC field = new FieldJDBC.Builder<>(fieldName, fieldType).withChildFields(datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList())).build();
                resultFields.add(field);
                resultFields.addAll(datePartFields);
            } else {
                FieldJDBC field = new FieldJDBC.Builder<>(fieldName, fieldType).build();
                resultFields.add(field);
            }
        }

        return resultFields;
    }

    /**
     * Builds one SELECT_CONSTANT statement per series point and joins them with UNION ALL. Only
     * the first row carries column aliases and float casts, so the union takes its column names
     * from that row; later rows list bare values in the same order. raw must hold at least one
     * value, and the other arrays at least as many as raw. seasonalAdj is written as trend plus
     * remainder for each point. For three points the result is three selects with ids 1, 2 and 3.
     */
    private String createDatasetQuery(SeasonalTrendLoess.Decomposition decomposition, long firstTimestamp) {
        double[] raw = decomposition.getRaw();
        double[] seasonal = decomposition.getSeasonal();
        double[] trend = decomposition.getTrend();
        double[] remainder = decomposition.getRemainder();

        List<String> rows = new ArrayList<>();

        SQLFunction castFunction = dialect.getFunction(SQLFunctionName.CAST);
        String floatType = dialect.getColumnTypes().get(SQLParameterType.FLOAT);
        String values = new StringTemplate("1 AS ${idCol}, ${raw} AS ${rawCol}, ${seasonal} AS ${seaCol}, ${trend} AS ${trendCol}, ${remainder} AS ${remainCol}, ${seasonalAdj} AS ${adjCol}, ${ts} AS ${tsCol}")
                .put("raw", castFunction.translate(nullIfNan(raw[0]), floatType))
                .put("seasonal", castFunction.translate(nullIfNan(seasonal[0]), floatType))
                .put("trend", castFunction.translate(nullIfNan(trend[0]), floatType))
                .put("remainder", castFunction.translate(nullIfNan(remainder[0]), floatType))
                .put("seasonalAdj", castFunction.translate(nullIfNan(trend[0] + remainder[0]), floatType))
                .put("ts", dialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS).translate(firstTimestamp))
                .put("idCol", dialect.enquote("id"))
                .put("rawCol", dialect.enquote("raw"))
                .put("seaCol", dialect.enquote("seasonal"))
                .put("trendCol", dialect.enquote("trend"))
                .put("remainCol", dialect.enquote("remainder"))
                .put("adjCol", dialect.enquote("seasonalAdj"))
                .put("tsCol", dialect.enquote("ts"))
                .build();
        rows.add(dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", values)));

        // Timestamps are not stored per point; each one is derived by stepping one interval of the
        // requested type from the previous one. Row i+1 therefore lies i intervals after
        // firstTimestamp, and ids run from 1 with no gaps.
        long previousTimestamp = firstTimestamp;
        for (int i = 1; i < raw.length; i++) {
            long timestamp = TimeseriesUtil.getNextTimestamp(previousTimestamp, params.getTimeIntervalType());
            previousTimestamp = timestamp;

            values = new StringTemplate("${id}, ${raw}, ${seasonal}, ${trend}, ${remainder}, ${seasonalAdj}, ${ts}")
                    .put("id", i + 1)
                    .put("raw", nullIfNan(raw[i]))
                    .put("seasonal", nullIfNan(seasonal[i]))
                    .put("trend", nullIfNan(trend[i]))
                    .put("remainder", nullIfNan(remainder[i]))
                    .put("seasonalAdj", nullIfNan(trend[i] + remainder[i]))
                    .put("ts", dialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS).translate(timestamp))
                    .build();
            rows.add(dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", values)));
        }

        return String.join(" UNION ALL ", rows);
    }

    /**
     * Non-finite values become the SQL literal NULL. Finite ones use Java's double text, for
     * example 2.5, or exponent form such as 1.0E7 for large magnitudes.
     */
    private static String nullIfNan(double val) {
        return Double.isNaN(val) || Double.isInfinite(val) ? "NULL" : String.valueOf(val);
    }

    /**
     * The result gets a fresh creation time and STATIC state rather than the input's, a name
     * prefixed with STL - and the input's connector id. Its column list is every field's internal
     * name, date parts included, and its SQL source is layered on the input's source.
     */
    private static DatasetJDBC createDataset(EntityType<FieldJDBC> entityType, String dsQuery, DatasetJDBC inDataset) {
        List<String> columns = entityType.getFields().stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
        SourceSqlJDBC source = new SourceSqlJDBC(QuerySpecification.newInstance(dsQuery), columns, inDataset.getSource());
        return new DatasetJDBC.Builder()
                .withName("STL - " + inDataset.getName())
                .withEntityTypes(Collections.singletonList(entityType))
                .withConnectorId(inDataset.getConnectorId())
                .withSource(source)
                .withCreated(Instant.now().toEpochMilli())
                .withState(State.STATIC)
                .build();
    }
}
