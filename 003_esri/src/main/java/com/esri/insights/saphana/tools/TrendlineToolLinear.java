/*
 * Fits a least-squares trend line to two fields of a HANA dataset entirely in SQL, and returns it
 * as a one-row dataset holding a formula string and R squared. execute imports the dataset if
 * needed and narrows it to the X and Y fields. For the exponential type it first runs a query that
 * rejects any Y at or below zero. generateSQL then nests three queries: getRawDataSums collects
 * counts and sums, getSlopeInterceptSQL turns them into slope, intercept and R squared, and the
 * outer query formats the formula. This nested SQL is not run here; it becomes the source of the
 * returned dataset.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public class TrendlineToolLinear implements Tool {

    /**
     * Column aliases shared by the nested queries. Each is enquoted the same way wherever it
     * appears, so an outer query can refer to the columns of the query inside it.
     */
    private static final String SLOPE = "slope";
    private static final String INTERCEPT = "intercept";
    private static final String R2 = "r2";
    private static final String FX = "fx";

    private final Dataset<? extends Field> dataset;
    private final TrendLineParameters.Params params;

    private final HanaSQLRunner sqlRunner;
    private final DatasetImporterHana hanaDatasetImporter;

    public TrendlineToolLinear(Dataset<? extends Field> dataset,
                               TrendLineParameters params,
                               HanaSQLRunner runner,
                               DatasetImporterHana hanaDatasetImporter) {
        this.dataset = dataset;
        this.params = params.getParams();
        this.sqlRunner = runner;
        this.hanaDatasetImporter = hanaDatasetImporter;
    }

    /**
     * Result schema: fx as a string and r2 as a double, in the same order as the columns of the
     * outer query built by generateSQL.
     */
    private static List<HanaField> generateStaticFields()  {
        List<HanaField> fieldList = Lists.newArrayList();
        fieldList.add(new HanaField.Builder(FX, FieldType.STRING).withName(FX).build());
        fieldList.add(new HanaField.Builder(R2, FieldType.DOUBLE).withName(R2).build());
        return fieldList;
    }

    /**
     * Builds the innermost aggregate query. Rows with a null x or y are dropped, and y is LN(Y) on
     * the exponential path. All remaining rows are grouped under the constant segment 1, so one
     * row of n, averages and sums comes out. If no rows remain, the GROUP BY yields no row and the
     * whole trend query returns nothing. maxy comes from the untransformed Y so the fallback
     * intercept can use it.
     */
    private static String getRawDataSums(boolean isLinear,
                                         HanaField fieldX,
                                         HanaField fieldY,
                                         HanaQuery fromQuerySpec)  {
        StringTemplate rawDataSums = new StringTemplate(
                "SELECT count(1) as n, avg(x) as avgx, avg(y) as avgy, " +
                    "sum(x*y) as sumxy, sum(x*x) as sumxx, sum(y*y) as sumyy, sum(x) as sumx, " +
                    "sum(y) as sumy, max(originalYField) as maxy " +
                "FROM (" +
                    "SELECT 1 as segment, CAST(x as FLOAT) as x, CAST(y as FLOAT) as y, CAST(orignalYField as FLOAT) as originalYField " +
                    "FROM ( " +
                        "SELECT ${xfield} as x, ${yfield} as y, ${origY} as orignalYField  " +
                        "FROM (${source_query}) raw_data " +
                    ") raw_data_series  " +
                    "WHERE x is not null and y is not null " +
                ") raw_data_sums " +
                "GROUP BY segment "
        );
        rawDataSums.put("xfield", ENQUOTER.enquote(fieldX.getInternalName()));
        // On the exponential path the fit is on (x, LN Y), so LN Y = slope*x + intercept, which
        // means Y = e^(slope*x + intercept).
        rawDataSums.put("yfield", isLinear ? ENQUOTER.enquote(fieldY.getInternalName()) : "LN(" +
                ENQUOTER.enquote(fieldY.getInternalName()) + ")");
        rawDataSums.put("origY", ENQUOTER.enquote(fieldY.getInternalName()));
        rawDataSums.put("source_query", fromQuerySpec.getTableSource());
        return  rawDataSums.build();
    }

    /**
     * Wraps the sums in the closed-form least-squares expressions: slope is (n*sumxy -
     * sumx*sumy)/(n*sumxx - sumx*sumx), and intercept is avgy - avgx*slope.
     */
    private static String getSlopeInterceptSQL(boolean isLinear,
                                               HanaField fieldX,
                                               HanaField fieldY,
                                               HanaQuery fromQuerySpec) {
        String rawDataSums = getRawDataSums(isLinear,fieldX,fieldY,fromQuerySpec);

        // The denominator n*sumxx - sumx*sumx is zero when there is one row or all x are equal. In
        // that case the slope is 0 and the intercept is maxy (LN(maxy) on the exponential path).
        // R squared is NULL when x or y has no spread. Example: (1,2),(2,4),(3,6) give n=3,
        // sumx=6, sumy=12, sumxy=28, sumxx=14, sumyy=56. So slope = (84-72)/(42-36) = 2, intercept = 4 - 2*2 = 0, and R squared =
        // 144/(6*24) = 1.
        StringTemplate slopeAndInterceptQuery = new StringTemplate(
                " SELECT " +
                "CASE WHEN n=1 OR ((n * sumxx) - (sumx*sumx))=0 THEN ${MAXY} " +
                    "ELSE avgy - avgx *((n * sumxy) - (sumx*sumy))/((n * sumxx) - (sumx*sumx)) " +
                "END AS ${INTERCEPT}, " +
                "CASE WHEN n=1 OR ((n * sumxx) - (sumx*sumx))=0 THEN 0 " +
                    "ELSE ((n * sumxy) - (sumx*sumy))/((n * sumxx) - (sumx*sumx)) " +
                "END AS ${SLOPE}, " +
                "CASE WHEN n=1 OR (( n*sumxx - sumx*sumx) * ( n*sumyy-sumy*sumy))=0 THEN NULL " +
                "ELSE POWER(n*sumxy -sumx*sumy,2)/(( n*sumxx - sumx*sumx) * ( n*sumyy-sumy*sumy)) " +
                "END AS ${R2} FROM (${raw_data_series}) raw_data_series " );

        slopeAndInterceptQuery.put("SLOPE",      ENQUOTER.enquote(SLOPE));
        slopeAndInterceptQuery.put("INTERCEPT",      ENQUOTER.enquote(INTERCEPT));
        slopeAndInterceptQuery.put("R2",      ENQUOTER.enquote(R2));
        slopeAndInterceptQuery.put("raw_data_series",      rawDataSums);
        // maxy is logged on the exponential path because the intercept there is in log space, and
        // the formula step applies EXP to it.
        slopeAndInterceptQuery.put("MAXY",      isLinear ? "maxy" : "LN(maxy)");

        return  slopeAndInterceptQuery.build();
    }


    /**
     * Outer query: turns the single row of slope, intercept and R squared into the display
     * formula. Values are cast to DECIMAL(38,8), so slope 2 and intercept -3 print as 2.00000000*x
     * - 3.00000000. A negative intercept is multiplied by -1 so its sign appears only once, and a
     * zero slope prints only the intercept.
     */
    private static HanaQuery generateSQL(boolean isLinear,
                                         HanaField fieldX,
                                         HanaField fieldY,
                                         HanaQuery fromQuerySpec)  {

        StringTemplate template;
        if (isLinear) {
            template = new StringTemplate("SELECT " +
                    "CASE WHEN ${SLOPE} = 0 THEN '' || ${INTERCEPT} " +
                    "WHEN ${INTERCEPT} > 0 THEN CAST(${SLOPE} AS DECIMAL(38,8)) || '*x + ' || CAST(${INTERCEPT} AS DECIMAL(38,8)) " +
                    "WHEN ${INTERCEPT} = 0 THEN CAST(${SLOPE} AS DECIMAL(38,8)) || '*x' ELSE " +
                    "CAST(${SLOPE} AS DECIMAL(38,8)) || '*x - ' ||  CAST(${INTERCEPT}*(-1) AS DECIMAL(38,8)) END as ${FX}, " +
                    "CAST(${R2} AS DECIMAL(38,8)) as ${R2} FROM (${slopeAndInterceptQuery}) regession_calcs "
            );
        } else {
            // Same layout wrapped in e^( ), except that a zero slope prints e raised to the
            // intercept. In the fallback case that intercept is LN of the maximum Y.
            template = new StringTemplate("SELECT " +
                    "CASE WHEN ${SLOPE} = 0 THEN '' || EXP(${INTERCEPT}) " +
                    "WHEN ${INTERCEPT} > 0 THEN 'e^(' || CAST(${SLOPE} AS DECIMAL(38,8)) || '*x + ' ||  CAST(${INTERCEPT} AS DECIMAL(38,8)) || ')' " +
                    "WHEN ${INTERCEPT} = 0 THEN 'e^(' || CAST(${SLOPE} AS DECIMAL(38,8)) || '*x' || ')' ELSE " +
                    "'e^(' || CAST(${SLOPE} AS DECIMAL(38,8)) || '*x - ' ||  CAST(${INTERCEPT}*(-1) AS DECIMAL(38,8)) || ')' END as ${FX}, " +
                    "CAST(${R2} AS DECIMAL(38,8)) as ${R2} FROM (${slopeAndInterceptQuery}) regession_calcs "
            );
        }


        template.put("xField", ENQUOTER.enquote(fieldX.getInternalName()));
        template.put("yField", ENQUOTER.enquote(fieldY.getInternalName()));
        template.put("fromTable", fromQuerySpec.getTableSource());
        template.put("SLOPE",      ENQUOTER.enquote(SLOPE));
        template.put("INTERCEPT",      ENQUOTER.enquote(INTERCEPT));
        template.put("R2",      ENQUOTER.enquote(R2));
        template.put("FX",      ENQUOTER.enquote(FX));
        // The inner query uses the same fields and source, and its column aliases match the SLOPE,
        // INTERCEPT and R2 placeholders filled above.
        String slopeInterceptSQL = getSlopeInterceptSQL(isLinear,fieldX,fieldY,fromQuerySpec);
        template.put("slopeAndInterceptQuery",slopeInterceptSQL);

        return HanaQuery.newInstance(template.build(), fromQuerySpec);
    }


    /**
     * Runs at once, unlike the trend SQL. It reads MIN of the raw Y over the source query and
     * throws EXP_TRENDLINE_Y_NEGATIVE when that is zero or below, where LN has no value. JDBC
     * getDouble returns 0 for a SQL NULL, so a source whose Y values are all null is rejected too.
     */
    private static void validateExponentialInput(HanaField fieldY,
                                                 HanaQuery querySpec,
                                                 HanaSQLRunner runner,
                                                 CancellationService cancellationService) {
        StringTemplate sqlTemplate = new StringTemplate("SELECT min(${yField}) as \"MIN\" FROM (${fromTable}) t");
        sqlTemplate.put("yField", ENQUOTER.enquote(fieldY.getInternalName()));
        sqlTemplate.put("fromTable", querySpec.getTableSource());
        runner.runQuery(HanaQuery.newInstance(sqlTemplate.build(), querySpec), rs -> {
            rs.next();
            double min = rs.getDouble("MIN");
            if(min <= 0)
                throw Errors.EXP_TRENDLINE_Y_NEGATIVE.exception("Cannot calculate trendline on dataset containing Y values less than or equal to 0.");
            return null;
        }, cancellationService);
    }

    @Override
    public void execute(ResultReceiver resultReceiver,
                        ToolServices toolServices,
                        CancellationService cancellationService) {
        // Makes sure the input lives in HANA before any SQL is built against it. The X and Y names
        // from the parameters are then resolved against the imported dataset.
        HanaDataset inDataset = hanaDatasetImporter.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        HanaField sourceXField = inDataset.getField(params.getXField());
        HanaField sourceYField = inDataset.getField(params.getYField());
        ArrayList<HanaField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
        EntityType<HanaField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);

        // The source query selects only the two used fields under their shared entity type, and
        // every later query wraps its table source.
        HanaQuery sourceQuery = inDataset.getQuerySpec(sourceEntityType, usedFields);

        // Check if all Y values are positive which is required for exponential trendline.
        if (params.getType() == TrendLineParameters.TrendLineType.EXPONENTIAL) {
            // Validation happens before the result dataset is built, so a failing check throws and
            // resultReceiver.update is never reached.
            validateExponentialInput(sourceYField, sourceQuery, sqlRunner, cancellationService);
        }

        // Only the POLYNOMIAL type takes the untransformed path here; any other type, including
        // EXPONENTIAL, fits against LN(Y).
        boolean isLinear = params.getType().equals(TrendLineParameters.TrendLineType.POLYNOMIAL)? true: false;
        // Generate SQL.

        HanaQuery querySpec = generateSQL( isLinear, sourceXField, sourceYField, sourceQuery);


        List<HanaField> fields = generateStaticFields();

        // fx is the only key field of the result entity type.
        EntityType<HanaField> resultEntity = new EntityType<>(Collections.singletonList(FX), fields);

        //Generate the DatasetSource
        List<String> queryColumns = fields.stream().map(HanaField::getInternalName).collect(Collectors.toList());
        // Column names follow the generateStaticFields order, which matches the fx, r2 column
        // order of the outer query. The input dataset's source is passed along with the query.
        HanaSourceSql source = new HanaSourceSql(querySpec, queryColumns, inDataset.getSource());

        //Generate the new Dataset
        HanaDataset result = new HanaDataset.Builder()
                .withName(inDataset.getName())
                .withConnectorId(inDataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(resultEntity))
                .withState(inDataset.getState())
                .withSource(source)
                .build();
        // The result keeps the input's name, connector and state; only the schema and the source
        // are new.
        resultReceiver.update(result);
    }

}
