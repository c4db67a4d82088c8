/*
 * Turns date and time expression nodes into dialect-specific SQL text, then fills that text's $n
 * placeholders by applying a Template to the node with the shared ExpressionVisitorJDBC. Each
 * visit method picks a dialect function by unit, operator or child count. For a DateValue there
 * are three routes: an explicit format string is used, a numeric term is read as milliseconds
 * since the epoch, and otherwise the format service guesses a format from the dataset. The field
 * type worked out for each DateValue is stored in a map that visit(DateValue) writes and
 * getFieldType reads, so a type lookup after a visit reuses that result.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.expressions.Date;
import com.esri.insights.api.expressions.DateAdd;
import com.esri.insights.api.expressions.DateDif;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Time;
import com.esri.insights.api.expressions.TimeAdd;
import com.esri.insights.api.expressions.TimeDif;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDateTimeToken;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.services.DateNumberFormatServiceJDBC;
import com.esri.insights.connectors.Template;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class generates SQL for date and time expressions.
 */
public class DateExpressionVisitorJDBC {

  private final ExpressionVisitorJDBC visitor;
  private final SQLDialect sqlDialect;
  private final DatasetJDBC dataset;
  private final DateNumberFormatServiceJDBC dateNumberFormatService;

  /**
   * Field type per DateValue node. visit(DateValue) overwrites the entry on every visit, and
   * getFieldType computes an entry only when none is present.
   */
  private final Map<DateValue, FieldType> dateValueFieldTypes = new HashMap<>();

  public DateExpressionVisitorJDBC(
    ExpressionVisitorJDBC visitor,
    SQLDialect sqlDialect,
    DatasetJDBC dataset,
    DateNumberFormatServiceJDBC dateNumberFormatService
  ) {
    this.visitor = visitor;
    this.sqlDialect = sqlDialect;
    this.dataset = dataset;
    this.dateNumberFormatService = dateNumberFormatService;
  }


