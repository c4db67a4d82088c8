package com.esri.insights.oracle;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.expressions.Date;
import com.esri.insights.api.expressions.DateAdd;
import com.esri.insights.api.expressions.DateDif;
import com.esri.insights.api.expressions.DateUnit;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.Numbers;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Time;
import com.esri.insights.api.expressions.TimeAdd;
import com.esri.insights.api.expressions.TimeDif;
import com.esri.insights.connectors.Template;
import com.esri.insights.oracle.dataset.OracleDataset;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

public class OracleDateVisitor {

  // Pattern to match digits, optionally followed by more '-'-separated digit groups and an
  // optional a.m./p.m. suffix (upper or lower case).
  private static final String DATE_PATTERN = "^[0-9]+((-[0-9]+)+)?(-?[aA][mM]$|-?[pP][mM]$)?$";

  // Pattern to match a date in the format "Mon dd, yyyy"
  public static final String DATE_PATTERN_MONTH_NAME_US = "^[a-zA-Z]+-[0-9]{1,2}-[0-9]{2,4}((-[0-9]+)+)?(-?[aA][mM]$|-?[pP][mM]$)?$";
  // Pattern to match a date in the format "dd Mon, yyyy"
  public static final String DATE_PATTERN_MONTH_NAME_I18N = "^[0-9]{1,4}-[a-zA-Z]+-[0-9]{2,4}((-[0-9]+)+)?(-?[aA][mM]$|-?[pP][mM]$)?$";

  // Oracle timestamp SQL; MSEC_TO_TIMESTAMP turns epoch milliseconds into a timestamp.
  private static final String TO_TIMESTAMP = "TO_TIMESTAMP";
  /**
   * $0 is read as epoch milliseconds and turned into a day interval added to midnight 1970-01-01,
   * e.g. 86400000 ms / 1000 / 60 / 60 / 24 = 1 day, which gives 1970-01-02 00:00.
   */
  private static final String MSEC_TO_TIMESTAMP =
      "to_timestamp('1970-01-01 00','yyyy-mm-dd hh24') + numtodsinterval((to_number($0))/1000/60/60/24, 'day') ";

  // The date/time components used when only a time value was provided.
  private static final int DEFAULT_YEAR = 1970;
  private static final int DEFAULT_MONTH = 1;
  private static final int DEFAULT_DAY = 1;

  /**
   * Filled by visit(DateValue) with the type that matches the SQL it built, and read by
   * getFieldType, so a value that has already been visited is not guessed again.
   */
  private final Map<DateValue, FieldType> fieldTypeCache = new HashMap<>();

  private final OracleDateNumberFormatService dateNumberFormatService;
  private final OracleDataset dataset;
  private final OracleVisitor visitor;

  public OracleDateVisitor(
      OracleDateNumberFormatService dateNumberFormatService,
      OracleDataset dataset,
      OracleVisitor visitor) {

    this.dateNumberFormatService = dateNumberFormatService;
    this.dataset = dataset;
    this.visitor = visitor;
  }

  /**
   * Builds a SQL expression that joins the date parts with '-' and parses them into an Oracle
   * timestamp.
   * <p>
   * Values that don't match {@link #DATE_PATTERN} give NULL. When hour, minute and second are
   * given, out-of-range values give NULL as well, and a PM hour is turned into 24-hour time
   * (10 PM becomes 22).
   *
   * @param date
   */
  void visit(Date date) {
    String dateParts = getDateParts(date);
    String template =
        "TO_TIMESTAMP(CASE WHEN %4$s REGEXP_LIKE(%1$s, '%2$s') THEN %1$s ELSE NULL END, %3$s)";
    // The range check is added only when hour, minute and second are all present. $3, $4 and $5
    // are those children, and the check ends in AND so it joins onto the REGEXP_LIKE test.
    if (date.getHour() != null && date.getMinute() != null && date.getSecond() != null) {
      String datetimeFormat = "'RRRR-MM-DD HH24:MI:SS'";
      Template datetimeTemplate = Template.newInstance(
          String.format(template, dateParts, DATE_PATTERN, datetimeFormat, "$3 < 24 AND $4 <= 59 AND $5 <= 59 AND"));
      datetimeTemplate.apply(date, visitor);
    } else {
      String dateFormat = "'RRRR-MM-DD'";
      Template dateTemplate = Template.newInstance(String.format(template, dateParts, DATE_PATTERN, dateFormat, ""));
      dateTemplate.apply(date, visitor);
    }
  }

