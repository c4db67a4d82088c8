/*
 * Builds SQL Server SQL text for date and time expressions. Each visit method picks a template
 * with $n operand slots and ${name} slots, fills the named slots through StringTemplate, and
 * passes the result to Template.apply along with the shared SqlServerExpressionVisitor. A
 * DateValue is converted by its explicit format mask when that mask maps to a SQL Server CONVERT
 * style in the lookup table. Otherwise a numeric term is read as epoch milliseconds, and any other
 * term gets a format guessed by DateNumberFormatService. The DATE, TIME or TIMESTAMP type chosen
 * for each DateValue is kept in a per-instance cache, which getFieldType fills lazily when no
 * visit has stored it; DateAdd and TimeAdd read that type to decide whether a date must be widened
 * to datetime2.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.expressions.Date;
import com.esri.insights.api.expressions.DateAdd;
import com.esri.insights.api.expressions.DateDif;
import com.esri.insights.api.expressions.DateUnit;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Time;
import com.esri.insights.api.expressions.TimeAdd;
import com.esri.insights.api.expressions.TimeDif;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.Template;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.utils.DateFormatInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.util.Map.entry;

/**
 * Date expression handling for SqlServer.
 *
 * Two main use cases for DateValue expression are
 *
 * Input format defined. If this is defined that format is used.
 *
 * Input format not defined and need to perform heuristic. The date format is then guessed through the DateNumberFormatService.
 */
public class SqlServerDateVisitor {
    /**
     * Converts an operand to datetime and then to a decimal day count whose fraction is the time
     * of day. The Dif templates subtract the two counts and scale the result: a gap of six hours
     * gives 0.25, and times 24 gives 6.
     */
    private static final String DIF_COMMON_FIRST = "CONVERT(DECIMAL(38, 8), CONVERT(DATETIME, $0))";
    private static final String DIF_COMMON_SECOND = "CONVERT(DECIMAL(38, 8), CONVERT(DATETIME, $1))";
    /**
     * Reads the operand as epoch milliseconds. Integer division by 1000 gives the seconds added to
     * 1970-01-01, and the remainder is added as milliseconds; 1700000000123 gives 1700000000
     * seconds plus 123 ms. TRY_CAST turns non-integer input into NULL.
     */
    private static final String FROM_EPOCH_TEMPLATE = "DATEADD(ms, TRY_CAST( $0 AS BIGINT) % 1000, DATEADD(ss, TRY_CAST( $0 AS BIGINT) / 1000, '19700101'))";

    /**
     * CASE fragments used to splice SQL together; each carries its own surrounding spaces so that
     * concatenated tokens never run into each other.
     */
    private static final String CASE_WHEN = " CASE WHEN ";
    private static final String CASE_THEN = " THEN ";
    private static final String CASE_ELSE = " ELSE ";
    private static final String CASE_END = " END ";
    private static final String PLACE_HOLDER = "convertsql";
    /**
     * Outer wrapper for DateValue conversions. The ${convertsql} slot (PLACE_HOLDER) receives the
     * conversion, and a value that is empty or all spaces becomes NULL before any conversion is
     * tried.
     */
    private static final String MAIN_SQL_TEMPLATE = "CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${" + PLACE_HOLDER + "} END ";
    /**
     * True when the trimmed value begins with four digits, meaning it already leads with a
     * four-digit year.
     */
    private static final String CASE_WHEN_STARTWITH_YYYY = " PATINDEX('%[0-9][0-9][0-9][0-9]%', ltrim($0)) = 1 ";
    /**
     * Century prefix for values led by a two-digit year: '20' below 50 and '19' otherwise. So
     * '24/15/03' becomes '2024/15/03' and '87/15/03' becomes '1987/15/03'.
     */
    private static final String TWODIGITYEARCUTOFF = "case when left(ltrim($0), 2) < 50 then '20' else '19' end";
    /**
     * True when four consecutive digits occur anywhere in the value. It is evaluated per row to
     * choose between the four-digit-year and two-digit-year style codes.
     */
    private static final String CASE_WHEN_IS_YYYY_DATE = " PATINDEX('%[0-9][0-9][0-9][0-9]%', ltrim($0)) > 0 ";
    /**
     * Also requires that any dot followed by four digits comes after the first four-digit run, so
     * a long fraction is not taken for a year. In '03/15/24 10:11:12.1234' the first four-digit
     * run is at 19 and the dot at 18, giving 0 and the two-digit code. '03/15/2024 10:11:12.1234'
     * gives 1.
     */
    private static final String CASE_WHEN_IS_YYYY_DATETIME = " PATINDEX('%[0-9][0-9][0-9][0-9]%', ltrim($0)) > 0 " +
            "AND 1 = (CASE WHEN PATINDEX('%[.][0-9][0-9][0-9][0-9]%', ltrim($0)) = 0 " +
            " THEN 1 ELSE " +
            " IIF(PATINDEX('%[.][0-9][0-9][0-9][0-9]%', ltrim($0)) > PATINDEX('%[0-9][0-9][0-9][0-9]%', ltrim($0)), 1, 0) END ) ";
    /**
     * Holds the DATE, TIME or TIMESTAMP type decided for each DateValue. It is written by
     * visit(DateValue) and filled on demand by getFieldType, so DateAdd and TimeAdd see the same
     * type the conversion used.
     */
    private final Map<DateValue, FieldType> fieldTypesCache = new HashMap<>();
    private final SqlServerDataset dataset;
    private final DateNumberFormatService dateNumberFormatService;
    private final SqlServerExpressionVisitor visitor;
    /**
     * Maps a normalised mask (see getValidInputFormat) to a CONVERT style; lookupFormat matches a
     * mask with a time part after a space by its date prefix. The AM/PM masks map to 0, but
     * getInsightsFormat classes them as TIME, so applyFormatCode never passes that 0 to CONVERT.
     */
    private static final Map<String, Integer> formatLookup = Map.ofEntries(entry("MM/DD/YY", 1), entry("MM-DD-YY", 10), entry("MM/DD/YYYY", 101),
            entry("MM-DD-YYYY", 110), entry("YY.MM.DD", 2), entry("YY-MM-DD", 2), entry("YY/MM/DD", 11), entry("YYYY.MM.DD", 102),
            entry("YYYY/MM/DD", 111), entry("YYYY-MM-DD", 120), entry("DD/MM/YY", 3), entry("DD.MM.YY", 4), entry("DD-MM-YY", 5), entry("DD/MM/YYYY", 103),
            entry("DD.MM.YYYY", 104), entry("DD-MM-YYYY", 105), entry("YYMMDD", 12), entry("YYYYMMDD", 112), entry("HH:mm:ss", 108),
            entry("hh:mm:ss AM", 0), entry("hh:mm:ss PM", 0), entry("YY/DD/MM", -1), entry("YY.DD.MM", -1), entry("YY-DD-MM", -1), entry("YYYY/DD/MM", -1),
            entry("YYYY.DD.MM", -1), entry("YYYY-DD-MM", -1), entry("YY.MMM.DD", -2), entry("YY-MMM-DD", -2), entry("YY/MMM/DD", -2),
            entry("YYYY.MMM.DD", -2), entry("YYYY/MMM/DD", -2), entry("YYYY-MMM-DD", -2));

