/*
 * Translates Insights date and time expressions into PostgreSQL SQL by building template strings
 * with $n placeholders and applying them through Template to the shared PostgresVisitor. Each
 * visit overload handles one expression kind: DateValue parses text or epoch-millisecond numbers,
 * Date and Time assemble values from parts, DateAdd and TimeAdd add intervals, DateDif and TimeDif
 * compute differences, and Extract pulls out fields. The type each DateValue is cast to is cached
 * so getFieldType reports it, computing it lazily by the same branches when no visit has run yet.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.expressions.Date;
import com.esri.insights.api.expressions.DateAdd;
import com.esri.insights.api.expressions.DateDif;
import com.esri.insights.api.expressions.DateUnit;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Time;
import com.esri.insights.api.expressions.TimeAdd;
import com.esri.insights.api.expressions.TimeDif;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.Template;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

public class PostgresDateVisitor {

    /**
     * Matches a string of digits, optionally followed by dash-separated digit groups or a 'T',
     * and an optional 'am' or 'pm' suffix. Non-digits are not allowed at the beginning.
     *
     * Example matches:
     * 2019, 20191011, 201910112323, 2019-10, 2019-10-11, 20191011-23-23
     * 2019T, 2019-am, 2019-1Pm, 2019PM
     *
     * Non-matches:
     * -2019, _2019
     */
    public static final String DATE_PATTERN_NUMERIC = "^[0-9]+((-[0-9]+)+|T)?(-?[aA][mM]$|-?[pP][mM]$)?$";
    /**
     * Matches US month-day-year formats like 'Sept-1-2019'.
     * The date/time separator must not be empty.
     */
    public static final String DATE_PATTERN_MONTH_NAME_US = "^[a-zA-Z]+-[0-9]{1,2}-[0-9]{2,4}((-[0-9]+)+)?(-?[aA][mM]$|-?[pP][mM]$)?$";
    /**
     * Matches international day-month-year formats like '28-Octubre-2019'.
     * The date/time separator must not be empty.
     */
    public static final String DATE_PATTERN_MONTH_NAME_I18N = "^[0-9]{1,4}-[a-zA-Z]+-[0-9]{2,4}((-[0-9]+)+)?(-?[aA][mM]$|-?[pP][mM]$)?$";
    /**
     * Matches 24h format like '0:0:1' and '20:20:20'.
     */
    public static final String TIME24H_PATTERN = "^(0[0-9]|1[0-9]|2[0-3]|[0-9])(:[0-5]?\\d){2}$";
    /**
     * Matches 12h format like '01:02:59 am' and '12:02:59 Pm'.
     */
    public static final String TIME12H_PATTERN = "^(0?[1-9]|1[012])(:[0-5]?\\d){2} [APap][mM]$";
    /**
     * Prefix only; the numeric template adds its own parenthesis, giving
     * to_timestamp(($0)::numeric/1000).
     */
    private static final String TO_TIMESTAMP = "to_timestamp(";
    /**
     * Normalizes the input before matching. Concatenating with '' makes it text, trim strips outer
     * spaces, each run of non-word characters becomes one dash, and a T followed by a digit
     * becomes a dash. For example '2019-10-11T08:30' becomes '2019-10-11-08-30', which lines up
     * with the dash-separated format built in visit(DateValue).
     */
    private static final String REFORMAT = "regexp_replace(regexp_replace(trim('' || $0),'\\W+','-','g'),'T(?=(\\d))', '-', 'g')";
    /**
     * Filled by visit(DateValue) and getFieldType; both derive the type through getInsightsFormat,
     * so the reported type matches the SQL cast.
     */
    private final Map<DateValue, FieldType> dateValueFieldTypes = new HashMap<>();
    private final PostgresDateNumberFormatService dateNumberFormatService;
    private final PostgresDataset dataset;
    private final PostgresVisitor visitor;

    public PostgresDateVisitor(
            PostgresDateNumberFormatService dateNumberFormatService,
            PostgresDataset dataset,
            PostgresVisitor visitor) {
        this.dateNumberFormatService = dateNumberFormatService;
        this.dataset = dataset;
        this.visitor = visitor;
    }

    public void visit(final DateValue dateValue) {
        Expression formatExpr = dateValue.getFormat();
        // Treats the value as epoch milliseconds: dividing by 1000 gives seconds, and the UTC
        // conversion yields a timestamp without zone, so 1000 becomes 1970-01-01 00:00:01.
        final String msecToTimestamp = TO_TIMESTAMP + "($0)::numeric/1000) AT TIME ZONE 'UTC'";

        if (formatExpr instanceof StringLiteral) {
            String format = ((StringLiteral) formatExpr).getValue();
            FieldType insightsFormat = getInsightsFormat(format);
            dateValueFieldTypes.put(dateValue, insightsFormat);
            // Rewrites a pattern into PostgreSQL tokens over the same dash separators REFORMAT
            // produces. Order matters: the hh-mm and HH-mm pairs are replaced before the lone mm,
            // and MMMM before MMM. 'yyyy-MM-dd HH:mm:ss' becomes 'yyyy-MM-dd-HH-mm-ss' and then
            // 'yyyy-MM-dd-hh24-mi-ss'; MM stays as the month token.
            format = format
                    .replaceAll("'", "")
                    .replaceAll("\\W+", "-")
                    .replace("hh-mm", "hh-mi")
                    .replace("HH-mm", "hh24-mi")
                    .replace("HH", "hh24")
                    .replace("mm", "mi")
                    .replace("MMMM", "Month")
                    .replace("MMM", "Mon");
            // Only values matching one of the three patterns reach to_timestamp; anything else
            // becomes NULL instead of a parse error. The result is cast to the FieldType name,
            // such as DATE or TIMESTAMP.
            Template.newInstance(String.format("to_timestamp(CASE WHEN (%1$s ~ '%2$s' OR %1$s ~ '%3$s' OR %1$s ~ '%4$s')THEN %1$s ELSE NULL END, '%5$s')::%6$s",
                    REFORMAT, DATE_PATTERN_NUMERIC, DATE_PATTERN_MONTH_NAME_US, DATE_PATTERN_MONTH_NAME_I18N, format, insightsFormat.name())).apply(dateValue, visitor);
        } else if (dateValue.getTerm().getFieldType().isNumeric()) {
            // A numeric term is taken as epoch milliseconds and always typed TIMESTAMP.
            Template.newInstance(msecToTimestamp).apply(dateValue, visitor);
            dateValueFieldTypes.put(dateValue, FieldType.TIMESTAMP);
        } else {
            // With no literal format the service guesses one from the dataset; the "DIGITS" marker
            // selects the millisecond conversion, and getInsightsFormat maps it to TIMESTAMP.
            String guessedFormat = dateNumberFormatService.guessDateFormat(dataset, dateValue);
            FieldType insightsFormat = getInsightsFormat(guessedFormat);
            dateValueFieldTypes.put(dateValue, insightsFormat);
            if ("DIGITS".equals(guessedFormat)) {
                Template.newInstance(msecToTimestamp).apply(dateValue, visitor);
            } else {
                // The guessed format is used as returned, without the token rewriting applied to
                // literal formats.
                Template.newInstance(String.format("to_timestamp(CASE WHEN (%1$s ~ '%2$s' OR %1$s ~ '%3$s' OR %1$s ~ '%4$s')THEN %1$s ELSE NULL END, '%5$s')::%6$s",
                        REFORMAT, DATE_PATTERN_NUMERIC, DATE_PATTERN_MONTH_NAME_US, DATE_PATTERN_MONTH_NAME_I18N, guessedFormat, insightsFormat.name())).apply(dateValue, visitor);
            }
        }
    }

    public void visit(final Date date) {
        // The delimiter puts a literal '-' argument between the parts, so year, month and day give
        // concat($0::int, '-', $1::int, '-', $2::int).
        StringJoiner joiner = new StringJoiner(", '-', ");
        List<Expression> pieces = date.getChildren();
        int n;
        // An am/pm child is taken as the last one; it is left out of the int casts and added
        // trimmed instead.
        if (date.getAmpm() != null) {
            n = pieces.size() - 1;
        } else {
            n = pieces.size();
        }

        for (int i = 0; i < n; i++) {
            joiner.add(String.format("$%s::int", i));
        }
        if (date.getAmpm() != null) {
            joiner.add(String.format("trim($%s)", pieces.size() - 1));
        }

        String parts = joiner.toString();
        String format = "'yy-MM-dd'";
        String datePattern = "^\\d{1,4}-(0?[1-9]|1[012])-(0?[1-9]|[12]\\d|3[01])$";
        // Picks format and validation pattern together. Three parts use a date only; hour, minute
        // and second without am/pm use 24-hour time; any am/pm uses 12-hour time. Parts 2019, 10,
        // 11, 8, 5, 9 give '2019-10-11-8-5-9', which matches the 24-hour pattern.
        if (date.getHour() != null && date.getMinute() != null && date.getSecond() != null && date.getAmpm() == null) {
            format = "'yy-MM-dd-hh24-mi-ss'";
            datePattern = "^\\d{1,4}-(0?[1-9]|1[012])-(0?[1-9]|[12]\\d|3[01])-([01]?[0-9]|2[0-3])(-[0-5]?\\d){2}$";
        } else if (date.getAmpm() != null) {
            format = "'yy-MM-dd-hh-mi-ss-am'";
            datePattern = "^\\d{1,4}-(0?[1-9]|1[012])-(0?[1-9]|[12]\\d|3[01])-(1[0-2]|0?[1-9])(-[0-5]?\\d){2}-[APap][mM]$";
        }
        // The Date's own field type selects the cast; types other than timestamp, date or time
        // throw.
        String targetDatetimeType = getPGTypeFromInsightsFormat(date.getFieldType());
        // Out-of-range parts such as month 13 fail the pattern and produce NULL.
        Template.newInstance(TO_TIMESTAMP + "CASE WHEN concat(" + parts + ") ~ '" + datePattern + "' THEN concat(" + parts + ") ELSE NULL END, " + format + ")::" + targetDatetimeType).apply(date, visitor);
    }

    public void visit(final DateAdd dateAdd) {
        // Resolving the parsed value's type first makes the cast built below match what the
        // DateValue actually produces.
        if (dateAdd.getDatetime() instanceof DateValue) {
            // resolve the exact field type of the parsed date value
            dateAdd.withDateTimeType(visitor.getExpressionFieldType(dateAdd.getDatetime()));
        }
        // COALESCE turns a null amount into no change, and trunc drops fractions toward zero, so
        // 2.7 days adds 2 days and -1.5 hours subtracts 1 hour.
        String temp = StringTemplate.format("($0 + trunc(COALESCE($1, 0)) * ${interval})::${format}")
                .put("interval", getIntervalSql(dateAdd.getUnit()))
                .put("format", getPGTypeFromInsightsFormat(dateAdd.getFieldType()))
                .build();
        Template.newInstance(temp).apply(dateAdd, visitor);
    }

    public void visit(final TimeAdd timeAdd) {
        // Same arithmetic as DateAdd, but the operand's type is used as already set.
        String temp = StringTemplate.format("($0 + trunc(COALESCE($1, 0)) * ${interval})::${format}")
                .put("interval", getIntervalSql(timeAdd.getUnit()))
                .put("format", getPGTypeFromInsightsFormat(timeAdd.getFieldType()))
                .build();
        Template.newInstance(temp).apply(timeAdd, visitor);
    }

    public void visit(final DateDif dateDif) {
        // Each result is $1 minus $0, positive when the second operand is later. Seconds are
        // divided down and truncated toward zero, so 36 hours gives 1 day.
        EnumMap<DateUnit, Template> templates = new EnumMap<>(DateUnit.class);
        templates.put(
                DateUnit.SS,
                Template.newInstance(createDateDifExpression("trunc(date_part('epoch', $1) - date_part('epoch', $0))::numeric")));
        templates.put(
                DateUnit.MM,
                Template.newInstance(createDateDifExpression("trunc((date_part('epoch', $1) - date_part('epoch', $0))::numeric/60)")));
        templates.put(
                DateUnit.H,
                Template.newInstance(createDateDifExpression("trunc((date_part('epoch', $1) - date_part('epoch', $0))::numeric/60/60)")));
        templates.put(
                DateUnit.D,
                Template.newInstance(createDateDifExpression("trunc((date_part('epoch', $1) - date_part('epoch', $0))::numeric/60/60/24)")));
        templates.put(
                DateUnit.M,
                // whole months from the year and month parts of age()
                Template.newInstance(createDateDifExpression("trunc(date_part('year',age(($1)::date, ($0)::date))*12 + date_part('months',age(($1)::date, ($0)::date)))::numeric")));
        // Rounding rather than truncating means 200 days (0.55) counts as 1 year.
        templates.put(
                DateUnit.Y,
                // approximates a year as 365 days
                Template.newInstance(createDateDifExpression("round((date_part('epoch',($1)::date) - date_part('epoch', ($0)::date))::numeric/60/60/24/365)")));

        // A unit with no entry leaves nothing emitted for this expression.
        Template t = templates.get(dateDif.getUnit());
        if (t != null) {
            t.apply(dateDif, visitor);
        }
    }

    public void visit(final Time time) {
        List<Expression> children = time.getChildren();

        String caseWhen = "CASE WHEN %s ~ '%s' THEN %s ELSE null END";
        // Four children mean hour, minute, second and am/pm; the trimmed concatenation is
        // validated against the 12-hour pattern, so 1, 2, 59, ' pm' becomes '1:2:59 pm', and
        // failing input gives null.
        if (children.size() == 4) {
            String concatenated = "concat($0, ':', $1, ':', $2, ' ', trim($3))";
            Template.newInstance(
                    String.format(caseWhen, concatenated, TIME12H_PATTERN, "concat($0, ':', $1, ':', $2, ' ', $3)::time"))
                    .apply(time, visitor);
        } else {
            // Three children are checked as 24-hour time, e.g. 23, 5, 0 gives '23:5:0'.
            String concatenated = "concat($0, ':', $1, ':', $2)";
            Template.newInstance(
                    String.format(caseWhen, concatenated, TIME24H_PATTERN, "concat($0, ':', $1, ':', $2)::time"))
                    .apply(time, visitor);
        }
    }

    public void visit(final TimeDif timeDif) {
        // Only seconds, minutes and hours are defined; other units emit nothing.
        EnumMap<DateUnit, Template> templates = new EnumMap<>(DateUnit.class);
        templates.put(
                DateUnit.SS,
                Template.newInstance(createTimeDifExpression("trunc(date_part('epoch', $1) - date_part('epoch', $0))::numeric")));
        templates.put(
                DateUnit.MM,
                Template.newInstance(createTimeDifExpression("trunc((date_part('epoch', $1) - date_part('epoch', $0))::numeric/60)")));
        templates.put(
                DateUnit.H,
                Template.newInstance(createTimeDifExpression("trunc((date_part('epoch', $1) - date_part('epoch', $0))::numeric/60/60)")));

        Template t = templates.get(timeDif.getUnit());
        if (t != null) {
            t.apply(timeDif, visitor);
        }
    }

    public void visit(final Dates.Extract ctx) {
        final Template template;
        // Each operator maps to one extract field; an unlisted operator throws.
        switch (ctx.getOperator()) {
            case YEAR:
                template = Template.newInstance("extract(year from $0)");
                break;
            case MONTH:
                template = Template.newInstance("extract(month from $0)");
                break;
            case DAY:
                template = Template.newInstance("extract(day from $0)");
                break;
            case HOUR:
                template = Template.newInstance("extract(hour from $0)");
                break;
            case MINUTE:
                template = Template.newInstance("extract(minute from $0)");
                break;
            case SECOND:
                template = Template.newInstance("extract(second from $0)");
                break;
            default:
                throw new IllegalArgumentException("unknown extract operator: " + ctx.getOperator());
        }
        template.apply(ctx, visitor);
    }

    /**
     * Classifies a format by case-insensitive substrings: no year token means TIME, a year without
     * an hour means DATE, both mean TIMESTAMP. So 'yyyy-MM-dd' gives DATE, 'hh24-mi-ss' gives
     * TIME, and a null format throws once past the DIGITS check.
     */
    public static FieldType getInsightsFormat(final String sqlFormat) {
        FieldType insightsFormat;
        if ("DIGITS".equals(sqlFormat)) {
            insightsFormat = FieldType.TIMESTAMP;
        } else if (!sqlFormat.toUpperCase(Locale.ENGLISH).contains("YY")) {
            insightsFormat = FieldType.TIME;
        } else if (!sqlFormat.toUpperCase(Locale.ENGLISH).contains("HH")) {
            insightsFormat = FieldType.DATE;
        } else {
            insightsFormat = FieldType.TIMESTAMP;
        }
        return insightsFormat;
    }

    /**
     * Wraps the calculation so that a null on either side yields NULL.
     */
    private static String createDateDifExpression(String sqlExpression) {
        String strTemplate = "CASE WHEN ($1 IS NULL OR $0 IS NULL) THEN NULL ELSE (  ${finalCall} )END ";
        return new StringTemplate(strTemplate)
                .put("finalCall", sqlExpression)
                .build();
    }

    /**
     * Same null guard as createDateDifExpression, kept separate for time differences.
     */
    private static String createTimeDifExpression(String sqlExpression) {
        String strTemplate = "CASE WHEN ($1 IS NULL OR $0 IS NULL) THEN NULL ELSE (  ${finalCall} )END ";
        return new StringTemplate(strTemplate)
                .put("finalCall", sqlExpression)
                .build();
    }

    /**
     * Only the three temporal types map; any other type throws InsightsException.
     */
    private static String getPGTypeFromInsightsFormat(final FieldType insightsFormat) {
        String targetDatetimeType;
        if (insightsFormat == FieldType.TIMESTAMP) {
            targetDatetimeType = "timestamp without time zone";
        } else if (insightsFormat == FieldType.DATE) {
            targetDatetimeType = "date";
        } else if (insightsFormat == FieldType.TIME) {
            targetDatetimeType = "time without time zone";
        } else {
            throw InsightsException.unknown("unknown Insights date format");
        }
        return targetDatetimeType;
    }

    private static String getIntervalSql(DateUnit unit) {
        final String str;
        // D and every unit not listed fall to the default of one day.
        switch (unit) {
            case SS:
                str = "1 second";
                break;
            case MM:
                str = "1 minute";
                break;
            case H:
                str = "1 hour";
                break;
            case M:
                str = "1 month";
                break;
            case Y:
                str = "1 year";
                break;
            default:
                str = "1 day";
                break;
        }
        return String.format("INTERVAL '%s'", str);
    }

    public FieldType getFieldType(DateValue expression) {
        // Returns the type recorded by visit(DateValue) or computes it once and caches it.
        return dateValueFieldTypes.computeIfAbsent(expression, this::computeFieldType);
    }

    /**
     * Mirrors the branch order of visit(DateValue), so the same expression gets the same type
     * whichever runs first.
     */
    private FieldType computeFieldType(DateValue expression) {
        FieldType datasetFieldType;
        if (expression.getFormat() instanceof StringLiteral) {
            Expression formatExpr = expression.getFormat();
            String formatString = ((StringLiteral) Objects.requireNonNull(formatExpr)).getValue();
            datasetFieldType = getInsightsFormat(formatString);
        } else if (expression.getTerm().getFieldType().isNumeric()) {
            datasetFieldType = FieldType.TIMESTAMP;
        } else {
            String guessDateFormat = dateNumberFormatService.guessDateFormat(dataset, expression);
            datasetFieldType = getInsightsFormat(guessDateFormat);
        }
        return datasetFieldType;
    }
}