  /**
   * The child count selects the SQL form: 3 children build a date, 6 build a timestamp, and any
   * other count is treated as 6 components plus an am/pm literal at index 6.
   */
  public void visit(Date date) {
    if (date.getChildren().size() == 3) {
      Template.newInstance(sqlDialect.getFunction(SQLFunctionName.DATE_FROM_COMPONENTS).getSql()).apply(date, visitor);
    } else if (date.getChildren().size() == 6) { //no am/pm argument
      Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_COMPONENTS).getSql()).apply(date, visitor);
    } else { //am/pm argument present
      // Any value other than 'am' or 'pm' leaves the hour as given.
      String hourSql = hour24(date.getChildren().get(6).asText(), "$3");
      if (hourSql != null) {
        // Only the hour argument ($3) is replaced, by the CASE expression from hour24. The other
        // five arguments keep their placeholders, so the template still binds them to children 0
        // to 5, and the am/pm child itself never appears in the SQL.
        String sql = sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_COMPONENTS).translate("$0", "$1", "$2", hourSql, "$4", "$5");
        Template.newInstance(sql).apply(date, visitor);
      } else {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_COMPONENTS).getSql()).apply(date, visitor);
      }
    }
  }

  /**
   * With three children the plain time function is used. The hour is placeholder $0, and a
   * recognised am/pm literal swaps only that argument.
   */
  public void visit(Time time) {
    String sql = sqlDialect.getFunction(SQLFunctionName.TIME_FROM_COMPONENTS).getSql();
    // A fourth child is the am/pm literal.
    if (time.getChildren().size() == 4) {
      String hourSql = hour24(time.getChildren().get(3).asText(), "$0");
      if (hourSql != null) {
        sql = sqlDialect.getFunction(SQLFunctionName.TIME_FROM_COMPONENTS).translate(hourSql, "$1", "$2");
      }
    }
    Template.newInstance(sql).apply(time, visitor);
  }

  /**
   * The hour placeholder in 24-hour time under an am/pm literal, compared with its quotes and
   * ignoring case: 'pm' adds 12, so 3 pm becomes 15, while 12 pm stays 12; 'am' turns 12 into 0.
   * Any other literal gives null.
   */
  private String hour24(String amPm, String hour) {
    if ("'pm'".equalsIgnoreCase(amPm)) {
      return "(" + sqlDialect.createSql(SQLFunctionName.CASE_WHEN_ELSE, hour + " = 12", hour, "(" + hour + " + 12)") + ")";
    } else if ("'am'".equalsIgnoreCase(amPm)) {
      return "(" + sqlDialect.createSql(SQLFunctionName.CASE_WHEN_ELSE, hour + " = 12", "0", hour) + ")";
    }
    return null;
  }


  /**
   * Units Y, M, H, MM and SS map to their DATEDIF function, and any other unit counts days. Each
   * placeholder is passed with the SQLParameterType of its operand's field type, so the dialect
   * receives both operand types.
   */
  public void visit(DateDif datedif) {
    SQLFunctionName operator;

    switch (datedif.getUnit()) {
      case Y:
        operator = SQLFunctionName.DATEDIF_YEAR;
        break;
      case M:
        operator = SQLFunctionName.DATEDIF_MONTH;
        break;
      case H:
        operator = SQLFunctionName.DATEDIF_HOUR;
        break;
      case MM:
        operator = SQLFunctionName.DATEDIF_MINUTE;
        break;
      case SS:
        operator = SQLFunctionName.DATEDIF_SECOND;
        break;
      default:
        operator = SQLFunctionName.DATEDIF_DAY;
    }
    String sql = sqlDialect.createSql(operator,
      "$0", SQLParameterType.fromEsriType(datedif.getStartExpression().getFieldType()),
      "$1", SQLParameterType.fromEsriType(datedif.getEndExpression().getFieldType())
    );
    Template.newInstance(sql).apply(datedif, visitor);
  }

  public void visit(TimeDif timeDif) {
    SQLFunctionName operator;

    // time-only functions are used only when both sides are times
    FieldType startType = timeDif.getStartExpression().getFieldType();
    FieldType endType = timeDif.getEndExpression().getFieldType();
    // For example, a TIME start and a TIMESTAMP end gives false, and that pair takes the DATEDIF
    // path with typed operands.
    boolean useTimeDif = startType == FieldType.TIME && endType == FieldType.TIME;

    // H and MM select hours and minutes. Every other unit counts seconds.
    switch (timeDif.getUnit()) {
      case H:
        operator = useTimeDif ? SQLFunctionName.TIMEDIF_HOUR : SQLFunctionName.DATEDIF_HOUR;
        break;
      case MM:
        operator = useTimeDif ? SQLFunctionName.TIMEDIF_MINUTE : SQLFunctionName.DATEDIF_MINUTE;
        break;
      default:
        operator = useTimeDif ? SQLFunctionName.TIMEDIF_SECOND : SQLFunctionName.DATEDIF_SECOND;
    }

    String sql;
    if (useTimeDif) {
      // The time-only functions get just the two placeholders with no type information.
      sql = sqlDialect.createSql(operator,
        "$0",
        "$1"
      );
    } else {
      sql = sqlDialect.createSql(operator,
        "$0", SQLParameterType.fromEsriType(timeDif.getStartExpression().getFieldType()),
        "$1", SQLParameterType.fromEsriType(timeDif.getEndExpression().getFieldType())
      );
    }
    Template.newInstance(sql).apply(timeDif, visitor);
  }

  public void visit(DateAdd dateAdd) {
    // A DateValue operand has its field type resolved through the visitor and recorded on the
    // DateAdd before the SQL is built.
    if (dateAdd.getDatetime() instanceof DateValue) {
      dateAdd.withDateTimeType(visitor.getExpressionFieldType(dateAdd.getDatetime()));
    }

    // The amount becomes TRUNCATE(COALESCE($1, 0), 0) in the dialect's syntax. A null amount
    // therefore adds nothing, and a fraction is cut to a whole unit, so 2.7 months adds 2.
    String intTerm = sqlDialect.getFunction(SQLFunctionName.COALESCE).translate("$1", 0);
    intTerm = sqlDialect.getFunction(SQLFunctionName.TRUNCATE).translate(intTerm, 0);

    SQLFunction operator;
    switch (dateAdd.getUnit()) {
      case Y:
        operator = sqlDialect.getFunction(SQLFunctionName.DATEADD_YEAR);
        break;
      case M:
        operator = sqlDialect.getFunction(SQLFunctionName.DATEADD_MONTH);
        break;
      case H:
        operator = sqlDialect.getFunction(SQLFunctionName.DATEADD_HOUR);
        break;
      case MM:
        operator = sqlDialect.getFunction(SQLFunctionName.DATEADD_MINUTE);
        break;
      case SS:
        operator = sqlDialect.getFunction(SQLFunctionName.DATEADD_SECOND);
        break;
      default:
        operator = sqlDialect.getFunction(SQLFunctionName.DATEADD_DAY);
    }

    String sql = operator.translate("$0", intTerm);
    Template.newInstance(sql).apply(dateAdd, visitor);
  }

  public void visit(TimeAdd timeAdd) {
    // Only an operand typed TIME uses the TIMEONLYADD functions. DATE, TIMESTAMP or any other type
    // uses DATEADD.
    FieldType type = timeAdd.getDatetime().getFieldType();

    String intTerm = sqlDialect.getFunction(SQLFunctionName.COALESCE).translate("$1", 0);
    intTerm = sqlDialect.getFunction(SQLFunctionName.TRUNCATE).translate(intTerm, 0);

    SQLFunction operator;
    // Units other than H and MM add seconds. The amount gets the same null and truncation
    // treatment as in visit(DateAdd).
    switch (timeAdd.getUnit()) {
      case H:
        operator = sqlDialect.getFunction(type == FieldType.TIME ? SQLFunctionName.TIMEONLYADD_HOUR : SQLFunctionName.DATEADD_HOUR);
        break;
      case MM:
        operator = sqlDialect.getFunction(type == FieldType.TIME ? SQLFunctionName.TIMEONLYADD_MINUTE : SQLFunctionName.DATEADD_MINUTE);
        break;
      default:
        operator = sqlDialect.getFunction(type == FieldType.TIME ? SQLFunctionName.TIMEONLYADD_SECOND : SQLFunctionName.DATEADD_SECOND);
    }

    String sql = operator.translate("$0", intTerm);
    Template.newInstance(sql).apply(timeAdd, visitor);
  }


  public void visit(Dates.Extract ctx) {
    Template template;
    // Each of the six operators has one dialect template. Any other operator throws
    // IllegalArgumentException, so no SQL is produced for it.
    switch (ctx.getOperator()) {
      case DAY:
        template = Template.newInstance(sqlDialect.getFunction(SQLFunctionName.EXTRACT_DOM).getSql());
        break;
      case MONTH:
        template = Template.newInstance(sqlDialect.getFunction(SQLFunctionName.EXTRACT_MONTH).getSql());
        break;
      case YEAR:
        template = Template.newInstance(sqlDialect.getFunction(SQLFunctionName.EXTRACT_YEAR).getSql());
        break;
      case HOUR:
        template = Template.newInstance(sqlDialect.getFunction(SQLFunctionName.EXTRACT_HOUR).getSql());
        break;
      case MINUTE:
        template = Template.newInstance(sqlDialect.getFunction(SQLFunctionName.EXTRACT_MINUTE).getSql());
        break;
      case SECOND:
        template = Template.newInstance(sqlDialect.getFunction(SQLFunctionName.EXTRACT_SECOND).getSql());
        break;
      default:
        throw new IllegalArgumentException("unknown extract operator: " + ctx.getOperator());
    }
    template.apply(ctx, visitor);
  }

  public void visit(DateValue dateValue) {

    if (dateValue.getFormat() instanceof StringLiteral) { // Format Defined
      String formatInput = ((StringLiteral) dateValue.getFormat()).getValue();
      // The user's format is first converted to the dialect's token syntax. Both the stored field
      // type and the parse use the converted string, because getFieldTypeFromDateFormat matches
      // dialect tokens.
      String formatDialect = sqlDialect.getDialectDateTimeFormat(formatInput);
      dateValueFieldTypes.put(dateValue, getFieldTypeFromDateFormat(formatDialect));

      String sql = sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_TEXT).translate("$0", formatDialect);
      // The parsed timestamp is cast down to DATE or TIME when the visitor reports that output
      // type.
      sql = applyCasting(sql, dateValue);
      Template.newInstance(sql).apply(dateValue, visitor);

    } else if (dateValue.getTerm().getFieldType().isNumeric()) { // Object is milliseconds since Epoch
      // A numeric term is always typed TIMESTAMP, whatever its values are.
      dateValueFieldTypes.put(dateValue, FieldType.TIMESTAMP);
      Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS).getSql()).apply(dateValue, visitor);
    } else {
      handleDateValueWithGuessingFormat(dateValue);
    }
  }

  /**
   * A guess of "DIGITS" is converted as milliseconds, like a numeric term, but using the term's
   * own parameter type. Any other guess is a dialect format used to parse the normalised text.
   */
  private void handleDateValueWithGuessingFormat(DateValue dateValue) {
    // Need to guess Date Format of S&T field
    String guessedFormat = dateNumberFormatService.guessDateFormat(dataset, dateValue);
    dateValueFieldTypes.put(dateValue, getFieldTypeFromDateFormat(guessedFormat));
    if ("DIGITS".equals(guessedFormat)) {
      String query = sqlDialect.createSql(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS, "$0", SQLParameterType.fromEsriType(dateValue.getTerm().getFieldType()));
      Template.newInstance(query).apply(dateValue, visitor);
    } else {
      // Text is trimmed of spaces, and each run of characters other than letters and digits
      // becomes one hyphen. For example, " 2021/03/04 " becomes "2021-03-04".
      String trimSql = sqlDialect.createSql(SQLFunctionName.TRIM, "' '", "$0");
      // replace runs of non-alphanumeric characters with a hyphen
      String regexSql = sqlDialect.createSql(SQLFunctionName.REGEX_REPLACE, trimSql, "'[^0-9a-zA-Z]+'", "'-'");
      String timestampSql = sqlDialect.createSql(SQLFunctionName.TIMESTAMP_FROM_TEXT, regexSql, guessedFormat);

      //Keep the period after the first colon so seconds and fractional seconds can be parsed with the ES token
      String fractionalSecond = sqlDialect.getDatetimeTokenMap().getOrDefault(SQLDateTimeToken.MS, "ms");
      boolean useES = dateNumberFormatService.getDatabaseDateFormat().useIntegratedSecondWithFractional();
      // The trimmed text is split at its first colon. For example, "2021/03/04 10:20:30.5" gives
      // the left part "2021/03/04 10:", normalised to "2021-03-04-10-". The right part is
      // "20:30.5", and its pattern keeps periods, giving "20-30.5". Joined, this is
      // "2021-03-04-10-20-30.5".
      if (useES && guessedFormat.contains(fractionalSecond)) {
        String strPos = sqlDialect.createSql(SQLFunctionName.STRING_POSITION, "':'", trimSql);
        String leftStr = sqlDialect.createSql(SQLFunctionName.LEFT, trimSql, strPos);
        leftStr = sqlDialect.createSql(SQLFunctionName.REGEX_REPLACE, leftStr, "'[^0-9a-zA-Z]+'", "'-'");
        String strLength = sqlDialect.createSql(SQLFunctionName.STRING_LENGTH, trimSql);
        String rightStr = sqlDialect.createSql(SQLFunctionName.RIGHT, trimSql, strLength + "-" + strPos);
        rightStr = sqlDialect.createSql(SQLFunctionName.REGEX_REPLACE, rightStr, "'[^0-9a-zA-Z.]+'", "'-'");
        //Concat both parts back together
        regexSql = sqlDialect.createSql(SQLFunctionName.STRING_CONCAT, leftStr, rightStr);
        //Replace seconds and fractional seconds tokens with the ES token
        String secondTemplate = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.SS);
        String esTemplate = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.ES);
        // The seconds token, a hyphen and the fractional token are merged into the single ES
        // token. This matches text like "30.5", where the period now survives, and the parse is
        // rebuilt with the rewritten format.
        guessedFormat = guessedFormat.replace(secondTemplate + "-" + fractionalSecond, esTemplate);
        timestampSql = sqlDialect.createSql(SQLFunctionName.TIMESTAMP_FROM_TEXT, regexSql, guessedFormat);
      }

      // The code below handles the situation of 2 vs 4 digit year
      String yearFormat = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.YY);
      // When the format holds the two-digit year token, a second parse using the four-digit token
      // is built. A CASE chooses that parse whenever the normalised text contains four digits in a
      // row anywhere, not only in the year position.
      if (guessedFormat.contains(yearFormat)) { // Check if guessedFormat YY contained in format
        // Convert YY to YYYY
        String yearFormat4Digit = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.YYYY);
        String guessedFormatAlt = guessedFormat.replace(yearFormat, yearFormat4Digit);
        String sqlFourDigitYear = sqlDialect.createSql(SQLFunctionName.TIMESTAMP_FROM_TEXT, regexSql, guessedFormatAlt);

        // Use the 4-digit year format when the text contains four consecutive digits
        String IsYearFourDigit = sqlDialect.createSql(SQLFunctionName.REGEX_LIKE, regexSql, "'.*([0-9]){4}.*'");
        timestampSql = sqlDialect.createSql(SQLFunctionName.CASE_WHEN_ELSE, IsYearFourDigit, sqlFourDigitYear, timestampSql);
      }
      //Return NULL for empty text instead of converting it to a timestamp
      timestampSql = validateDateTimeString(trimSql, timestampSql);

      // The guessed format, possibly rewritten with the ES token, becomes a StringLiteral format
      // on a new DateValue with the same term. The template is applied to this new node, not to
      // the original.
      DateValue withFormat = new DateValue(dateValue.getTerm(), new StringLiteral(guessedFormat)); // turn into regular DateValue with format
      Template.newInstance(timestampSql).apply(withFormat, visitor);
    }
  }

  /**
   * The output type comes from the visitor. DATE and TIME are cast to the dialect's column type
   * names, and any other type, such as TIMESTAMP, is returned unchanged.
   */
  private String applyCasting(String sql, DateValue dateValue) {
    FieldType outputType = visitor.getExpressionFieldType(dateValue);
    SQLFunction cast = sqlDialect.getFunction(SQLFunctionName.CAST);
    if (outputType == FieldType.DATE) {
      return cast.translate(sql, sqlDialect.getColumnTypes().get(SQLParameterType.DATE));
    } else if (outputType == FieldType.TIME) {
      return cast.translate(sql, sqlDialect.getColumnTypes().get(SQLParameterType.TIME));
    }
    return sql;
  }


  /**
   * Matching ignores case because both the format and the dialect tokens are uppercased in the
   * English locale, so "digits" also counts as DIGITS. A year token together with either hour
   * token gives TIMESTAMP, and a year token alone gives DATE. A format with no year token gives
   * TIME, whatever else it contains.
   */
  public FieldType getFieldTypeFromDateFormat(String dateFormat) {

    String year2Code = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.YY).toUpperCase(Locale.ENGLISH);
    String year4Code = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.YYYY).toUpperCase(Locale.ENGLISH);
    String hour12Code = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.HH).toUpperCase(Locale.ENGLISH); // 12-Hour format
    String hour24Code = sqlDialect.getDatetimeTokenMap().get(SQLDateTimeToken.HH24).toUpperCase(Locale.ENGLISH); // 24-Hour format
    dateFormat = dateFormat.toUpperCase(Locale.ENGLISH);
    FieldType insightsFormat;

    if ("DIGITS".equals(dateFormat)) {
      insightsFormat = FieldType.TIMESTAMP;
    } else if (dateFormat.contains(year2Code) || dateFormat.contains(year4Code)) {
      if (dateFormat.contains(hour12Code) || dateFormat.contains(hour24Code))
        insightsFormat = FieldType.TIMESTAMP;
      else
        insightsFormat = FieldType.DATE;
    } else {
      insightsFormat = FieldType.TIME;
    }
    return insightsFormat;
  }

  /**
   * Returns the stored type, or computes it on first request using the same three routes as
   * visit(DateValue) but without generating SQL. The guessing route calls the format service.
   */
  public FieldType getFieldType(DateValue dateValue) {
    return dateValueFieldTypes.computeIfAbsent(dateValue, this::computeFieldType);
  }

  private FieldType computeFieldType(DateValue dateValue) {
    FieldType datasetFieldType;
    if (dateValue.getFormat() instanceof StringLiteral) {
      Expression formatExpr = dateValue.getFormat();
      String formatString = sqlDialect.getDialectDateTimeFormat(((StringLiteral) formatExpr).getValue());
      datasetFieldType = getFieldTypeFromDateFormat(formatString);
    } else if (dateValue.getTerm().getFieldType().isNumeric()) {
      datasetFieldType = FieldType.TIMESTAMP;
    } else {
      // Need to guess Date Format of S&T field
      String guessDateFormat = dateNumberFormatService.guessDateFormat(dataset, dateValue);
      datasetFieldType = getFieldTypeFromDateFormat(guessDateFormat);
    }
    return datasetFieldType;
  }

  // Function will return inner SQL if input value is not an empty string; Otherwise return NULL
  private String validateDateTimeString(String trimmedText, String toTimestampText) {
    String emptyString = sqlDialect.createSql(SQLFunctionName.STRING_LENGTH, trimmedText);
    String condition = String.format("%s = 0", emptyString);
    // The zero-length test runs on the trimmed text, so a value made only of spaces also gives
    // NULL.
    return sqlDialect.createSql(SQLFunctionName.CASE_WHEN_ELSE, condition, "NULL", toTimestampText);
  }
}
