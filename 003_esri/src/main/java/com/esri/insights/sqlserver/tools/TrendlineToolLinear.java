/*
 * Builds a SQL Server query that fits a straight line, or an exponential curve through LOG(y), to
 * two fields of a dataset, and returns a dataset whose columns are the formula text and r2.
 * execute resolves the x and y fields and a source query, runs validateExponentialInput first on
 * the exponential path, then calls generateSQL. generateSQL wraps getSlopeInterceptSQL, which in
 * turn wraps getRawDataSums around the source query. Only the validation query runs here; the fit
 * query is not run but becomes the SQL source of the returned dataset, whose fields come from
 * generateStaticFields.
 */
package com.esri.insights.sqlserver.tools;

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
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TrendlineToolLinear implements Tool {
  /**
   * Column aliases shared by the nested queries. Each is enquoted before it is substituted, and FX
   * and R2 also name the result fields.
   */
  static final String SLOPE = "slope";
  static final String INTERCEPT = "intercept";
  static final String R2 = "r2";
  static final String FX = "fx";

  private final Dataset<? extends Field> dataset;
  private final TrendLineParameters.Params params;
  private final SQLServerSQLRunner sqlRunner;
  private final DatasetImporterSqlServer datasetImporter;

  public TrendlineToolLinear(Dataset<? extends Field> dataset,
                             TrendLineParameters params,
                             SQLServerSQLRunner runner,
                             DatasetImporterSqlServer datasetImporter) {
    this.dataset = dataset;
    // Only the inner Params object is kept; execute reads the trendline type and the x and y
    // fields from it.
    this.params = params.getParams();
    this.sqlRunner = runner;
    this.datasetImporter = datasetImporter;
  }

  /**
   * The two output fields, fx as text and r2 as a double, in the order execute passes them on as
   * the SQL source's columns.
   */
  static List<SqlServerField> generateStaticFields() {
    List<SqlServerField> fieldList = Lists.newArrayList();
    fieldList.add(new SqlServerField.Builder(FX, FieldType.STRING).withName(FX).build());
    fieldList.add(new SqlServerField.Builder(R2, FieldType.DOUBLE).withName(R2).build());
    return fieldList;
  }

  /**
   * Rejects the exponential fit before any fit SQL is built, because the fit takes LOG(y), which
   * is undefined for zero or negative values.
   */
  static void validateExponentialInput(SqlServerField fieldY,
                                       QuerySpecification querySpec,
                                       SQLServerSQLRunner runner,
                                       CancellationService cancellationService){
    StringTemplate sqlTemplate = new StringTemplate("SELECT min(${yField}) as \"MIN\" FROM (${fromTable}) t");
    sqlTemplate.put("yField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldY.getInternalName()));
    sqlTemplate.put("fromTable", querySpec.getTableSource());
    QuerySpecification querySpecification = QuerySpecification.newInstance(sqlTemplate.build(), querySpec);

    // MIN without GROUP BY always yields one row, so the result of next() is not checked. A NULL
    // minimum, from no rows or from all-null y, reads as 0 through getDouble and is rejected as
    // well.
    runner.query(querySpecification, rs -> {
      rs.next();
      double min = rs.getDouble("MIN");
      if(min <= 0){
        throw Errors.EXP_TRENDLINE_Y_NEGATIVE.exception("Cannot calculate trendline on dataset containing Y values less than or equal to 0.");
      }
      return null;
    }, cancellationService);
  }

  /**
   * Returns one row of counts, averages and sums for the least-squares fit. On the exponential
   * path y is replaced by LOG(y), while maxy keeps the untransformed y. Rows with a null x or y
   * are dropped. All rows share the constant segment 1, so GROUP BY yields a single row, or no row
   * when nothing survives the null filter; every query built on this one then returns no row.
   */
  static String getRawDataSums(boolean isLinear, SqlServerField fieldX, SqlServerField fieldY, QuerySpecification fromQuerySpec) {
    // The CAST to FLOAT keeps integer columns out of integer arithmetic, where AVG would truncate
    // and the products could overflow.
    StringTemplate rawDataSums = new StringTemplate(
      "SELECT count(1) as [n], " +
        "avg([x]) as [avgx], " +
        "avg([y]) as [avgy], "  +
        "sum([x]*[y]) as [sumxy], " +
        "sum([x]*[x]) as [sumxx], " +
        "sum([y]*[y]) as [sumyy], " +
        "sum([x]) as [sumx], " +
        "sum([y]) as [sumy], " +
        "max([originalYField]) as [maxy] FROM (" +
          "SELECT 1 as [segment], " +
          "CAST([x] as FLOAT) as [x], " +
          "CAST([y] as FLOAT) as [y], " +
          "CAST([orignalYField] as FLOAT) as [originalYField] FROM ( " +
            "SELECT ${xfield} as [x], " +
            "${yfield} as [y], " +
            "${origY} as [orignalYField]  FROM (${source_query} ) [raw_data] " +
          ") [raw_data_series]  WHERE [x] is not null and [y] is not null " +
        ") [raw_data_sums] GROUP BY [segment] "
    );
    rawDataSums.put("xfield", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldX.getInternalName()));
    // Regressing LOG(y) on x gives ln y = slope*x + intercept, which generateSQL later prints
    // inside e^(...).
    rawDataSums.put("yfield", isLinear ? IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldY.getInternalName()) : "LOG(" + IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldY.getInternalName()) + ")");
    rawDataSums.put("origY", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldY.getInternalName()));
    rawDataSums.put("source_query", fromQuerySpec.getTableSource());
    return rawDataSums.build();
  }

  // select the slope and intercept
  static String getSlopeInterceptSQL(boolean isLinear, SqlServerField fieldX, SqlServerField fieldY, QuerySpecification fromQuerySpec) {
    String rawDataSums = getRawDataSums(isLinear, fieldX, fieldY, fromQuerySpec);

    // slope = (n*Σxy − Σx*Σy) / (n*Σxx − Σx²), intercept = avgy − slope*avgx, and r2 = (n*Σxy −
    // Σx*Σy)² / ((n*Σxx − Σx²)(n*Σyy − Σy²)). A single point or all-equal x gives slope 0 and
    // intercept maxy (its log on the exponential path). r2 is NULL whenever x or y has no spread. Example: (1,2),(2,4),(3,6) give
    // n=3, Σx=6, Σy=12, Σxy=28, Σxx=14, Σyy=56, so slope = 12/6 = 2, intercept = 4 − 2*2 = 0, and
    // r2 = 144/144 = 1.
    StringTemplate slopeAndInterceptQuery = new StringTemplate(
    " SELECT CASE WHEN [n] = 1 OR (([n] * [sumxx]) - ([sumx]*[sumx]))=0 THEN ${MAXY} " +
            "ELSE [avgy] - [avgx] *(([n] * [sumxy]) - ([sumx]*[sumy]))/(([n] * [sumxx]) - ([sumx]*[sumx])) " +
            "END AS ${INTERCEPT}, " +
    "CASE WHEN [n] = 1 OR (([n] * [sumxx]) - ([sumx]*[sumx]))=0 THEN 0 " +
            "ELSE (([n] * [sumxy]) - ([sumx]*[sumy]))/(([n] * [sumxx]) - ([sumx]*[sumx])) " +
            "END AS ${SLOPE}, " +
    "CASE WHEN [n] = 1 OR ([n]*[sumxx] - [sumx]*[sumx]) * ([n]*[sumyy]-[sumy]*[sumy])=0 THEN NULL " +
            "ELSE POWER([n]*[sumxy] -[sumx]*[sumy],2)/(( [n]*[sumxx] - [sumx]*[sumx]) * ( [n]*[sumyy]-[sumy]*[sumy])) " +
            "END AS ${R2} " +
    "FROM (${raw_data_series}) [raw_data_series] ");


    slopeAndInterceptQuery.put("SLOPE", IdentifierEnquoterMSSQL.ENQUOTER.enquote(SLOPE));
    slopeAndInterceptQuery.put("INTERCEPT", IdentifierEnquoterMSSQL.ENQUOTER.enquote(INTERCEPT));
    slopeAndInterceptQuery.put("R2", IdentifierEnquoterMSSQL.ENQUOTER.enquote(R2));
    slopeAndInterceptQuery.put("raw_data_series", rawDataSums);
    // generateSQL prints EXP(intercept) when the slope is 0, so on the exponential path
    // LOG([maxy]) turns back into maxy and the flat line shows the same value as on the linear
    // path.
    slopeAndInterceptQuery.put("MAXY", isLinear ? "[maxy]" : "LOG([maxy])");

    return slopeAndInterceptQuery.build();
  }

  /**
   * Formats the slope and intercept as fx text with eight decimal places and returns the whole
   * nested query bound to fromQuerySpec. When the slope is 0, only the constant is printed; a
   * negative intercept is printed as ' - ' followed by its absolute value. Example: slope 2 and
   * intercept -1.5 give '2.00000000*x - 1.50000000'.
   */
  static QuerySpecification generateSQL(boolean isLinear, SqlServerField fieldX, SqlServerField fieldY, QuerySpecification fromQuerySpec) {
    StringTemplate template;
    if(isLinear) {
      template = new StringTemplate("SELECT " +
              "CASE " +
                      "WHEN ${SLOPE} = 0 THEN CONCAT('', CAST(${INTERCEPT} AS DECIMAL(38,8))) " +
                      "WHEN ${INTERCEPT} > 0 THEN CONCAT(CAST(${SLOPE} AS DECIMAL(38,8)),'*x + ', CAST(${INTERCEPT} AS DECIMAL(38,8))) " +
                      "WHEN ${INTERCEPT} = 0 THEN CONCAT(CAST(${SLOPE} AS DECIMAL(38,8)),'*x') " +
                      "ELSE CONCAT(CAST(${SLOPE} AS DECIMAL(38,8)),'*x - ',  CAST(${INTERCEPT}*(-1) AS DECIMAL(38,8))) " +
              "END as ${FX}, " +
              "CAST(${R2} AS DECIMAL(38,8)) as ${R2} " +
              "FROM (${slopeAndInterceptQuery}) [regession_calcs] ");
    } else {
      // Example: slope 0.5 and intercept -1.2 give 'e^(0.50000000*x - 1.20000000)'; with slope 0,
      // EXP turns the log-space intercept back into a plain y value.
      template = new StringTemplate("SELECT " +
              "CASE " +
                      "WHEN ${SLOPE} = 0 THEN CONCAT('', CAST(EXP(${INTERCEPT}) AS DECIMAL(38,8))) " +
                      "WHEN ${INTERCEPT} > 0 THEN CONCAT('e^(',CAST(${SLOPE} AS DECIMAL(38,8)),'*x + ',  CAST(${INTERCEPT} AS DECIMAL(38,8)),')') " +
                      "WHEN ${INTERCEPT} = 0 THEN CONCAT('e^(',CAST(${SLOPE} AS DECIMAL(38,8)),'*x',')') " +
                      "ELSE CONCAT('e^(',CAST(${SLOPE} AS DECIMAL(38,8)),'*x - ',  CAST(${INTERCEPT}*(-1) AS DECIMAL(38,8)),')') " +
              "END as ${FX}, " +
                "CAST(${R2} AS DECIMAL(38,8)) as ${R2} " +
                 "FROM (${slopeAndInterceptQuery}) [regession_calcs] ");
    }

    template.put("xField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldX.getInternalName()));
    template.put("yField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldY.getInternalName()));
    template.put("fromTable", fromQuerySpec.getTableSource());
    template.put("SLOPE", IdentifierEnquoterMSSQL.ENQUOTER.enquote(SLOPE));
    template.put("INTERCEPT", IdentifierEnquoterMSSQL.ENQUOTER.enquote(INTERCEPT));
    template.put("R2", IdentifierEnquoterMSSQL.ENQUOTER.enquote(R2));
    template.put("FX", IdentifierEnquoterMSSQL.ENQUOTER.enquote(FX));

    String slopeInterceptSQL = getSlopeInterceptSQL(isLinear, fieldX, fieldY, fromQuerySpec);
    template.put("slopeAndInterceptQuery", slopeInterceptSQL);

    return QuerySpecification.newInstance(template.build(), fromQuerySpec);
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    SqlServerDataset inDataset =
            this.datasetImporter.importIfNotOwned(this.dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    SqlServerField sourceXField = inDataset.getField(params.getXField());
    SqlServerField sourceYField = inDataset.getField(params.getYField());
    ArrayList<SqlServerField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
    // The entity type and query spec are limited to the x and y fields; the spec's table source is
    // the innermost query that every generated query wraps.
    EntityType<SqlServerField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);
    QuerySpecification sourceQuery = inDataset.getQuerySpec(sourceEntityType, usedFields);

    if(params.getType() == TrendLineParameters.TrendLineType.EXPONENTIAL){
      // Runs its query right away and throws before any result is built if some y is not positive.
      validateExponentialInput(sourceYField, sourceQuery, this.sqlRunner, cancellationService);
    }

    // Only EXPONENTIAL fits LOG(y). Every other type takes the straight-line path.
    boolean isLinear = params.getType() != TrendLineParameters.TrendLineType.EXPONENTIAL;
    QuerySpecification querySpec = generateSQL(isLinear, sourceXField, sourceYField, sourceQuery);

    List<SqlServerField> fields = generateStaticFields();
    EntityType<SqlServerField> resultEntity = new EntityType(Collections.singletonList(FX), fields);

    // The listed columns are the internal names of the generateStaticFields fields, which are
    // built from the same FX and R2 constants that the final SELECT uses as aliases.
    List<String> queryColumns = fields.stream().map(SqlServerField::getInternalName).collect(Collectors.toList());
    SqlServerSourceSql source = new SqlServerSourceSql(querySpec, queryColumns, inDataset.getSource());
    // The result keeps the input's name, connector id, source items and state; only the entity
    // types and the SQL source differ.
    SqlServerDataset result = new SqlServerDataset.Builder()
            .withName(inDataset.getName())
            .withConnectorId(inDataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(resultEntity))
            .withSourceItems(inDataset.getSourceItems())
            .withState(inDataset.getState())
            .withSource(source).build();

    // The receiver gets a dataset whose source is the fit query; execute itself has not run that
    // query.
    resultReceiver.update(result);
  }
}
