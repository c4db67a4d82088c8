/*
 * Lists every SQL function that dialect configuration can name, each tied to a text label and a
 * category. Jackson reads and writes the constants by label through fromString and getText, so
 * configuration uses the labels rather than the constant names. The category is not serialized; it
 * picks the error that toInsightsError returns when a function has no configuration.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SQLFunctionName {

  // Aggregate Functions
  COUNT("count", SQLFunctionType.AGGREGATE),
  /**
   * Labels may contain spaces and must stay distinct, because fromString returns the first
   * constant whose label matches.
   */
  COUNT_DISTINCT("count distinct", SQLFunctionType.AGGREGATE),
  SUM("sum", SQLFunctionType.AGGREGATE),
  AVG("avg", SQLFunctionType.AGGREGATE),
  MAX("max", SQLFunctionType.AGGREGATE),
  MIN("min", SQLFunctionType.AGGREGATE),
  STDDEV("stddev", SQLFunctionType.AGGREGATE),
  /**
   * The label differs from the constant name here, so configuration must say "variance", not
   * "var".
   */
  VAR("variance", SQLFunctionType.AGGREGATE),
  MEDIAN("median", SQLFunctionType.AGGREGATE),
  MODE("mode", SQLFunctionType.AGGREGATE),

  /**
   * PERCENTILE is AGGREGATE too, so an unconfigured percentile reports
   * UNCONFIGURED_AGGREGATE_FUNCTION.
   */
  PERCENTILE("percentile", SQLFunctionType.AGGREGATE),

  // String and Binary Functions
  TRIM("trim", SQLFunctionType.STRING_AND_BINARY),
  /**
   * String and binary functions map to UNCONFIGURED_STRING_BINARY_FUNCTION when they are
   * unconfigured.
   */
  TRIM_LEFT("left trim", SQLFunctionType.STRING_AND_BINARY),
  TRIM_RIGHT("right trim", SQLFunctionType.STRING_AND_BINARY),
  LOWER("lower", SQLFunctionType.STRING_AND_BINARY),
  UPPER("upper", SQLFunctionType.STRING_AND_BINARY),
  STRING_CONCAT("string concatenation", SQLFunctionType.STRING_AND_BINARY),
  STRING_POSITION("string position", SQLFunctionType.STRING_AND_BINARY),
  /**
   * Long labels like this one must be spelled out in full; fromString does no prefix or partial
   * matching.
   */
  STRING_POSITION_WITH_STARTING_POSITION("string position starting with initial position", SQLFunctionType.STRING_AND_BINARY),
  STRING_LENGTH("string length", SQLFunctionType.STRING_AND_BINARY),
  STRING_SUBSTITUTE("string substitute", SQLFunctionType.STRING_AND_BINARY),
  /**
   * Configuration uses the label "regexp replace", with a trailing p, rather than the constant
   * name.
   */
  REGEX_REPLACE("regexp replace", SQLFunctionType.STRING_AND_BINARY),
  REGEX_LIKE("regexp like", SQLFunctionType.STRING_AND_BINARY),
  SUBSTRING("substring", SQLFunctionType.STRING_AND_BINARY),
  LEFT("left", SQLFunctionType.STRING_AND_BINARY),
  RIGHT("right", SQLFunctionType.STRING_AND_BINARY),
  LIKE("like", SQLFunctionType.STRING_AND_BINARY),

  // Date Time Functions
  EXTRACT_DATE("extract date", SQLFunctionType.DATETIME),

  /**
   * Each DATETIME constant maps to UNCONFIGURED_DATE_TIME_FUNCTION in toInsightsError.
   */
  EXTRACT_TIME("extract time", SQLFunctionType.DATETIME),

  EXTRACT_YEAR("extract year", SQLFunctionType.DATETIME),

  EXTRACT_QUARTER("extract quarter", SQLFunctionType.DATETIME),

  EXTRACT_MONTH("extract month", SQLFunctionType.DATETIME),

  EXTRACT_DOM("extract day of month", SQLFunctionType.DATETIME),

  EXTRACT_DOW("extract day of week", SQLFunctionType.DATETIME),

  EXTRACT_HOUR("extract hour", SQLFunctionType.DATETIME),

  EXTRACT_MINUTE("extract minute", SQLFunctionType.DATETIME),

  EXTRACT_SECOND("extract second", SQLFunctionType.DATETIME),

  DATEDIF_YEAR("datedif year", SQLFunctionType.DATETIME),

  DATEDIF_MONTH("datedif month", SQLFunctionType.DATETIME),

  DATEDIF_DAY("datedif day", SQLFunctionType.DATETIME),

  DATEDIF_HOUR("datedif hour", SQLFunctionType.DATETIME),

  DATEDIF_MINUTE("datedif minute", SQLFunctionType.DATETIME),

  DATEDIF_SECOND("datedif second", SQLFunctionType.DATETIME),

  /**
   * Each unit is its own constant with its own label, so "timedif hour" and "datedif hour" resolve
   * to different constants.
   */
  TIMEDIF_HOUR("timedif hour", SQLFunctionType.DATETIME),

  TIMEDIF_MINUTE("timedif minute", SQLFunctionType.DATETIME),

  TIMEDIF_SECOND("timedif second", SQLFunctionType.DATETIME),

  TIMESTAMP_FROM_MILLISECONDS("create timestamp from milliseconds", SQLFunctionType.DATETIME),

  TIMESTAMP_FROM_COMPONENTS("create timestamp from components", SQLFunctionType.DATETIME),

  TIMESTAMP_FROM_TEXT("create timestamp from text", SQLFunctionType.DATETIME),

  TIME_FROM_HOURS_MINUTES_SECONDS("time from hours minutes seconds", SQLFunctionType.DATETIME),

  TIME_FROM_MILLISECONDS("create time from milliseconds", SQLFunctionType.DATETIME),

  TIME_FROM_COMPONENTS("create time from components", SQLFunctionType.DATETIME),

  DATE_FROM_MILLISECONDS("create date from milliseconds", SQLFunctionType.DATETIME),

  DATE_FROM_COMPONENTS("create date from components", SQLFunctionType.DATETIME),

  CURRENT_TIMESTAMP("current timestamp", SQLFunctionType.DATETIME),

  CURRENT_TIME("current time", SQLFunctionType.DATETIME),

  CURRENT_DATE("current date", SQLFunctionType.DATETIME),

  NOW("now", SQLFunctionType.DATETIME),

  TIMESTAMP_ADD("timestamp add interval", SQLFunctionType.DATETIME),

  TIME_ADD("time add interval", SQLFunctionType.DATETIME),

  GENERATE_TIME_SERIES("generate time series", SQLFunctionType.DATETIME),

  DATEADD_YEAR("dateadd year", SQLFunctionType.DATETIME),

  DATEADD_MONTH("dateadd month", SQLFunctionType.DATETIME),

  DATEADD_DAY("dateadd day", SQLFunctionType.DATETIME),

  DATEADD_HOUR("dateadd hour", SQLFunctionType.DATETIME),

  DATEADD_MINUTE("dateadd minute", SQLFunctionType.DATETIME),

  DATEADD_SECOND("dateadd second", SQLFunctionType.DATETIME),

  TIMEONLYADD_HOUR("timeonlyadd hour", SQLFunctionType.DATETIME),

  TIMEONLYADD_MINUTE("timeonlyadd minute", SQLFunctionType.DATETIME),

  TIMEONLYADD_SECOND("timeonlyadd second", SQLFunctionType.DATETIME),

  // Conditional Functions
  CASE_WHEN("case when", SQLFunctionType.CONDITIONAL),

  /**
   * Conditional functions map to UNCONFIGURED_CONDITIONAL_FUNCTION when they are unconfigured.
   */
  CASE_WHEN_ELSE("case when else", SQLFunctionType.CONDITIONAL),

  IS_NULL("is null", SQLFunctionType.CONDITIONAL),

  IS_NOT_NULL("is not null", SQLFunctionType.CONDITIONAL),

  NULLIF("nullif", SQLFunctionType.CONDITIONAL),

  IFNULL("ifnull", SQLFunctionType.CONDITIONAL),

  COALESCE("coalesce", SQLFunctionType.CONDITIONAL),

  // Logical Connectives
  AND("and", SQLFunctionType.LOGICAL),

  /**
   * Logical connectives report UNCONFIGURED_LOGICAL_OPERATOR, the only category whose error names
   * an operator rather than a function.
   */
  OR("or", SQLFunctionType.LOGICAL),

  BETWEEN("between", SQLFunctionType.LOGICAL),

  NOT("not", SQLFunctionType.LOGICAL),

  // Numeric Functions
  ABS("abs", SQLFunctionType.NUMERIC),

  /**
   * Numeric functions map to UNCONFIGURED_NUMERIC_FUNCTION.
   */
  ACOS("acos", SQLFunctionType.NUMERIC),

  ASIN("asin", SQLFunctionType.NUMERIC),

  ATAN("atan", SQLFunctionType.NUMERIC),

  SIN("sin", SQLFunctionType.NUMERIC),

  SINH("sinh", SQLFunctionType.NUMERIC),

  COS("cos", SQLFunctionType.NUMERIC),

  COSH("cosh", SQLFunctionType.NUMERIC),

  TAN("tan", SQLFunctionType.NUMERIC),

  TANH("tanh", SQLFunctionType.NUMERIC),

  LN("ln", SQLFunctionType.NUMERIC),

  LOG("log", SQLFunctionType.NUMERIC),

  LOG10("log10", SQLFunctionType.NUMERIC),

  NEGATION("negation", SQLFunctionType.NUMERIC),

  ADD("add", SQLFunctionType.NUMERIC),

  SUBTRACT("subtract", SQLFunctionType.NUMERIC),

  MULTIPLY("multiply", SQLFunctionType.NUMERIC),

  DIVIDE("divide", SQLFunctionType.NUMERIC),

  POWER("power", SQLFunctionType.NUMERIC),

  MOD("mod", SQLFunctionType.NUMERIC),

  ROUND("round", SQLFunctionType.NUMERIC),

  ROUND_TO("round to", SQLFunctionType.NUMERIC),

  CEILING("ceiling", SQLFunctionType.NUMERIC),

  FLOOR("floor", SQLFunctionType.NUMERIC),

  SIGN("sign", SQLFunctionType.NUMERIC),

  TRUNCATE("truncate", SQLFunctionType.NUMERIC),

  // Type Conversion functions
  CAST("cast", SQLFunctionType.CONVERSION),

  // Window functions
  ROW_NUMBER("row number", SQLFunctionType.WINDOW),

  /**
   * Window functions have no case in toInsightsError, so they fall through to the default
   * SQL_DIALECT_ERROR.
   */
  PARTITIONED_ROW_NUMBER("partitioned row number", SQLFunctionType.WINDOW),

  COUNT_OVER("count over", SQLFunctionType.WINDOW),

  PARTITIONED_AVG_OVER("partitioned average over", SQLFunctionType.WINDOW),

  AVG_OVER("average over", SQLFunctionType.WINDOW),

  PARTITIONED_SUM_OVER("partitioned sum over", SQLFunctionType.WINDOW),

  SUM_OVER("sum over", SQLFunctionType.WINDOW),

  LAG_OVER("lag over", SQLFunctionType.WINDOW),

  SLIDING_AVG("sliding average", SQLFunctionType.WINDOW),

  PARTITIONED_SLIDING_AVG("partitioned sliding average", SQLFunctionType.WINDOW),

  // Spatial Functions
  ST_ASBINARY("st_asbinary", SQLFunctionType.SPATIAL),

  /**
   * Spatial labels keep mixed case, but fromString ignores case, so "ST_GEOMETRYFROMTEXT" also
   * resolves here. Spatial functions also report SQL_DIALECT_ERROR when unconfigured.
   */
  ST_GEOMETRY_FROM_TEXT("st_geometryFromText", SQLFunctionType.SPATIAL),

  ST_GEOGRAPHY_FROM_TEXT("st_geographyFromText", SQLFunctionType.SPATIAL),

  ST_INTERSECTS("st_intersects", SQLFunctionType.SPATIAL),

  ST_WITHIN("st_within", SQLFunctionType.SPATIAL),

  ST_CENTROID("st_centroid", SQLFunctionType.SPATIAL),

  ST_DISTANCE_SPHERE("st_distance_sphere", SQLFunctionType.SPATIAL),

  LINESTRING("linestring", SQLFunctionType.SPATIAL),

  MAKE_POINT("make_point", SQLFunctionType.SPATIAL),

  GEODESIC_LENGTH("geodesic length", SQLFunctionType.SPATIAL),

  GEODESIC_AREA("geodesic area", SQLFunctionType.SPATIAL),

  ST_BUFFER("st_buffer", SQLFunctionType.SPATIAL),

  ST_X("st_x", SQLFunctionType.SPATIAL),

  ST_Y("st_y", SQLFunctionType.SPATIAL),

  ST_TRANSFORM("st_transform", SQLFunctionType.SPATIAL);

  /**
   * Label used both for JSON output and for matching in fromString.
   */
  private final String text;

  private final SQLFunctionType type;

  SQLFunctionName(String text, SQLFunctionType type) {
    this.text = text;
    this.type = type;
  }

  /**
   * Jackson writes each constant as this label. Because labels are distinct, fromString maps every
   * label back to its own constant.
   */
  @JsonValue
  public String getText() {
    return this.text;
  }

  @JsonIgnore
  public SQLFunctionType getType() {
    return this.type;
  }

  /**
   * Chooses the error for a function missing from the dialect configuration, based on its
   * category; for example, SUM is AGGREGATE, which gives UNCONFIGURED_AGGREGATE_FUNCTION.
   */
  public Errors toInsightsError() {
    Errors error;
    switch (this.getType()) {
      case AGGREGATE:
        error = Errors.UNCONFIGURED_AGGREGATE_FUNCTION;
        break;
      case STRING_AND_BINARY:
        error = Errors.UNCONFIGURED_STRING_BINARY_FUNCTION;
        break;
      case DATETIME:
        error = Errors.UNCONFIGURED_DATE_TIME_FUNCTION;
        break;
      case CONDITIONAL:
        error = Errors.UNCONFIGURED_CONDITIONAL_FUNCTION;
        break;
      case LOGICAL:
        error = Errors.UNCONFIGURED_LOGICAL_OPERATOR;
        break;
      case NUMERIC:
        error = Errors.UNCONFIGURED_NUMERIC_FUNCTION;
        break;
      case CONVERSION:
        error = Errors.UNCONFIGURED_CONVERSION_FUNCTION;
        break;
      // WINDOW, SPATIAL and OTHER have no dedicated error and reach this default.
      default:
        error = Errors.SQL_DIALECT_ERROR;
    }
    return error;
  }

  /**
   * Scans the constants in declaration order and compares labels ignoring case, so "Left Trim"
   * yields TRIM_LEFT. A null or unknown label throws INVALID_CONFIG_FILE_SQL_FUNCTIONS.
   */
  @JsonCreator
  public static SQLFunctionName fromString(String text) {
    for (SQLFunctionName type : SQLFunctionName.values()) {
      if (type.text.equalsIgnoreCase(text)) {
        return type;
      }
    }
    // The message appends the rejected label as given, for example "invalid sql function:foo".
    throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "invalid sql function:" + text);
  }

  /**
   * Categories that toInsightsError switches on; as a nested enum with no modifier, it is visible
   * only within this package.
   */
  enum SQLFunctionType {
    AGGREGATE,
    STRING_AND_BINARY,
    DATETIME,
    CONDITIONAL,
    LOGICAL,
    NUMERIC,
    CONVERSION,
    WINDOW,
    SPATIAL,
    OTHER
  }
}