  /**
   * Parses the string as a time by prepending a default date value (to satisfy Oracle).
   * <p>
   * See notes on
   * {@link OracleDateVisitor#visit(Date)}.
   *
   * @param time
   */
  void visit(Time time) {
    // Create a default date (Jan 1, 1970), then use the date visitor.
    Date dateFromTime = new Date(
        new Numbers.IntegerLiteral(DEFAULT_YEAR),
        new Numbers.IntegerLiteral(DEFAULT_MONTH),
        new Numbers.IntegerLiteral(DEFAULT_DAY),
        time.getHour(),
        time.getMinute(),
        time.getSecond(),
        time.getAmpm()
    );
    visit(dateFromTime);
  }

  /**
   * Seconds, minutes and hours are summed from the parts of the interval between the two
   * timestamps. Days subtract the values cast to DATE, months use MONTHS_BETWEEN, and years round
   * the day difference divided by 365.
   *
   * @param dateDif
   */
  void visit(DateDif dateDif) {
    // Each unit subtracts $0 from $1, so the result is positive when the second operand is later.
    // For example, an interval of 1 day and 2 hours gives 86400 + 7200 = 93600 seconds.
    if (dateDif.getUnit() == DateUnit.SS) {
      String template =
          // @formatter:off
          "EXTRACT ( DAY FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) * 86400.0 " +
          "+ EXTRACT ( HOUR FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) * 3600.0 " +
          "+ EXTRACT ( MINUTE FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) * 60.0 " +
          "+ EXTRACT ( SECOND FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) )";
      // @formatter:on
      Template.newInstance(template).apply(dateDif, visitor);
    } else if (dateDif.getUnit() == DateUnit.MM) {
      String template =
          // @formatter:off
          "EXTRACT ( DAY FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) * 1440.0 " +
          "+ EXTRACT ( HOUR FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) * 60.0 " +
          "+ EXTRACT ( MINUTE FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) " +
          "+ EXTRACT ( SECOND FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) / 60.0";
      // @formatter:on
      Template.newInstance(template).apply(dateDif, visitor);
    } else if (dateDif.getUnit() == DateUnit.H) {
      // Seconds are left out here. For example, 1 day, 2 hours and 30 minutes gives 24 + 2 + 0.5 =
      // 26.5 hours.
      String template =
          // @formatter:off
          "EXTRACT ( DAY FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) * 24.0 " +
          "+ EXTRACT ( HOUR FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) " +
          "+ EXTRACT ( MINUTE FROM ( TO_TIMESTAMP( $1 ) - TO_TIMESTAMP( $0 ) ) ) / 60.0";
      // @formatter:on
      Template.newInstance(template).apply(dateDif, visitor);
    } else if (dateDif.getUnit() == DateUnit.D) {
      // Subtracting two DATE values gives fractional days, so a 12-hour gap gives 0.5.
      String template =
          // @formatter:off
          "( CAST($1 AS DATE) - CAST($0 AS DATE) )";
      // @formatter:on
      Template.newInstance(template).apply(dateDif, visitor);
    } else if (dateDif.getUnit() == DateUnit.M) {
      String template =
          // @formatter:off
          "MONTHS_BETWEEN ( $1, $0 )";
      // @formatter:on
      Template.newInstance(template).apply(dateDif, visitor);
    } else if (dateDif.getUnit() == DateUnit.Y) {
      // trunc drops the time of day and the fixed 365-day year ignores leap days. For example, 400
      // days / 365 = 1.096 rounds to 1.
      String template =
          // @formatter:off
          "ROUND((trunc(TO_TIMESTAMP( $1 )) - trunc(TO_TIMESTAMP( $0 ))) / 365.0,0)";
      // @formatter:on
      Template.newInstance(template).apply(dateDif, visitor);
    } else {
      // Any other unit fails here, before any SQL is emitted.
      throw new UnsupportedOperationException("DateDif not implemented");
    }
  }