    /**
     * The visitor given here is the one every template is applied with, so it renders the operands
     * inside the generated SQL.
     */
    public SqlServerDateVisitor(SqlServerDataset dataset, DateNumberFormatService dateNumberFormatService, SqlServerExpressionVisitor visitor) {
        this.dataset = dataset;
        this.dateNumberFormatService = dateNumberFormatService;
        this.visitor = visitor;
    }


    /**
     * Order matters: an explicit mask is tried first. Only when lookupFormat declines, because the
     * mask is not a literal or matches no table key, does the term's type choose between epoch
     * conversion and guessing.
     */
    public void visit(DateValue dateValue) {
        // if the date has been created with a specific Date format AND
        // the match below returns true, the appropriate 'convert' function has been
        // set in the template and we can return
        if (dateValue.getFormat() != null && lookupFormat(dateValue)) {
            // lookupFormat has already applied the template and cached the field type.
            return;
        }

        // if the field is numeric and not a date format defined, assume the numbers are epoch times and convert.
        if (dateValue.getTerm().getFieldType().isNumeric()) {
            // Overwrites any type that lookupFormat cached for a mask it could not match.
            fieldTypesCache.put(dateValue, FieldType.TIMESTAMP);
            convertNumericDateValue(dateValue);
        } else {
            // guess the format.
            guessDateValueFormat(dateValue);
        }
    }

    /**
     * Builds a value from numeric parts. Three children (year, month, day) become a yyyymmdd
     * string for style 112. Six children add hour, minute and second for style 126, and seven add
     * an AM/PM marker as the last child. castField and castYear reduce and zero-pad each part, and
     * TRY_CONVERT yields NULL for impossible values such as month 13.
     */
    public void visit(Date date) {
        List<Expression> children = date.getChildren();

        // String.format fills the %s slots with year, month, day, hour, minute and second before
        // Template binds the $n operands.
        String datetimeTemplate = "TRY_CONVERT(datetime2, %s+%s+%s+' '+ %s+':'+%s+':'+%s, 126)";
        if (children.size() == 7) {
            // Only a child whose text is 'pm' (quotes included, any case) selects the afternoon;
            // any other text takes the AM arithmetic.
            String amOrPm = children.get(6).asText();
            // 12-hour clock: 12 AM is hour 0, 12 PM is hour 12
            String hour = castField("($3) % 12");
            if ("'pm'".equalsIgnoreCase(amOrPm)) {
                // Hour 3 with 'pm' gives 3 % 12 + 12 = 15; with 'am' it stays 3.
                hour = castField("($3) % 12 + 12");
            }

            // Hours outside 1 to 12 make the whole value NULL. Without this check the modulo would
            // silently fold 13 into 1.
            String validateHourSql = "CASE WHEN $3 not between 1 and 12 then null else ";
            String finalSql = validateHourSql + datetimeTemplate + "end";

            String template = String.format(finalSql, castYear("$0"), castField("$1"), castField("$2"), hour, castField("$4") , castField("$5"));
            Template.newInstance(template).apply(date, visitor);
        } else if (children.size() == 6) {
            String template = String.format(datetimeTemplate, castYear("$0"), castField("$1"), castField("$2"),
                    castField("$3"), castField("$4"), castField("$5"));
            Template.newInstance(template).apply(date, visitor);
        } else if (children.size() == 3) {
            String template = String.format("TRY_CONVERT(date, %s+%s+%s, 112)", castYear("$0"), castField("$1"), castField("$2"));
            Template.newInstance(template).apply(date, visitor);
        } else {
            // Any other child count is rejected while the SQL is being generated, not when the
            // query runs.
            throw new IllegalArgumentException("Invalid Date");
        }
    }

