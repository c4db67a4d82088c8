/*
 * Fits a straight line, or an exponential curve through ln(y), to two fields inside Oracle and
 * returns it as a one-row dataset holding a formula string and R². execute first runs a minimum-Y
 * check on the exponential path. It then has generateSQL nest three queries. getRawDataSums
 * reduces the non-null pairs to one row of sums, getSlopeInterceptSQL turns those sums into slope,
 * intercept and R², and the outer query prints the formula. Only the minimum-Y check runs here;
 * the trendline SQL becomes the source of the result dataset.
 */
package com.esri.insights.oracle.tools.analysis;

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
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TrendlineToolLinear implements Tool {

  /**
   * Column aliases shared by the generated SQL and the result fields; SLOPE and INTERCEPT name
   * only intermediate columns, while FX and R2 are the two output columns.
   */
  static final String SLOPE = "slope";
  static final String INTERCEPT = "intercept";
  static final String R2 = "r2";
  static final String FX = "fx";

  private final Dataset<? extends Field> dataset;
  private final TrendLineParameters.Params params;
  private final OracleRunner sqlRunner;

  public TrendlineToolLinear(Dataset<? extends Field> dataset, TrendLineParameters params, OracleRunner runner) {
    this.dataset = dataset;
    this.params = params.getParams();
    this.sqlRunner = runner;
  }

  /**
   * The builder gets the same FX and R2 constants the outer query uses as aliases, so the column
   * list handed to the source matches the SQL.
   */
  private static List<OracleField> generateStaticFields() {
    List<OracleField> fieldList = Lists.newArrayList();

    // These are the fields specific to this tool.
    // TODO make sure the static columns don't conflict with the same name in source dataset
    fieldList.add(new OracleField.Builder(TrendlineToolLinear.FX, FieldType.STRING)
      .withName(TrendlineToolLinear.FX).build());
    fieldList.add(new OracleField.Builder(TrendlineToolLinear.R2, FieldType.DOUBLE)
      .withName(TrendlineToolLinear.R2).build());
    return fieldList;
  }

  /**
   * Reduces the source rows to the sums that least squares needs, after dropping rows where X or Y
   * is null. Grouping on the constant segment keeps the result to one row, and when no row
   * survives the filter the query returns no row, not a row of nulls. maxy comes from the
   * untransformed Y, so it can serve later as the flat-line value.
   */
  private static String getRawDataSums(boolean isLinear, OracleField fieldX, OracleField fieldY, QuerySpecification fromQuerySpec) {
    StringTemplate rawDataSums = new StringTemplate(
      "SELECT count(1) as n, avg(x) as avgx, avg(y) as avgy, sum(x*y) as sumxy, sum(x*x) as sumxx, sum(y*y) as sumyy, " +
        "sum(x) as sumx, sum(y) as sumy, max(originalYField) as maxy FROM (" +
        "SELECT 1 as segment, CAST(x as FLOAT) as x, CAST(y as FLOAT) as y, CAST(orignalYField as FLOAT) as originalYField " +
        "FROM ( SELECT ${xfield} as x, ${yfield} as y, ${origY} as orignalYField  FROM (${source_query}) raw_data ) raw_data_series " +
        " WHERE x is not null and y is not null ) raw_data_sums GROUP BY segment ");
    rawDataSums.put("xfield", IdentifierEnquoterOracle.ENQUOTER.enquote(fieldX.getInternalName()));
    // the exponential fit regresses on ln(y) instead of y
    rawDataSums.put("yfield", isLinear ?
      IdentifierEnquoterOracle.ENQUOTER.enquote(fieldY.getInternalName()) :
      "LN(" + IdentifierEnquoterOracle.ENQUOTER.enquote(fieldY.getInternalName()) + ")");
    rawDataSums.put("origY", IdentifierEnquoterOracle.ENQUOTER.enquote(fieldY.getInternalName()));
    rawDataSums.put("source_query", fromQuerySpec.getTableSource());

    return rawDataSums.build();
  }

  /**
   * Applies the closed-form formulas: slope = (n·sumxy − sumx·sumy)/(n·sumxx − sumx²), intercept =
   * avgy − avgx·slope, and R² = (n·sumxy − sumx·sumy)²/((n·sumxx − sumx²)(n·sumyy − sumy²)). For
   * points (1,2),(2,4),(3,6): n=3, sumx=6, sumy=12, sumxy=28, sumxx=14, sumyy=56. That gives slope
   * 12/6 = 2, intercept 4 − 2·2 = 0 and R² 144/(6·24) = 1.
   */
  private static String getSlopeInterceptSQL(boolean isLinear, OracleField fieldX, OracleField fieldY,
                                             QuerySpecification fromQuerySpec) {
    final String rawDataSums = getRawDataSums(isLinear, fieldX, fieldY, fromQuerySpec);
    final StringTemplate slopeAndInterceptQuery = new StringTemplate(
      "SELECT CASE WHEN n=1 OR ((n * sumxx) - (sumx*sumx))=0 THEN ${MAXY} ELSE avgy - avgx *((n * sumxy) - (sumx*sumy))/((n * sumxx) - (sumx*sumx)) "+
        "END AS ${INTERCEPT}, CASE WHEN n=1 OR ((n * sumxx) - (sumx*sumx))=0 THEN 0 ELSE ((n * sumxy) - (sumx*sumy))/((n * sumxx) - (sumx*sumx)) " +
        "END AS ${SLOPE}, CASE WHEN n=1 OR (( n*sumxx - sumx*sumx) * ( n*sumyy-sumy*sumy))=0 THEN NULL "+
        "ELSE POWER(n*sumxy -sumx*sumy,2)/(( n*sumxx - sumx*sumx) * ( n*sumyy-sumy*sumy)) END AS ${R2} "+
        "FROM (${raw_data_series}) raw_data_series ");


    // for the potential where the input X is entirely compromised of the same value, the slope needs to be 0 and the
    // whole line needs to be the single value

    slopeAndInterceptQuery.put("SLOPE", IdentifierEnquoterOracle.ENQUOTER.enquote(SLOPE));
    slopeAndInterceptQuery.put("INTERCEPT", IdentifierEnquoterOracle.ENQUOTER.enquote(INTERCEPT));
    slopeAndInterceptQuery.put("R2", IdentifierEnquoterOracle.ENQUOTER.enquote(R2));
    slopeAndInterceptQuery.put("raw_data_series", rawDataSums);
    // On the exponential path the flat-line intercept is LN(maxy), so the printed EXP of it gives
    // back maxy. R² is null for a single point or when either X or Y is constant.
    slopeAndInterceptQuery.put("MAXY", isLinear ? "maxy" : "LN(maxy)");

    return slopeAndInterceptQuery.build();
  }


  /**
   * Prints a numeric SQL expression with up to eight decimals and no padding; rtrim removes the
   * decimal point left when there are no fractional digits, so 2 prints as "2".
   */
  private static String format(String placeHolder) {
    return String.format("rtrim(to_char(%s,'FM999999999999990.99999999'),'.')",placeHolder);
  }

  /**
   * A negative intercept is printed through its negation after " - ". For example, slope 2 and
   * intercept -3 give "2*x - 3". A zero slope prints only the intercept, or e raised to it on the
   * exponential path.
   */
  private static QuerySpecification generateSQL(boolean isLinear, OracleField fieldX, OracleField fieldY, QuerySpecification fromQuerySpec) {
    // These are placeholders, not values; the template fills them with the quoted column names of
    // the inner query.
    final String slope = "${SLOPE}";
    final String intercept = "${INTERCEPT}";
    final String negativeIntercept = "${INTERCEPT}*(-1)";

    StringTemplate template;
    // The zero-slope branch skips format(), so the constant is printed with Oracle's default
    // number-to-text conversion.
    if(isLinear) {
      template = new StringTemplate("SELECT " +
        "CASE WHEN " + slope+" = 0 THEN '' || "+intercept+" WHEN "+intercept+" > 0 THEN "+format(slope)+" || '*x + ' || "+format(intercept) +
        " WHEN "+intercept+" = 0 THEN "+format(slope)+" || '*x' ELSE "+format(slope)+" || '*x - ' || "+format(negativeIntercept) +
        " END as ${FX}, " +
        "CAST(${R2} AS DECIMAL(38,8)) as ${R2} FROM (${slopeAndInterceptQuery}) regession_calcs ");
    } else {
      // Because the inner queries regressed ln(y) on x, the printed curve is e^(slope·x +
      // intercept), and R² here measures the fit on ln(y), not on y.
      template = new StringTemplate("SELECT " +
        "CASE WHEN " + slope+" = 0 THEN '' || EXP("+intercept+") WHEN "+intercept+" > 0 THEN 'e^(' || "+format(slope)+" || '*x + ' ||"+format(intercept)+" || ')'" +
        " WHEN "+intercept+" = 0 THEN 'e^(' || "+format(slope)+" || '*x' || ')' ELSE 'e^(' || "+format(slope)+" || '*x - ' ||"+format(negativeIntercept)+" || ')'" +
        " END as ${FX}, " +
        "CAST(${R2} AS DECIMAL(38,8)) as ${R2} FROM (${slopeAndInterceptQuery}) regession_calcs ");
    }
    template.put("xField", IdentifierEnquoterOracle.ENQUOTER.enquote(fieldX.getInternalName()));
    template.put("yField", IdentifierEnquoterOracle.ENQUOTER.enquote(fieldY.getInternalName()));
    template.put("fromTable", fromQuerySpec.getTableSource());

    template.put("SLOPE", IdentifierEnquoterOracle.ENQUOTER.enquote(TrendlineToolLinear.SLOPE));
    template.put("INTERCEPT", IdentifierEnquoterOracle.ENQUOTER.enquote(TrendlineToolLinear.INTERCEPT));
    template.put("R2", IdentifierEnquoterOracle.ENQUOTER.enquote(TrendlineToolLinear.R2));
    template.put("FX", IdentifierEnquoterOracle.ENQUOTER.enquote(TrendlineToolLinear.FX));

    // Substituted whole, so the result is one statement of three nested selects with the source
    // query innermost.
    final String slopeInterceptSQL = getSlopeInterceptSQL(isLinear, fieldX, fieldY, fromQuerySpec);
    template.put("slopeAndInterceptQuery", slopeInterceptSQL);

    return QuerySpecification.newInstance(template.build(), fromQuerySpec);
  }

  /**
   * Runs MIN over Y right away and throws EXP_TRENDLINE_Y_NEGATIVE when it is zero or below,
   * because the exponential fit takes LN of every Y. When every Y is null, MIN returns NULL and
   * getDouble reads 0, so that case throws too. Rows with a null X are checked as well, though the
   * fit leaves them out.
   */
  public static void validateExponentialInput(OracleField fieldY, QuerySpecification querySpec,
                                              OracleRunner runner, CancellationService cancellationService) {
    StringTemplate sqlTemplate = new StringTemplate("SELECT min(${yField}) as \"MIN\" FROM (${fromTable}) t");
    sqlTemplate.put("yField", IdentifierEnquoterOracle.ENQUOTER.enquote(fieldY.getInternalName()));
    sqlTemplate.put("fromTable", querySpec.getTableSource());
    QuerySpecification sqlSpec = QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
    // An aggregate without GROUP BY returns exactly one row, so a single next() reaches it.
    runner.runQuery(sqlSpec, rs -> {
      rs.next();
      double min = rs.getDouble("MIN");
      if (min <= 0) throw Errors.EXP_TRENDLINE_Y_NEGATIVE.exception("Cannot calculate trendline on dataset containing Y values less than or equal to 0.");
      return null;
    }, cancellationService);
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

    // The cast needs the input to be an OracleDataset already; nothing is imported here.
    final OracleDataset inDataset = (OracleDataset) dataset;
    final OracleField sourceXField = inDataset.getField(params.getXField());
    final OracleField sourceYField = inDataset.getField(params.getYField());

    ArrayList<OracleField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
    final EntityType<OracleField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);
    final QuerySpecification sourceQuery =  inDataset.getQuerySpec(sourceEntityType, usedFields);

    if (params.getType() == TrendLineParameters.TrendLineType.EXPONENTIAL) {
      // check that all Y values are > 0
      validateExponentialInput(sourceYField, sourceQuery, sqlRunner, cancellationService);
    }

    // Only POLYNOMIAL takes the plain linear path; every other type, EXPONENTIAL included, gets
    // the ln(y) regression.
    boolean isLinear = params.getType().equals(TrendLineParameters.TrendLineType.POLYNOMIAL);

    final QuerySpecification querySpec = generateSQL(isLinear, sourceXField, sourceYField, sourceQuery);
    final List<OracleField> fields = generateStaticFields();

    // One entity, keyed by the formula column.
    EntityType<OracleField> resultEntity = new EntityType<>(Collections.singletonList(FX), fields);
    List<String> queryColumns = fields.stream().map(OracleField::getInternalName).collect(Collectors.toList());
    OracleSourceSql source = new OracleSourceSql(querySpec, queryColumns, inDataset.getSource());

    OracleDataset result = new OracleDataset.Builder()
      .withName(inDataset.getName())
      .withConnectorId(inDataset.getConnectorId())
      .withEntityTypes(Collections.singletonList(resultEntity))
      .withState(inDataset.getState())
      .withSource(source)
      .build();
    resultReceiver.update(result);
  }
}