  /**
   * Handled as a {@link DateDif} with the same operands and unit.
   *
   * @param timeDif
   */
  void visit(TimeDif timeDif) {
    DateDif dateDif = new DateDif(timeDif.getStartExpression(), timeDif.getEndExpression(),
        timeDif.getUnit());
    visit(dateDif);
  }

  /**
   * Add seconds, minutes, hours, days, months or years.
   * @param dateAdd
   */
  void visit(DateAdd dateAdd) {
    // Get the datetime type, but only with DateValue as the DateAdd first argument; if the datetime is already a Date/Time/Datetime
    // than the pattern will be set in the respective visitor.
    if (dateAdd.getDatetime() instanceof DateValue) {
      // Only a DateValue operand needs its field type looked up and attached. Other date and time
      // operands set theirs in their own visitors.
      FieldType dateTimeFieldType = visitor.getExpressionFieldType(dateAdd.getDatetime());
      dateAdd.withDateTimeType(dateTimeFieldType);
    }
    String template;
    switch (dateAdd.getUnit()) {
      case M:
        // TRUNC drops fractional amounts and COALESCE turns a NULL amount into adding nothing. For
        // example, 2.7 months adds 2.
        template = "ADD_MONTHS($0, TRUNC(COALESCE($1, 0)))";
        break;
      case Y:
        template = "ADD_MONTHS($0, TRUNC(COALESCE($1, 0)) * 12)";
        break;
      case H:
        // Oracle date arithmetic counts in days, so hours become day fractions: 3 hours is 3 *
        // 1/24 = 0.125 day.
        template = "$0 + TRUNC(COALESCE($1, 0)) * 1/24";
        break;
      case MM:
        template = "$0 + TRUNC(COALESCE($1, 0)) * 1/24/60";
        break;
      case SS:
        template = "$0 + TRUNC(COALESCE($1, 0)) * 1/24/60/60";
        break;
      default:
        // Any other unit adds whole days.
        template = "$0 + TRUNC(COALESCE($1, 0)) ";
    }
    Template.newInstance(template).apply(dateAdd, visitor);
  }

  void visit(TimeAdd timeAdd) {
    String template;
    switch (timeAdd.getUnit()) {
      case H:
        template = "$0 + TRUNC(COALESCE($1, 0)) * 1/24";
        break;
      case MM:
        template = "$0 + TRUNC(COALESCE($1, 0)) * 1/24/60";
        break;
      default:
        // Any unit other than hours or minutes is treated as seconds.
        template = "$0 + TRUNC(COALESCE($1, 0)) * 1/24/60/60";
    }
    Template.newInstance(template).apply(timeAdd, visitor);
  }

  void visit(Dates.Extract extract) {
    Template template;
    switch (extract.getOperator()) {
      case YEAR:
        template = Template.newInstance("EXTRACT (YEAR FROM TO_TIMESTAMP( $0 ))");
        break;
      case MONTH:
        template = Template.newInstance("EXTRACT (MONTH FROM TO_TIMESTAMP( $0 ))");
        break;
      case DAY:
        template = Template.newInstance("EXTRACT (DAY FROM TO_TIMESTAMP( $0 ))");
        break;
      case HOUR:
        template = Template.newInstance("EXTRACT (HOUR FROM TO_TIMESTAMP( $0 ))");
        break;
      case MINUTE:
        template = Template.newInstance("EXTRACT (MINUTE FROM TO_TIMESTAMP( $0 ))");
        break;
      case SECOND:
        template = Template.newInstance("EXTRACT (SECOND FROM TO_TIMESTAMP( $0 ))");
        break;
      default:
        throw new IllegalArgumentException();
    }
    template.apply(extract, visitor);
  }