    /**
     * Units up to days subtract the two decimal day counts ($1 minus $0, so a later $1 gives a
     * positive result) and then scale. Months and years use DATEDIFF instead.
     */
    public void visit(DateDif dateDif) {
        String template;
        // difference in fractions of day
        if (dateDif.getUnit() == DateUnit.SS) {
            // Seconds are rounded to the nearest value. MM, H and D pass 1 as ROUND's third
            // argument, which truncates, so 1.9 hours reports 1.
            template = " (ROUND((${DIF_1} - ${DIF_0})*24*60*60, 0))";
        } else if (dateDif.getUnit() == DateUnit.MM) {
            template = " (ROUND((${DIF_1} - ${DIF_0})*24*60, 0, 1))";
        } else if (dateDif.getUnit() == DateUnit.H) {
            template = " (ROUND((${DIF_1} - ${DIF_0})*24, 0, 1))";
        } else if (dateDif.getUnit() == DateUnit.D) {
           template = " (ROUND(${DIF_1} - ${DIF_0}, 0, 1))";
        } else if (dateDif.getUnit() == DateUnit.M) {
            // Whole months plus the day offset as a fraction of $0's month length, then truncated.
            // From 2024-01-15 to 2024-03-10: 2 + (10 - 15) / 31 = 1.84, which reports 1.
            template = "ROUND(DATEDIFF( MONTH, $0, $1 ) + (DAY($1) - DAY($0)) * 1.0 / DAY(EOMONTH($0)), 0, 1)";
        } else if (dateDif.getUnit() == DateUnit.Y) {
            // Days divided by 365.0 and rounded: 547 days gives 1.499, which reports 1.
            template = "ROUND( (DATEDIFF( DAY, $0, $1 )) / 365.0, 0)";
        } else //default to days
        {
            template = "(ROUND(${DIF_1} - ${DIF_0}, 0, 1))";
        }

        // Fills the ${DIF_n} slots with the decimal conversions; the M and Y templates contain no
        // such slots.
        template = StringTemplate
                .format(template)
                .put("DIF_1", DIF_COMMON_SECOND)
                .put("DIF_0", DIF_COMMON_FIRST)
                .build();

        // Wraps the result so that a NULL operand yields NULL straight away.
        template = createDateDifExpression(template);
        Template.newInstance(template).apply(dateDif, visitor);

    }

    /**
     * Same scheme as visit(Date) for a time of day: three children (hour, minute, second), or four
     * with an AM/PM marker last. The hour check applies to $0 here.
     */
    public void visit(Time time) {
        List<Expression> children = time.getChildren();

        String datetimeTemplate = "TRY_CONVERT(time, %s+':'+%s+':'+%s)";
        if (children.size() == 4) {
            String amOrPm = children.get(3).asText();
            // 12-hour clock: 12 AM is hour 0, 12 PM is hour 12
            String hour = castField("($0) % 12");
            if ("'pm'".equalsIgnoreCase(amOrPm)) {
                hour = castField("($0) % 12 + 12");
            }

            String validateHourSql = "CASE WHEN $0 not between 1 and 12 then null else ";
            String finalSql = validateHourSql + datetimeTemplate + "end";

            String template = String.format(finalSql, hour, castField("$1"), castField("$2"));
            Template.newInstance(template).apply(time, visitor);
        } else if (children.size() == 3) {
            String template = String.format(datetimeTemplate, castField("$0"), castField("$1"), castField("$2"));
            Template.newInstance(template).apply(time, visitor);
        } else {
            // Any other child count fails while the SQL is being generated.
            throw new IllegalArgumentException("Invalid Time");
        }
    }

    /**
     * Only MM and H truncate. SS and every other unit give seconds rounded to the nearest value.
     */
    public void visit(TimeDif timeDif) {
        String template;
        // difference in fractions of day
        if (timeDif.getUnit() == DateUnit.SS) {
            template = "(ROUND((${DIF_1} - ${DIF_0})*24*60*60, 0))";
        } else if (timeDif.getUnit() == DateUnit.MM) {
            template = "(ROUND((${DIF_1} - ${DIF_0})*24*60, 0, 1))";
        } else if (timeDif.getUnit() == DateUnit.H) {
            template = "(ROUND((${DIF_1} - ${DIF_0})*24, 0, 1))";
        } else //default to seconds
        {
            template = "(ROUND((${DIF_1} - ${DIF_0})*24*60*60, 0))";
        }

        template = StringTemplate
                .format(template)
                .put("DIF_1", DIF_COMMON_SECOND)
                .put("DIF_0", DIF_COMMON_FIRST)
                .build();

        template = createTimeDifExpression(template);
        Template.newInstance(template).apply(timeDif, visitor);
    }

