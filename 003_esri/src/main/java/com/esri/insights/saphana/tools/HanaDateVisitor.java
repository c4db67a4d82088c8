package com.esri.insights.saphana.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.expressions.Date;
import com.esri.insights.api.expressions.DateAdd;
import com.esri.insights.api.expressions.DateDif;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.Numbers;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Time;
import com.esri.insights.api.expressions.TimeAdd;
import com.esri.insights.api.expressions.TimeDif;
import com.esri.insights.saphana.HanaDateNumberFormatService;
import com.esri.insights.saphana.dataset.HanaDataset;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Writes the date and time expressions of a {@link HanaVisitor} as HANA SQL into that visitor's
 * buffer.
 */
public class HanaDateVisitor {

    /**
     * $0 is read as epoch milliseconds.
     */
    private static final String MSEC_TO_TIMESTAMP =
            "ADD_SECONDS(TO_TIMESTAMP('1970-01-01 00:00:00'), TO_BIGINT($0)/1000)";

    /**
     * Text values are trimmed, a T between digits becomes '-' and every run of other characters
     * than letters and digits becomes '-', the same separator the guessed and given formats use.
     * Blank text gives NULL.
     */
    private static final String NORMALIZED_TEXT =
            "NULLIF(REPLACE_REGEXPR('[^a-zA-Z0-9]+' IN REPLACE_REGEXPR('(?<=[0-9])T(?=[0-9])' IN TRIM($0) WITH '-' OCCURRENCE ALL) WITH '-' OCCURRENCE ALL), '')";

    private static final int DEFAULT_YEAR = 1970;
    private static final int DEFAULT_MONTH = 1;
    private static final int DEFAULT_DAY = 1;

    /**
     * Filled by visit(DateValue) with the type that matches the SQL it built and read by
     * getFieldType, so a visited value's format is not guessed again.
     */
    private final Map<DateValue, FieldType> fieldTypeCache = new HashMap<>();

    private final HanaDataset dataset;
    private final HanaVisitor visitor;
    private final HanaDateNumberFormatService dateNumberFormatService;

    public HanaDateVisitor(HanaDataset dataset, HanaVisitor visitor, HanaDateNumberFormatService dateNumberFormatService) {
        this.dataset = dataset;
        this.visitor = visitor;
        this.dateNumberFormatService = dateNumberFormatService;
    }

    /**
     * Joins year, month and day (and hour, minute and second when all three are given) and parses
     * them as a timestamp. Out-of-range time parts give NULL; a PM hour below 12 gets 12 added and
     * 12 AM becomes 0.
     */
    void visit(Date date) {
        String dateParts = "TO_NVARCHAR($0) || '-' || TO_NVARCHAR($1) || '-' || TO_NVARCHAR($2)";
        String template;
        if (date.getHour() != null && date.getMinute() != null && date.getSecond() != null) {
            String hour = date.getAmpm() == null
                    ? "TO_INTEGER($3)"
                    : "(CASE WHEN UPPER(TRIM($6)) = 'PM' AND TO_INTEGER($3) < 12 THEN TO_INTEGER($3) + 12 "
                    + "WHEN UPPER(TRIM($6)) = 'AM' AND TO_INTEGER($3) = 12 THEN 0 "
                    + "WHEN UPPER(TRIM($6)) IN ('AM', 'PM') THEN TO_INTEGER($3) ELSE NULL END)";
            template = "(CASE WHEN " + hour + " < 24 AND $4 <= 59 AND $5 <= 59 THEN TO_TIMESTAMP("
                    + dateParts + " || '-' || TO_NVARCHAR(" + hour + ") || '-' || TO_NVARCHAR($4) || '-' || TO_NVARCHAR($5), "
                    + "'YYYY-MM-DD-HH24-MI-SS') ELSE NULL END)";
        } else {
            template = "TO_TIMESTAMP(" + dateParts + ", 'YYYY-MM-DD')";
        }
        Template.newInstance(template).apply(date, visitor);
    }