  /**
   * Converts a date value into an Oracle timestamp. The format comes from the given pattern
   * string, numeric terms are read as epoch milliseconds, and otherwise the format is guessed.
   */
  void visit(DateValue dateValue) {

    // The branches run in this order: an explicit pattern wins, then a numeric term is read as
    // epoch milliseconds, and only then is the format guessed. computeFieldType follows the same
    // order, so the two must change together.
    if (dateValue.getFormat() instanceof StringLiteral) {
      String dateFormat = getDateFormatFromString(dateValue);
      fieldTypeCache.put(dateValue, getInsightsFormat(dateFormat));
      buildDateFromDateValueExpression(dateValue, dateFormat);
    } else if (dateValue.getTerm().getFieldType().isNumeric()) {
      Template.newInstance(MSEC_TO_TIMESTAMP).apply(dateValue, visitor);
      fieldTypeCache.put(dateValue, FieldType.TIMESTAMP);
    } else {
      String dateFormat = dateNumberFormatService.guessDateFormat(dataset, dateValue);
      fieldTypeCache.put(dateValue, getInsightsFormat(dateFormat));
      // The "DIGITS" format marks text holding epoch milliseconds, which is converted the same way
      // as a numeric term.
      if ("DIGITS".equals(dateFormat)) {
        Template.newInstance(MSEC_TO_TIMESTAMP).apply(dateValue, visitor);
      } else {
        buildDateFromDateValueExpression(dateValue, dateFormat);
      }
    }
  }

  private static String getDateParts(Date date) {
    // Permits nulls.
    StringJoiner dateParts = new StringJoiner("|| '-' ||");
    List<Expression> datePartsList = date.getChildren();
    // When am/pm is present it is the last child. It is left out of the joined string and read
    // only through $6 inside the hour part.
    for (int index = 0; index < (date.getAmpm() != null ? datePartsList.size() - 1
        : datePartsList.size()); index++) {
      String datePartTemplate;
      if (index == 0) {
        // A blank year becomes NULL. The joined string then starts with '-', fails DATE_PATTERN,
        // and the whole value becomes NULL.
        datePartTemplate = "(CASE WHEN length(trim($0))=0 THEN NULL ELSE trim($0) END)";
      } else if (index >= 3 && (date.getAmpm() == null || index >= 4)) {
        datePartTemplate = "TRIM($" + index + ")";
      } else {
        // A PM hour up to 12 is turned into 24-hour time, so 10 PM becomes 22 and 12 PM stays 12.
        // 12 AM becomes 0, any other AM hour is kept, and a missing or unknown marker gives NULL.
        datePartTemplate = index == 3
            ?
            "(CASE WHEN REGEXP_LIKE(TRIM($6) , '^[pP][mM]$') AND TRIM($" + index + ") + 12 <= 24" +
            "THEN TRIM(CASE WHEN TRIM($" + index + ") > '0' THEN MOD(TRIM($" + index + "), 12) + 12  ELSE NULL END) " +
            "WHEN REGEXP_LIKE(TRIM($6) , '^[aA][mM]$')  " +
            "THEN TRIM(CASE WHEN TRIM($" + index + ") = '12' THEN '0' WHEN TRIM($" + index + ") > '0' THEN TRIM($" + index + ") ELSE NULL END) " +
            "ELSE NULL END)"
            :
            "TRIM((CASE WHEN TRIM($" + index + ") > '0' THEN TRIM($" + index + ") ELSE NULL END))";
      }
      dateParts.add(datePartTemplate);
    }
    return dateParts.toString();
  }