    /**
     * Maps the unit to a DATEADD datepart. D and any unlisted unit give day, and the break keeps
     * that group from running into the H case.
     */
    public void visit(DateAdd dateAdd) {
        String datepart = "day";
        switch (dateAdd.getUnit()) {
            case M:
                datepart = "month";
                break;
            case Y:
                datepart = "year";
                break;
            case D:
            default:
                datepart = "day";
                break;
            case H:
                datepart = "hour";
                break;
            case MM:
                datepart = "minute";
                break;
            case SS:
                datepart = "second";
                break;
        }

        String origdate = "$0";
        // For a DateValue this reads the cached or computed type, which withDateTimeType then
        // passes back to the DateAdd.
        FieldType dateTimeType = getFormatForExpression(dateAdd.getDatetime());
        if (dateAdd.getDatetime() instanceof DateValue) {
            dateAdd.withDateTimeType(dateTimeType);
        }
        // A DATE operand in a TIMESTAMP-typed result is widened to datetime2 first. SQL Server's
        // DATEADD rejects hour, minute and second on the date type and would otherwise return a
        // date.
        if (dateTimeType == FieldType.DATE && dateAdd.getFieldType() == FieldType.TIMESTAMP) {
            origdate = "convert(datetime2, $0)";
        }

        // A NULL amount becomes 0, so the date is returned unchanged rather than NULL. Unit M
        // gives DATEADD(month, COALESCE($1, 0), $0).
        String temp = StringTemplate
                .format("DATEADD(${datepart}, COALESCE($1, 0), ${origdate})")
                .put("datepart", datepart)
                .put("origdate", origdate)
                .build();

        Template.newInstance(temp).apply(dateAdd, visitor);
    }

    public void visit(TimeAdd timeAdd) {
        String datepart;
        // The default label shares the SS body, so every unit except H and MM adds seconds.
        switch (timeAdd.getUnit()) {

            default:
            case SS:
                datepart = "second";
                break;
            case H:
                datepart = "hour";
                break;
            case MM:
                datepart = "minute";
                break;
        }

        String origdate = "$0";
        FieldType dateTimeType = getFormatForExpression(timeAdd.getDatetime());
        // TimeAdd always adds a time part, so a DATE operand is widened whatever the result type.
        if (dateTimeType == FieldType.DATE) {
            origdate = "convert(datetime2, $0)";
        }

        String temp = StringTemplate
                .format("DATEADD(${datepart}, COALESCE($1, 0), ${origdate})")
                .put("datepart", datepart)
                .put("origdate", origdate)
                .build();

        Template.newInstance(temp).apply(timeAdd, visitor);
    }

    /**
     * Health cleansing of the input format for SQL Server use.
     * <p>
     *     SQL Server operates with both 24 hour and 12 hour formats. Any format masks set by the user
     *     should be modified here to match SQL Server requirements.
     * </p>
     */
    private static String getValidInputFormat(DateValue dateValue) {
        Expression formatExpr = dateValue.getFormat();
        // Precondition: the format is a StringLiteral, and both callers check that first.
        // Upper-casing makes mask matching case-insensitive but also turns minutes 'mm' into 'MM',
        // which the replacements below restore.
        String format = ((StringLiteral) formatExpr).getValue().toUpperCase(Locale.ENGLISH).trim();

        // normalising the input format to SQL 12-hour/24-hour formatting standards
        if (format.endsWith("AM") || format.endsWith("PM")) {
            // 'hh:mm:ssPM' becomes 'HH:MM:SSPM', then 'hh:mm:ssPM' here, then 'hh:mm:ss PM' below,
            // which matches a formatLookup key. 'yyyy-mm-dd hh:mm:ss' ends as 'YYYY-MM-DD
            // HH:mm:ss'.
            format = format.replace("HH:MM:SS", "hh:mm:ss");
        }
        else {
            format = format.replace("HH:MM:SS", "HH:mm:ss");
        }

        // This works only after the replacement above has lowered 'SS', because upper-casing
        // produced 'SSAM' and 'SSPM'.
        format = format.replace("ssAM", "ss AM").replace("ssPM", "ss PM");
        return format;
    }

