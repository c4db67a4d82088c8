/*
 * Turns the input dataset's time series into a forecast dataset that is backed by a SQL query made
 * only of literal values. execute first fetches the features through ForecastToolService.querySTL
 * and runs the forecast model on them. It then builds the output fields with buildDataSetFields,
 * writes one constant SELECT per observed or forecast point with createDatasetQuery, and wraps
 * that query in a static DatasetJDBC keyed on "id". The column order in buildDataSetFields must
 * match the column order of every SELECT in createDatasetQuery.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.analysis.stl.Forecast;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Feature;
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
import com.esri.insights.tools.ForecastToolService;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ForecastTool implements Tool {

    private final DatasetJDBC inDataset;
    private final ForecastParameters.Params params;
    private final SQLDialect dialect;

    public ForecastTool(final DatasetJDBC dataset, final ForecastParameters parameters, final SQLDialect dialect) {
        this.inDataset = dataset;
        this.params = parameters.getParams();
        this.dialect = dialect;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // The cancellation service is handed to the query step only; runForecast runs on the
        // features already in memory.
        List<Feature> features = ForecastToolService.querySTL(inDataset, toolServices.getQueryServiceProvider(), cancellationService);
        Forecast.ForecastResult r = ForecastToolService.runForecast(params, features);

        List<FieldJDBC> dsFields = buildDataSetFields();
        String dsQuery = createDatasetQuery(r);
        // The single key field "id" matches the 1-based row number that createDatasetQuery writes
        // into each row.
        EntityType<FieldJDBC> entityType = new EntityType<>(Collections.singletonList("id"), dsFields);
        DatasetJDBC fcDataset = createDataset(entityType, dsQuery, inDataset);
        resultReceiver.update(fcDataset);
    }

    protected List<FieldJDBC> buildDataSetFields() {
        // These two arrays are read in parallel by index, so a name and its type must stay at the
        // same position. Their order is also the positional column order of the generated UNION
        // ALL.
        String[] colNames = {"id", "raw", "estimate", "lower80", "lower95", "upper80", "upper95", "ts"};
        FieldType[] colTypes = {FieldType.INT, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DATE};

        List<FieldJDBC> resultFields = new ArrayList<>();

        for (int i = 0; i < colNames.length; i++) {
            String fieldName = colNames[i];
            FieldType fieldType = colTypes[i];
            // Only "ts" is a date type here. It is followed by the date-part fields generated for
            // it, and the parent field lists their names as its child fields.
            if (fieldType.isDateType()) {
                FieldJDBC field = new FieldJDBC.Builder<>(fieldName, fieldType).build();
                List<FieldJDBC> datePartFields = DateComponentGenerator.generateFields(dialect, fieldName, fieldName, fieldName, Sets.newHashSet(), Sets.newHashSet(), fieldType);
                // The parent field is rebuilt so that it carries the names of the generated
                // date-part fields. It is added before those fields so that they follow it in the
                // field list.
                field = new FieldJDBC.Builder<>(field).withChildFields(datePartFields.stream().map(FieldJDBC::getName).collect(Collectors.toList())).build();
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
     * Every observed point becomes one row, with raw and fitted values and NULL bounds. Every
     * forecast point becomes one row, with NULL raw, the mean as estimate, and the 80/95 bounds.
     * For example, with 3 raw points and 2 forecast points the ids are 1, 2, 3 and then 4, 5, and
     * the forecast rows read ts[3] and ts[4]. So ts must hold raw.length + mean.length entries.
     */
    private String createDatasetQuery(Forecast.ForecastResult result) {

        final double[] raw = result.getRaw();
        final double[] fitted = result.getFitted();
        final double[] mean = result.getMean();
        final double[] lower80 = result.getLower80();
        final double[] lower95 = result.getLower95();
        final double[] upper80 = result.getUpper80();
        final double[] upper95 = result.getUpper95();
        final long[] ts = result.getTs();

        List<String> rows = new ArrayList<>();

        SQLFunction castFunction = dialect.getFunction(SQLFunctionName.CAST);
        String floatType = dialect.getColumnTypes().get(SQLParameterType.FLOAT);

        // Only the first SELECT names and casts its columns. In a UNION the first query decides
        // the column names, and casting NULL to the dialect's float type gives the bound columns a
        // numeric type rather than an untyped NULL.
        String values = new StringTemplate("1 AS ${idCol},${raw} AS ${rawCol},${estimate} AS ${estimateCol},${null} AS ${l80Col},${null} AS ${l95Col},${null} AS ${u80Col},${null} AS ${u95Col},${ts} AS ${tsCol}")
                .put("raw", castFunction.translate((Object)raw[0], floatType))
                .put("estimate", castFunction.translate((Object)fitted[0], floatType))
                .put("null", castFunction.translate("NULL", floatType))
                .put("ts", dialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS).translate((Object)(ts[0])))
                .put("idCol", dialect.enquote("id"))
                .put("rawCol", dialect.enquote("raw"))
                .put("estimateCol", dialect.enquote("estimate"))
                .put("l80Col", dialect.enquote("lower80"))
                .put("u80Col", dialect.enquote("upper80"))
                .put("l95Col", dialect.enquote("lower95"))
                .put("u95Col", dialect.enquote("upper95"))
                .put("tsCol", dialect.enquote("ts"))
                .build();
        rows.add(dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", values)));

        // Starts at index 1 because the first observed point was already written as the aliased
        // first row. The id is i+1, continuing from 2.
        for (int i=1; i<raw.length; i++) {
            values = new StringTemplate("${id},${raw},${estimate},NULL,NULL,NULL,NULL,${ts}")
                    .put("id", i+1)
                    .put("raw", raw[i])
                    .put("estimate", fitted[i])
                    .put("ts", dialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS).translate((Object)(ts[i])))
                    .build();
            rows.add(dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", values)));
        }
        // Forecast rows follow the observed rows. Their id and their timestamp index are both
        // offset by raw.length.
        for (int i=0; i<mean.length; i++) {
            values = new StringTemplate("${id},null,${estimate},${lower80},${lower95},${upper80},${upper95},${ts}")
                    .put("id", i+1+raw.length)
                    .put("estimate", mean[i])
                    .put("lower80", lower80[i])
                    .put("lower95", lower95[i])
                    .put("upper80", upper80[i])
                    .put("upper95", upper95[i])
                    .put("ts", dialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS).translate((Object)(ts[i+raw.length])))
                    .build();
            rows.add(dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", values)));
        }
        // The constant SELECTs are chained with UNION ALL, so no rows are dropped as duplicates.
        return String.join(" UNION ALL ", rows);
    }

    /**
     * The source columns are the internal names of every field of the entity type, date-part
     * children included. The dataset is marked STATIC, stamped with the current time, and built on
     * the input dataset's source.
     */
    private static DatasetJDBC createDataset(final EntityType<FieldJDBC> entityType, final String dsQuery, DatasetJDBC inDataset) {
        final List<String> columns = entityType.getFields().stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());

        final SourceSqlJDBC source = new SourceSqlJDBC(QuerySpecification.newInstance(dsQuery), columns, inDataset.getSource());

        return new DatasetJDBC.Builder()
                .withName("Forecast - " + inDataset.getName())
                .withEntityTypes(Collections.singletonList(entityType))
                .withConnectorId(inDataset.getConnectorId())
                .withSource(source)
                .withCreated(Instant.now().toEpochMilli())
                .withState(State.STATIC)
                .build();
    }

}