  /**
   * Compute an appropriate date format from the pattern string. Visit
   * {@link #visit(DateValue)} for the use case.
   *
   * @return transformed pattern
   */
  static String getDateFormatFromString(DateValue dateValue) {
    Expression formatExpr = dateValue.getFormat();
    String pattern = ((StringLiteral) Objects.requireNonNull(formatExpr)).getValue();

    // Order matters: yyyy is replaced before yy, and hh-mm and HH-mm before mm. For example,
    // "MM/dd/yyyy HH:mm" becomes "MM-dd-yyyy-HH-mm" and then "MM-dd-RRRR-hh24-mi". Runs of
    // non-word characters become '-' to match the REGEXP_REPLACE applied to the data.
    String format = pattern
        .replaceAll("'", "")
        .replaceAll("\\W+", "-")
        .replace("yyyy", "RRRR")
        .replace("YYYY", "RRRR")
        .replace("yy", "RR")
        .replace("YY", "RR")
        .replace("hh-mm", "hh-mi")
        .replace("HH-mm", "hh24-mi")
        .replace("HH", "hh24")
        .replace("mm", "mi")
        .replace("MMM", "Mon");

    return format;
  }

  private void buildDateFromDateValueExpression(DateValue dateValue, String dateFormat) {
    // A format with no year token is time only, so a fixed date is put in front of both the value
    // and the format.
    boolean timeOnly = !dateFormat.contains("RR") && !dateFormat.contains("YY");
    String prependDateStringToAllowHHMM = "''";
    if (timeOnly) {
      // Time only, we just need to prepend some date.
      dateFormat = "RRRR-MM-DD " + dateFormat;
      prependDateStringToAllowHHMM = "'1970-01-01'";
    }
    String template =
        // @formatter:off
        "TO_TIMESTAMP(CASE " +
            "WHEN REGEXP_LIKE(REGEXP_REPLACE(TRIM($0),'\\W+','-'), '%1$s') " +
            "OR REGEXP_LIKE(REGEXP_REPLACE(TRIM($0),'\\W+','-'), '%2$s') " +
            "OR REGEXP_LIKE(REGEXP_REPLACE(TRIM($0),'\\W+','-'), '%3$s')" +
            "THEN  TRIM(%4$s || $0) " +
            "ELSE NULL END," +
            "'%5$s')";
        // @formatter:on
    Template t = Template
        .newInstance(
            String.format(template,
                DATE_PATTERN,
                DATE_PATTERN_MONTH_NAME_US,
                DATE_PATTERN_MONTH_NAME_I18N,
                prependDateStringToAllowHHMM, dateFormat));
    t.apply(dateValue, visitor);
  }

  static FieldType getInsightsFormat(String sqlFormat) {
    FieldType insightsFormat;
    if ("DIGITS".equals(sqlFormat)) {
      // Epoch milliseconds.
      insightsFormat = FieldType.TIMESTAMP;
    } else if (!sqlFormat.toUpperCase(Locale.ENGLISH).contains("RR")) {
      // No year
      insightsFormat = FieldType.TIME;
    } else if (!sqlFormat.toUpperCase(Locale.ENGLISH).contains("HH")) {
      // have year but no hours
      insightsFormat = FieldType.DATE;
    } else {
      insightsFormat = FieldType.TIMESTAMP;
    }
    return insightsFormat;
  }

  public FieldType getFieldType(DateValue dateValue) {
    // The first lookup for a value that has not been visited may call guessDateFormat against the
    // dataset. The result is kept, so the guess runs only once per value.
    return fieldTypeCache.computeIfAbsent(dateValue, this::computeFieldType);
  }

  private FieldType computeFieldType(DateValue dateValue) {
    FieldType outType;
    if (dateValue.getFormat() instanceof StringLiteral) {
      String dateFormatFromString = getDateFormatFromString(dateValue);
      outType = getInsightsFormat(dateFormatFromString);
    } else if (dateValue.getTerm().getFieldType().isNumeric()) {
      outType = FieldType.TIMESTAMP;
    } else {
      String guessDateFormat = dateNumberFormatService.guessDateFormat(dataset, dateValue);
      outType = getInsightsFormat(guessDateFormat);
    }
    return outType;
  }
}