    /**
     * Appends ':00' when the trimmed value ends in a space and one or two digits, that is an hour
     * without minutes, so '2024/15/03 14' becomes '2024/15/03 14:00'. CONCAT('', $0) keeps the
     * other branch a string too.
     */
    private static String getDateTimeWithMinute() {
        return " (CASE WHEN " +
                "    (RIGHT(LTRIM(RTRIM($0)),2) LIKE '% [0-9]') " +
                "OR " +
                "    (RIGHT(LTRIM(RTRIM($0)),3) LIKE '% [0-9][0-9]') " +
                "THEN CONCAT($0, ':00') " +
                "ELSE CONCAT('', $0) END)";
    }
    /**
     * Apply the user's Date or DateTime format. In several cases the original value will be modified in order to make it work with the relevant SQL Server
     * CONVERT function.
     *
     * @param formatCode SQL Server style code, or -1 for year/day/month and -2 for year/named month/day formats
     */
    private void applyFormatCode(DateValue dateValue, FieldType insightsFormat, int formatCode) {
        // Exactly one branch assigns the template. Codes -1 and -2 have their own SQL; any other
        // code is used as the CONVERT style for DATE or TIMESTAMP and is ignored for TIME.
        String template = null;
        if (formatCode == -1) {
            if (insightsFormat == FieldType.TIMESTAMP) {
                // Per row, a value that starts with a four-digit year is kept and any other gets
                // the century prefix. Hour-only appending runs only when there is no long
                // fraction, and the result is parsed as datetime with style 103, then widened to
                // datetime2.
                template = new StringTemplate(MAIN_SQL_TEMPLATE)
                        .put(PLACE_HOLDER,
                                        "CONVERT(datetime2, " +
                                                "TRY_CONVERT(datetime, " + CASE_WHEN +
                                                CASE_WHEN_STARTWITH_YYYY +
                                                CASE_THEN +
                                                getTruncFractionalSecondsSql(getDateTimeWithMinute()) +
                                                CASE_ELSE +
                                                "concat(" +
                                                TWODIGITYEARCUTOFF +
                                                ", ltrim(" + getTruncFractionalSecondsSql(getDateTimeWithMinute()) + "))" +
                                                " END, 103))")
                        .build();
            }
            else {
                // Date-only variant: it has no minute or fraction handling, and the datetime
                // result is cut to a date.
                template = new StringTemplate(MAIN_SQL_TEMPLATE)
                        .put(PLACE_HOLDER,
                                "CONVERT(date, " +
                                        "TRY_CONVERT( datetime, " +
                                        " " + CASE_WHEN +
                                        CASE_WHEN_STARTWITH_YYYY +
                                        CASE_THEN +
                                        "CONCAT('',$0)" +
                                        CASE_ELSE +
                                        "concat( " +
                                        TWODIGITYEARCUTOFF +
                                        ",ltrim($0))" +
                                        " END, 103))"
                        )
                        .build();
            }
        }
        else if (formatCode == -2) {
            if (insightsFormat == FieldType.TIMESTAMP) { // YYYY.MMM.DD, YYYY-MMM-DD, YYYY/MMM/DD and two-digit-year variants
                // Named-month masks get the century prefix and are then parsed with no style code,
                // so TRY_CONVERT's default parsing applies.
                template = new StringTemplate(MAIN_SQL_TEMPLATE)
                        .put(PLACE_HOLDER,
                                " TRY_CONVERT(datetime2," +
                                        CASE_WHEN +
                                        CASE_WHEN_STARTWITH_YYYY +
                                        CASE_THEN +
                                        getDateTimeWithMinute() +
                                        CASE_ELSE +
                                        " concat( " +
                                        TWODIGITYEARCUTOFF +
                                        ", ltrim(" + getDateTimeWithMinute() + "))" +
                                        " END) ")
                        .build();
            }
            else { //FieldType.DATE
                // Date variant of the named-month case, with no minute handling.
                template = new StringTemplate(MAIN_SQL_TEMPLATE)
                        .put(PLACE_HOLDER,
                                "TRY_CONVERT(date, " +
                                        CASE_WHEN +
                                        CASE_WHEN_STARTWITH_YYYY +
                                        CASE_THEN +
                                        "concat('',$0)" +
                                        CASE_ELSE +
                                        "concat(" +
                                        TWODIGITYEARCUTOFF +
                                        ",ltrim($0))" +
                                        " END) ")
                        .build();
            }
        }
        else {
            // TIME masks ignore formatCode and always use style 8. When the value does not parse,
            // '00:' is prefixed so that a minutes:seconds value reads as hour zero.
            if (insightsFormat == FieldType.TIME) {
                template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                        .put("convertsql", "TRY_CONVERT(time, " +
                                "(case " +
                                "when try_convert(time, concat('', $0), 8) is null " +
                                "   then try_convert(time, concat('00:',LTRIM($0)), 8) " +
                                "else " +
                                "  try_convert(time, concat('', $0), 8) " +
                                "end), 8) ")
                        .build();
            }
            else if (insightsFormat == FieldType.TIMESTAMP) {
                 // formatCode goes straight into CONVERT as the style; 'MM/DD/YYYY HH:mm:ss',
                 // matched by its prefix, gives 101.
                 template = new StringTemplate(MAIN_SQL_TEMPLATE)
                        .put("convertsql", " TRY_CONVERT(datetime2, " + getDateTimeWithMinute() +
                                 " ," + formatCode + " ) ")
                        .build();
            }
            else {
                // DATE with a style, so 'DD.MM.YYYY' gives 104; CONCAT('', $0) makes the operand a
                // string before conversion.
                template = new StringTemplate(MAIN_SQL_TEMPLATE)
                        .put("convertsql", " TRY_CONVERT(date, concat('', $0), " + formatCode + ") ")
                        .build();
            }
        }

        // The template is applied to the DateValue itself, so its $n slots are bound from this
        // DateValue's operands.
        Template.newInstance(template).apply(dateValue, visitor);
    }

