/*
 * Fits a least-squares trend line of a Y field against an X field in Postgres and returns it as a
 * one-row dataset holding the fitted formula as text and its R squared. execute imports the input
 * if needed and builds a query limited to the two fields. For the exponential type it first checks
 * that every Y is positive. It then wraps the SQL from generateSQL as the source of a static
 * result dataset. The polynomial branch fits y = slope*x + intercept; the exponential branch fits
 * ln(y) and prints the formula as a power of e.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.jdbc.SQLRunner;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TrendlineToolLinear implements Tool {

    /**
     * These names serve as quoted column aliases in the generated SQL; FX and R2 are also the
     * output field names.
     */
    static final String SLOPE = "slope";
    static final String INTERCEPT = "intercept";
    static final String R2 = "r2";
    static final String FX = "fx";

    private final Dataset<? extends Field> inDataset;
    private final TrendLineParameters.Params parameters;
    private final SQLRunner sqlRunner;
    private final DatasetImporterPostgres datasetImporter;

    public TrendlineToolLinear(Dataset<? extends Field> inDataset, TrendLineParameters parameters, SQLRunner runner,
                               DatasetImporterPostgres datasetImporter) {
        this.inDataset = inDataset;
        this.parameters = parameters.getParams();
        this.sqlRunner = runner;
        this.datasetImporter = datasetImporter;
    }

    /**
     * Internal names equal the SQL aliases fx and r2, so the query columns line up with these
     * fields.
     */
    static List<PostgresField> generateStaticFields() {
        List<PostgresField> fieldList = Lists.newArrayList();
        fieldList.add(new PostgresField.Builder(FX, FieldType.STRING).withInternalName(FX).build());
        fieldList.add(new PostgresField.Builder(R2, FieldType.DOUBLE).withInternalName(R2).build());
        return fieldList;
    }

    /**
     * The exponential fit takes ln(y), which is undefined for y <= 0, so the smallest Y must be
     * positive. MIN ignores null Y values. The aggregate always returns one row; on empty input
     * MIN is NULL, which getDouble reads as 0, so an empty input also fails.
     */
    public static void validateExponentialInput(String fieldY, String from, SQLRunner runner, CancellationService cancellationService) {
        StringTemplate sqlTemplate = new StringTemplate("SELECT min(${yField}) as \"MIN\" FROM (${fromTable}) t");
        sqlTemplate.put("yField", IdentifierEnquoterPostgres.ENQUOTER.enquote(fieldY));
        sqlTemplate.put("fromTable", from);
        runner.query(
            sqlTemplate.build(),
            rs -> {
                rs.next();
                Double min = rs.getDouble("MIN");
                if (min <= 0) {
                    throw Errors.EXP_TRENDLINE_Y_NEGATIVE.exception("Cannot calculate trendline on dataset containing Y values less than or equal to 0.");
                }
                return null;
            }, cancellationService);
    }

    /**
     * The inner query runs regr_slope, regr_intercept and regr_r2 over rows where both fields are
     * non-null, and the outer CASE renders the formula. When slope and intercept are both null,
     * for example with no rows or with all X values equal, fx falls back to the largest Y as text.
     * The sign is printed explicitly: slope 2, intercept -3 gives "2*x - 3", and intercept 0 gives
     * "2*x".
     */
    static String generateSQL(boolean isPolynomial, PostgresField fieldX, PostgresField fieldY, String fromSQL) {
        StringTemplate template;
        if (isPolynomial) {
            template = new StringTemplate("SELECT CASE WHEN ${INTERCEPT} IS NULL AND ${SLOPE} IS NULL THEN '' || ${yField} WHEN ${INTERCEPT} > 0 THEN CONCAT" +
                " (${SLOPE},'*x + ',${INTERCEPT}) WHEN ${INTERCEPT} = 0 THEN CONCAT(${SLOPE}, '*x')" +
                "ELSE CONCAT (${SLOPE},'*x - ',${INTERCEPT}*(-1)) END as ${FX}, ${R2} as ${R2} FROM " +
                "(SELECT regr_slope(${yField},${xField}) as ${SLOPE}, " +
                "regr_intercept(${yField},${xField}) as ${INTERCEPT}, " +
                "regr_r2(${yField},${xField}) as ${R2}, " +
                "MAX(${yField}) as ${yField} " +
                "FROM (${fromTable}) t " +
                "WHERE ${xField} IS NOT NULL AND ${yField} IS NOT NULL) \"raw_data\"");
        } else {
            // Same shape fitted on ln(y): slope 0.5 and intercept 1 give "e^(0.5*x + 1)".
            template = new StringTemplate("SELECT CASE WHEN ${INTERCEPT} IS NULL AND ${SLOPE} IS NULL THEN ${yField}::text WHEN ${INTERCEPT} > 0 THEN CONCAT('e^(',${SLOPE},'*x + ',${INTERCEPT},')') WHEN ${INTERCEPT} = 0 THEN CONCAT('e^(', ${SLOPE}, '*x)')ELSE CONCAT('e^(',${SLOPE},'*x - ',${INTERCEPT}*(-1),')') END as ${FX}, ${R2} as ${R2} FROM (SELECT regr_slope(ln(${yField}),${xField})as ${SLOPE}, regr_intercept(ln(${yField}),${xField}) as ${INTERCEPT}, regr_r2(ln(${yField}),${xField}) as ${R2}, MAX(${yField}) as ${yField} FROM (${fromTable}) t WHERE ${xField} IS NOT NULL AND ${yField} IS NOT NULL)\"raw_data\"");
        }
        // Internal names and aliases are enquoted, so mixed-case or reserved names stay valid
        // identifiers.
        template.put("xField", IdentifierEnquoterPostgres.ENQUOTER.enquote(fieldX.getInternalName()));
        template.put("yField", IdentifierEnquoterPostgres.ENQUOTER.enquote(fieldY.getInternalName()));
        template.put("fromTable", fromSQL);
        template.put("SLOPE", IdentifierEnquoterPostgres.ENQUOTER.enquote(SLOPE));
        template.put("INTERCEPT", IdentifierEnquoterPostgres.ENQUOTER.enquote(INTERCEPT));
        template.put("R2", IdentifierEnquoterPostgres.ENQUOTER.enquote(R2));
        template.put("FX", IdentifierEnquoterPostgres.ENQUOTER.enquote(FX));
        return template.build();
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        PostgresField sourceXField = dataset.getField(parameters.getXField());
        PostgresField sourceYField = dataset.getField(parameters.getYField());

        List<PostgresField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);

        // The source query is limited to the X and Y fields of their shared entity type.
        String sourceQuery = dataset.getQuery(sourceEntityType, usedFields);

        if (parameters.getType() == TrendLineParameters.TrendLineType.EXPONENTIAL) {
            validateExponentialInput(dataset.getField(parameters.getYField()).
                getInternalName(), sourceQuery, sqlRunner, cancellationService);
        }

        // Only POLYNOMIAL selects the linear SQL; every other type, including EXPONENTIAL, gets
        // the ln-based SQL.
        String resultSQL = generateSQL(parameters.getType().equals(TrendLineParameters.TrendLineType.POLYNOMIAL), sourceXField, sourceYField,
            sourceQuery);
        List<PostgresField> fields = generateStaticFields();

        // fx is the sole key of the single result row.
        EntityType<PostgresField> entityType = new EntityType<>(Collections.singletonList(FX), fields);

        List<String> queryColumns = fields.stream().map(PostgresField::getInternalName).
            collect(Collectors.toList());

        PostgresSourceSql source = new PostgresSourceSql(
            new PostgresQuerySpec(resultSQL),
            queryColumns,
            dataset.getSource());

        // The result is marked STATIC and carries no source items, unlike the input dataset.
        PostgresDataset result = new PostgresDataset.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(entityType))
            .withSourceItems(null)
            .withState(State.STATIC)
            .withSource(source)
            .build();

        resultReceiver.update(result);
    }
}