    /**
     * A time is a date on 1 January 1970.
     */
    void visit(Time time) {
        visit(new Date(
                new Numbers.IntegerLiteral(DEFAULT_YEAR),
                new Numbers.IntegerLiteral(DEFAULT_MONTH),
                new Numbers.IntegerLiteral(DEFAULT_DAY),
                time.getHour(),
                time.getMinute(),
                time.getSecond(),
                time.getAmpm()));
    }

    /**
     * The difference from $0 to $1, positive when $1 is later. Seconds, minutes, hours and days
     * are fractional; years are whole days over 365, rounded.
     */
    void visit(DateDif dateDif) {
        String template;
        switch (dateDif.getUnit()) {
            case SS:
                template = "SECONDS_BETWEEN($0, $1)";
                break;
            case MM:
                template = "(SECONDS_BETWEEN($0, $1) / 60.0)";
                break;
            case H:
                template = "(SECONDS_BETWEEN($0, $1) / 3600.0)";
                break;
            case D:
                template = "(SECONDS_BETWEEN($0, $1) / 86400.0)";
                break;
            case M:
                template = "MONTHS_BETWEEN($0, $1)";
                break;
            case Y:
                template = "ROUND(DAYS_BETWEEN($0, $1) / 365.0, 0)";
                break;
            default:
                throw new UnsupportedOperationException("DateDif not implemented");
        }
        Template.newInstance(template).apply(dateDif, visitor);
    }

    void visit(TimeDif timeDif) {
        visit(new DateDif(timeDif.getStartExpression(), timeDif.getEndExpression(), timeDif.getUnit()));
    }

    /**
     * Adds whole seconds, minutes, hours, days, months or years; a NULL amount adds nothing.
     */
    void visit(DateAdd dateAdd) {
        if (dateAdd.getDatetime() instanceof DateValue) {
            dateAdd.withDateTimeType(visitor.getExpressionFieldType(dateAdd.getDatetime()));
        }
        String amount = "ROUND(COALESCE($1, 0), 0, ROUND_DOWN)";
        String template;
        switch (dateAdd.getUnit()) {
            case SS:
                template = "ADD_SECONDS($0, " + amount + ")";
                break;
            case MM:
                template = "ADD_SECONDS($0, " + amount + " * 60)";
                break;
            case H:
                template = "ADD_SECONDS($0, " + amount + " * 3600)";
                break;
            case M:
                template = "ADD_MONTHS($0, " + amount + ")";
                break;
            case Y:
                template = "ADD_YEARS($0, " + amount + ")";
                break;
            default:
                template = "ADD_DAYS($0, " + amount + ")";
        }
        Template.newInstance(template).apply(dateAdd, visitor);
    }

    void visit(TimeAdd timeAdd) {
        String amount = "ROUND(COALESCE($1, 0), 0, ROUND_DOWN)";
        String template;
        switch (timeAdd.getUnit()) {
            case H:
                template = "ADD_SECONDS($0, " + amount + " * 3600)";
                break;
            case MM:
                template = "ADD_SECONDS($0, " + amount + " * 60)";
                break;
            default:
                template = "ADD_SECONDS($0, " + amount + ")";
        }
        Template.newInstance(template).apply(timeAdd, visitor);
    }

    void visit(Dates.Extract extract) {
        String template;
        switch (extract.getOperator()) {
            case YEAR:
                template = "EXTRACT(YEAR FROM $0)";
                break;
            case MONTH:
                template = "EXTRACT(MONTH FROM $0)";
                break;
            case DAY:
                template = "EXTRACT(DAY FROM $0)";
                break;
            case HOUR:
                template = "EXTRACT(HOUR FROM $0)";
                break;
            case MINUTE:
                template = "EXTRACT(MINUTE FROM $0)";
                break;
            case SECOND:
                template = "EXTRACT(SECOND FROM $0)";
                break;
            default:
                throw new IllegalArgumentException();
        }
        Template.newInstance(template).apply(extract, visitor);
    }