    /**
     * Date or Date/Time expressions can be one of different types. This function returns a FieldType from a number of possible object types.
     */
    FieldType getFormatForExpression(Expression expression) {
        FieldType datasetFieldType;
        if (expression instanceof DateValue) {
            // Only a DateValue goes through the cache, because its type comes from the mask or the
            // guess rather than from its term.
            datasetFieldType = getFieldType((DateValue) expression);
        } else {
            datasetFieldType = expression.getFieldType();
        }

        return datasetFieldType;
    }

    private boolean lookupFormat(DateValue dateValue) {
        Expression formatExpr = dateValue.getFormat();
        if (formatExpr instanceof StringLiteral) {
            String inputFormat = getValidInputFormat(dateValue);
            FieldType insightsFormat = getInsightsFormat(inputFormat);
            // The type is cached before the lookup. When the lookup fails, visit(DateValue)
            // overwrites the entry in its fallback.
            fieldTypesCache.put(dateValue, insightsFormat);
            Integer formatCode = null;
            // An exact key is preferred; only when none matches are keys searched as a prefix.
            if (formatLookup.containsKey(inputFormat)) {
                formatCode = formatLookup.get(inputFormat);
            }
            else {
                // so we only support the cases when inputFormat is a concatenate of date mask and some time mask.
                // E.g. in case of mmddyyyy hh:mm:ss, we just take mmddyyyy to format the date
                String dateTimeSeparator = " ";
                // The key iteration order of Map.ofEntries is unspecified, so the match is
                // whichever qualifying key the stream yields first.
                String match = formatLookup.keySet().stream().filter(key -> inputFormat.startsWith(key + dateTimeSeparator)).findFirst().orElse(null);
                if (match == null) {
                    // Returning false lets visit fall back to epoch conversion or guessing.
                    return false;
                }

                formatCode = formatLookup.get(match);

            }

            applyFormatCode(dateValue, insightsFormat, formatCode);
            return true;
        }

        // A mask that is not a literal cannot be looked up.
        return false;
    }

    private void convertNumericDateValue(DateValue dateValue) {
        // Both branches use the same epoch template; only the node it is applied to differs.
        if (dateValue.getTerm() instanceof FieldReference) {
            // column reference: apply to the date value itself
            Template.newInstance(FROM_EPOCH_TEMPLATE).apply(dateValue, this.visitor);
        } else {
            // casting node to epoch if constant or function result
            Template.newInstance(FROM_EPOCH_TEMPLATE).apply(dateValue.getTerm(), this.visitor);
        }
    }

    /**
     * This function is used to deal with time-type date fields/strings
     */
    private void applyTimeTypeFormatInfo(DateValue dateValue, DateFormatInfo info) {
        // Acts only for time-only guesses. Without an hour part the value is read as minutes and
        // seconds by prefixing '00:', and then style 8 is used.
        if ( info.isTime() ) {
                String template = new StringTemplate(MAIN_SQL_TEMPLATE)
                        .put("convertsql", "TRY_CONVERT(time, " + (info.hasHour() ? " $0" : " CONCAT('00:', LTRIM($0))") + ", 8) ")
                        .build();
                Template.newInstance(template).apply(dateValue, visitor);
            }

    }
    /**
     * Inline form of the century rule: '24/15/03' becomes '2024/15/03', while '2024/15/03' is kept
     * as it is.
     */
    private static String matchStartWithYYYYSql() {
        return  " CASE WHEN  PATINDEX('%[0-9][0-9][0-9][0-9]%', ltrim($0)) = 1 " +
                " THEN $0 " +
                "ELSE concat(case when left(ltrim($0), 2) < 50 then '20' else '19' end,ltrim($0)) END";
    }

    /**
     * This function is used to deal with date-type date fields/strings
     */
    private void applyDateTypeFormatInfo(DateValue dateValue, DateFormatInfo info) {
        // Each apply*FormatInfo method returns unless its kind matches, so guessDateValueFormat
        // can call all three in turn.
        if ( ! info.isDate() ) return;
        String template;

        // An unknown format relies on TRY_CONVERT's default parsing, with no style.
        if (info.isUnknownformat()) {
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql", " TRY_CONVERT(date,  $0) ")
                    .build();
        }
        else if (info.isYDMFormat()) {
            // convert through datetime with style 103, prefixing the century for two-digit years, then to date
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql", "CONVERT(date, TRY_CONVERT(datetime,  " +
                           matchStartWithYYYYSql() + ", 103))")
                    .build();
        }
        else if (info.isYMMMDFormat()) { // YYYY MMM dd   & variants
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql", "TRY_CONVERT(date, " +
                            matchStartWithYYYYSql() +
                            ") ")
                    .build();
        }
        else { // else it's some sort of fixed (explicit) format code
            // The style is chosen per row. A value with four consecutive digits uses the
            // four-digit-year code, and any other uses the two-digit-year code.
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql",
                            "TRY_CONVERT(date, " +
                                    " $0, " +
                                    " CASE WHEN " +
                                    CASE_WHEN_IS_YYYY_DATE +
                                    CASE_THEN +
                                    info.getFormatCode4DigitYear() +
                                    CASE_ELSE +
                                    info.getFormatCode2DigitYear() +
                                    CASE_END + ") ")
                    .build();


        }

        Template.newInstance(template).apply(dateValue, visitor);
    }

    /**
     * This function is used to deal with date-time-type date fields/strings
     */
    private void applyDateTimeFormatInfo(DateValue dateValue, DateFormatInfo info) {

        if ( ! info.isTimestamp() ) return;

        String template;
        // An unknown format again falls back to default parsing, here into datetime2.
        if (info.isUnknownformat()) {
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql", " TRY_CONVERT(datetime2,  $0) ")
                    .build();
        }
        else  if (info.isYDMFormat()) { // YYYY DD MM   &   YYYY MM DD
            // needTruncfracseconds chooses fraction trimming instead of minute appending; this
            // branch never does both.
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql", "CONVERT(datetime2, " +
                            "TRY_CONVERT(datetime,  " +
                            CASE_WHEN + CASE_WHEN_STARTWITH_YYYY + CASE_THEN +
                            (info.needTruncfracseconds() ? getTruncFractionalSecondsSql() : getAppendMinuteSql(info)) + CASE_ELSE +
                            " concat(case when left(ltrim($0), 2) < 50 then '20' else '19' end, ltrim( " +
                            (info.needTruncfracseconds() ? getTruncFractionalSecondsSql() : getAppendMinuteSql(info)) + ")) END, 103))" // style 103 (dd/mm/yyyy)
                    )
                    .build();
        }
        else if (info.isYMMMDFormat()) {  // YYYY MMM dd
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql", "TRY_CONVERT(datetime2, " +
                                    CASE_WHEN + CASE_WHEN_STARTWITH_YYYY +
                                    CASE_THEN + getAppendMinuteSql(info) + CASE_ELSE +
                                    " concat(case when left(ltrim($0), 2) < 50 then '20' else '19' end,ltrim(" +
                                    getAppendMinuteSql(info) + ")) END ) ")
                    .build();
        }
        else {// else it's some sort of fixed (explicit) format code
            // If info reports codes 101 and 1, '03/15/2024 10:11' takes 101 and '03/15/24 10:11'
            // takes 1. A value without minutes gets ':00' appended first.
            template = new StringTemplate("CASE WHEN LTRIM(RTRIM($0)) = '' THEN NULL ELSE ${convertsql} END ")
                    .put("convertsql","TRY_CONVERT(datetime2, " +
                            (info.hasMinute() ? " $0" : " CONCAT(rtrim($0), ':00') ") +
                            ", " +
                                    CASE_WHEN + CASE_WHEN_IS_YYYY_DATETIME +
                                    CASE_THEN +
                                    info.getFormatCode4DigitYear() +
                                    CASE_ELSE +
                                    info.getFormatCode2DigitYear() + CASE_END + ")")
                    .build();
        }

        Template.newInstance(template).apply(dateValue, visitor);
    }

    private static String getAppendMinuteSql(DateFormatInfo info) {
        // '2024 Mar 15 14' becomes '2024 Mar 15 14:00' when the guessed format has no minutes;
        // otherwise the value is passed as is.
        return info.hasMinute() ? " $0" : " CONCAT(rtrim($0), ':00') ";
    }

    private static String getTruncFractionalSecondsSql() {
        // When a dot is followed by four or more digits, keeps the value up to the dot and three
        // digits and re-appends any trailing AM/PM. SUBSTRING from 0 with length p+4 returns p+3
        // characters, so a dot at 20 keeps characters 1 to 23.
        return " CASE WHEN PATINDEX('%[.][0-9][0-9][0-9][0-9]%', ltrim($0)) = 0 THEN $0  " +
                "ELSE concat( substring(ltrim($0), 0, 4 + PATINDEX ('%[.][0-9][0-9][0-9][0-9]%', ltrim($0))), " +
                "case when right(rtrim($0),2) like '[a|A|p|P][m|M]' then   right(rtrim($0),2) else '' end)  END ";
    }

    private static String getTruncFractionalSecondsSql(String template) {
        // Same trimming, but a value without a long fraction goes through the given SQL instead,
        // such as the minute appending of getDateTimeWithMinute.
        return " CASE WHEN PATINDEX('%[.][0-9][0-9][0-9][0-9]%', ltrim($0)) = 0 THEN (" + template + ") " +
                "ELSE concat( substring(ltrim($0), 0, 4 + PATINDEX ('%[.][0-9][0-9][0-9][0-9]%', ltrim($0))), " +
                "case when right(rtrim($0),2) like '[a|A|p|P][m|M]' then   right(rtrim($0),2) else '' end)  END ";
    }