    /**
     * Converts a value into a timestamp: with the given pattern when there is one, as epoch
     * milliseconds when the term is numeric, otherwise with the format guessed from the data.
     */
    void visit(DateValue dateValue) {
        if (dateValue.getFormat() instanceof StringLiteral) {
            String dateFormat = getDateFormatFromString(dateValue);
            fieldTypeCache.put(dateValue, getInsightsFormat(dateFormat));
            buildDateFromDateValueExpression(dateValue, dateFormat);
        } else if (dateValue.getTerm().getFieldType().isNumeric()) {
            fieldTypeCache.put(dateValue, FieldType.TIMESTAMP);
            Template.newInstance(MSEC_TO_TIMESTAMP).apply(dateValue, visitor);
        } else {
            String dateFormat = dateNumberFormatService.guessDateFormat(dataset, dateValue);
            fieldTypeCache.put(dateValue, getInsightsFormat(dateFormat));
            if ("DIGITS".equals(dateFormat)) {
                Template.newInstance(MSEC_TO_TIMESTAMP).apply(dateValue, visitor);
            } else {
                buildDateFromDateValueExpression(dateValue, dateFormat);
            }
        }
    }

    /**
     * Turns a Java date pattern into a HANA format with '-' between its parts, e.g.
     * "MM/dd/yyyy HH:mm" gives "MM-DD-YYYY-HH24-MI".
     */
    static String getDateFormatFromString(DateValue dateValue) {
        Expression formatExpr = dateValue.getFormat();
        String pattern = ((StringLiteral) Objects.requireNonNull(formatExpr)).getValue();
        return pattern
                .replace("'T'", "-")
                .replace("'", "")
                .replaceAll("[^a-zA-Z]+", "-")
                .replace("yyyy", "YYYY")
                .replace("yy", "YY")
                .replace("HH", "HH24")
                .replace("hh", "HH12")
                .replace("mm", "MI")
                .replace("ss", "SS")
                .replace("dd", "DD")
                .replace("MMMM", "MONTH")
                .replace("MMM", "MON")
                .replace("a", "AM");
    }

    private void buildDateFromDateValueExpression(DateValue dateValue, String dateFormat) {
        String upper = dateFormat.toUpperCase(Locale.ENGLISH);
        String value = NORMALIZED_TEXT;
        if (!upper.contains("YY")) {
            // Time only: a fixed date goes in front of both the value and the format.
            value = "'1970-01-01-' || " + value;
            dateFormat = "YYYY-MM-DD-" + dateFormat;
        }
        Template.newInstance("TO_TIMESTAMP(" + value + ", '" + dateFormat.replace("'", "") + "')")
                .apply(dateValue, visitor);
    }

    static FieldType getInsightsFormat(String sqlFormat) {
        String upper = sqlFormat.toUpperCase(Locale.ENGLISH);
        if ("DIGITS".equals(sqlFormat)) {
            return FieldType.TIMESTAMP;
        } else if (!upper.contains("YY")) {
            return FieldType.TIME;
        } else if (!upper.contains("HH")) {
            return FieldType.DATE;
        }
        return FieldType.TIMESTAMP;
    }

    public FieldType getFieldType(DateValue dateValue) {
        return fieldTypeCache.computeIfAbsent(dateValue, this::computeFieldType);
    }

    private FieldType computeFieldType(DateValue dateValue) {
        if (dateValue.getFormat() instanceof StringLiteral) {
            return getInsightsFormat(getDateFormatFromString(dateValue));
        } else if (dateValue.getTerm().getFieldType().isNumeric()) {
            return FieldType.TIMESTAMP;
        }
        return getInsightsFormat(dateNumberFormatService.guessDateFormat(dataset, dateValue));
    }
}