    /**
     * Guesses the format of the date value when no usable format was given and applies the matching conversion.
     *
     * The fieldTypesCache is updated with the guessed field type.
     */
    private void guessDateValueFormat(DateValue dateValue) {
        // getFieldTypeFromDateFormatInfo throws for an unrecognised guess, so in that case nothing
        // is cached and no template is applied.
        DateFormatInfo info = dateNumberFormatService.guessDateFormat(dataset, dateValue);

        this.fieldTypesCache.put(dateValue, getFieldTypeFromDateFormatInfo(info));

        // Returns after the epoch template so that none of the format-based templates below is
        // applied as well.
        if(info.isDigits()) {
            // digits are treated as epoch milliseconds
            Template
                    .newInstance("DATEADD(ms, TRY_CAST( $0 AS BIGINT) % 1000, DATEADD(ss, TRY_CAST( $0 AS BIGINT) / 1000, '19700101'))")
                    .apply(dateValue, this.visitor);

            return;
        }

        // Each helper checks its own kind, so these calls act only for the kind the guess reports.
        applyTimeTypeFormatInfo(dateValue, info);
        applyDateTypeFormatInfo(dateValue, info);
        applyDateTimeFormatInfo(dateValue, info);
    }

    /**
     * The checks run digits, time, date, then timestamp, and the first true flag decides.
     */
    private static FieldType getFieldTypeFromDateFormatInfo(DateFormatInfo dateFormatInfo) {
        FieldType datasetFieldType;
        if (dateFormatInfo.isDigits()) {
            datasetFieldType = FieldType.TIMESTAMP;
        }
        else if (dateFormatInfo.isTime()) {
            datasetFieldType = FieldType.TIME;
        }
        else if (dateFormatInfo.isDate()) {
            datasetFieldType = FieldType.DATE;
        }
        else if (dateFormatInfo.isTimestamp()) {
            datasetFieldType = FieldType.TIMESTAMP;
        }
        else {
            throw new UnsupportedOperationException("is not a valid date format");
        }
        return datasetFieldType;
    }

    /**
     * Derive insights date format from SQL format string.
     */
    static FieldType getInsightsFormat(String sqlFormat) {
        // 'DIGITS' gives TIMESTAMP, 'YYYY-MM-DD' has no HH and gives DATE, 'HH:mm:ss' has no YY
        // and gives TIME, and 'YYYY-MM-DD HH:mm:ss' gives TIMESTAMP.
        FieldType insightsFormat;
        if ("DIGITS".equals(sqlFormat)) {
            insightsFormat = FieldType.TIMESTAMP;
        }
        else if (! sqlFormat.toUpperCase(Locale.ENGLISH).contains("HH")) {
            insightsFormat = FieldType.DATE;
        }
        else if (! sqlFormat.toUpperCase(Locale.ENGLISH).contains("YY")) {
            insightsFormat = FieldType.TIME;
        }
        else {
            insightsFormat = FieldType.TIMESTAMP;
        }
        return insightsFormat;
    }

    private static String castField(String arg) {
        // %% produces a literal SQL modulo. % 100 keeps the last two digits and RIGHT pads them to
        // two, so 7 gives '07' and 2024 gives '24'. Non-numeric input gives NULL.
        String template = "RIGHT('00'+TRY_CAST((TRY_CAST( %s AS BIGINT) %% 100) AS VARCHAR(2)), 2)";
        return String.format(template, arg);
    }

    private static String castYear(String arg) {
        // %1$s inserts the argument twice. 2024 stays '2024', while 24 has LEN 2, so
        // RIGHT('000024', 2) gives '24'.
        String template = "RIGHT('0000'+TRY_CAST((TRY_CAST( %1$s AS BIGINT) %% 10000) AS VARCHAR(4)), CASE WHEN LEN(%1$s) < 4 THEN 2 ELSE 4 END)";
        return String.format(template, arg);
    }

    private static String createDateDifExpression(String sqlExpression) {
        // A NULL on either operand short-circuits to NULL before the arithmetic runs.
        String strTemplate = "CASE WHEN ($1 IS NULL OR $0 IS NULL) THEN NULL ELSE (  ${finalCall} )END ";
        return new StringTemplate(strTemplate).put("finalCall", sqlExpression).build();
    }
    private static String createTimeDifExpression(String sqlExpression) {
        String strTemplate = "CASE WHEN ($1 IS NULL OR $0 IS NULL) THEN NULL ELSE (  ${finalCall} )END ";
        return new StringTemplate(strTemplate).put("finalCall", sqlExpression).build();
    }

    public FieldType getFieldType(DateValue dateValue) {
        // computeIfAbsent computes and stores a type once per DateValue key. A later
        // visit(DateValue) can overwrite it with the type of the branch that visit takes.
        return this.fieldTypesCache.computeIfAbsent(dateValue, this::computeFieldType);
    }

    private FieldType computeFieldType(DateValue dateValue) {
        FieldType datasetFieldType;
        // Mirrors the order in visit(DateValue): mask, then numeric term, then guess. With a
        // literal mask the type comes from the mask text alone.
        if (dateValue.getFormat() instanceof StringLiteral) {
            String inputFormat = getValidInputFormat(dateValue);
            datasetFieldType = getInsightsFormat(inputFormat);
        } else if (dateValue.getTerm().getFieldType().isNumeric()) {
            // No format string and numeric term so we assume date is epoch time.
            datasetFieldType = FieldType.TIMESTAMP;
        } else {
            DateFormatInfo dateFormatInfo = dateNumberFormatService.guessDateFormat(this.dataset, dateValue);
            datasetFieldType = getFieldTypeFromDateFormatInfo(dateFormatInfo);
        }
        return datasetFieldType;
    }
}
