/*
 * Translates a date-value function into PostgreSQL SQL. With one argument, the argument is treated
 * as epoch milliseconds and becomes a UTC timestamp. With two arguments, the second argument's
 * first bound parameter is read as the format string and matched against a fixed table of
 * date-only patterns, and TO_TIMESTAMP is emitted with that pattern extended by a 24-hour time. A
 * format that is a known pattern followed by a space and a time part also matches. If such a
 * format mentions AM or PM, the input literal's trailing marker is stripped and its hour is
 * rewritten to 24-hour form before conversion. A format that matches nothing raises ADSException.
 */
package com.esri.ads2.dialect.impl.postgresql.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class DateValue implements IFunction {

    /**
     * Keys are the accepted date-only formats; each value is the same pattern with " HH24:MI:SS"
     * appended. The map is unmodifiable once the static block finishes.
     */
    private static final Map<String,String> formatLookup;

    static {
        Map<String,String> tempMap = new HashMap<>();
        tempMap.put("MM/DD/YY", "MM/DD/YY HH24:MI:SS");
        tempMap.put("MM/DD/YYYY", "MM/DD/YYYY HH24:MI:SS");
        tempMap.put("YY.MM.DD", "YY.MM.DD HH24:MI:SS");
        tempMap.put("YYYY.MM.DD", "YYYY.MM.DD HH24:MI:SS");
        tempMap.put("DD/MM/YY", "DD/MM/YY HH24:MI:SS");
        tempMap.put("DD/MM/YYYY", "DD/MM/YYYY HH24:MI:SS");
        tempMap.put("DD.MM.YY", "DD.MM.YY HH24:MI:SS");
        tempMap.put("MM.DD.YYYY", "MM.DD.YYYY HH24:MI:SS");
        tempMap.put("DD-MM-YY", "DD-MM-YY HH24:MI:SS");
        tempMap.put("DD-MM-YYYY", "DD-MM-YYYY HH24:MI:SS");
        tempMap.put("MM-DD-YY", "MM-DD-YY HH24:MI:SS");
        tempMap.put("MM-DD-YYYY", "MM-DD-YYYY HH24:MI:SS");
        tempMap.put("YY-MM-DD", "YY-MM-DD HH24:MI:SS");
        tempMap.put("YY-DD-MM", "YY-DD-MM HH24:MI:SS");
        tempMap.put("YY/MM/DD", "YY/MM/DD HH24:MI:SS");
        tempMap.put("YYYY/MM/DD", "YYYY/MM/DD HH24:MI:SS");
        tempMap.put("YYMMDD", "YYMMDD HH24:MI:SS");
        tempMap.put("YYDDMM", "YYDDMM HH24:MI:SS");
        tempMap.put("MMDDYY", "MMDDYY HH24:MI:SS");
        tempMap.put("DDMMYY", "DDMMYY HH24:MI:SS");
        tempMap.put("YYYYMMDD", "YYYYMMDD HH24:MI:SS");
        tempMap.put("YYYYDDMM", "YYYYDDMM HH24:MI:SS");
        tempMap.put("MMDDYYYY", "MMDDYYYY HH24:MI:SS");
        tempMap.put("DDMMYYYY", "DDMMYYYY HH24:MI:SS");
        tempMap.put("YYYY-MM-DD", "YYYY-MM-DD HH24:MI:SS");
        tempMap.put("YYYY-DD-MM", "YYYY-DD-MM HH24:MI:SS");

        formatLookup = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Converts epoch milliseconds to a UTC timestamp.
     */
    private final IFunction fromEpoch = new TemplatedSQL("TO_TIMESTAMP($0 :: bigint /1000.0) at time zone 'UTC'");

    /**
     * DATE_VALUE('2001.01.01', 'YYYY.MM.DD HH12:MI:SS AM')
     */
    private final IFunction convert = new TemplatedSQL("TO_TIMESTAMP ( $0, $1 )::timestamp without time zone");

    @Override
    public SQLPart translate(SQLPart... parts) {
        // A single argument goes to the epoch path; every other count goes to the format path,
        // which reads parts[1].
        if (parts.length == 1) {
            return fromEpoch.translate(parts[0]);
        }
        else {
            // The format must arrive as a String in the first bound parameter of the second part;
            // a part without parameters or with a non-String value fails here.
            String formatString = (String) parts[1].parameters().get(0).value;

            // This is a case-sensitive exact match, so "yyyy-mm-dd" finds nothing and falls
            // through to the prefix search. On an exact match ampm stays empty, so the input is
            // passed through unchanged.
            Optional<String> perfectMatch = formatLookup.keySet().stream().filter(formatString::equals).findFirst();

            SQLPart timeInput = parts[0];
            String ampm="";
            Optional<String> formatMatch;

            if (perfectMatch.isPresent()) {
                formatMatch = perfectMatch;
            } else {
                String dateTimeSeparator = " ";
                // For "YYYY.MM.DD HH12:MI:SS AM", only the key "YYYY.MM.DD" plus a space is a
                // prefix, so its 24-hour pattern is used. The time part of the format itself is
                // discarded.
                formatMatch = formatLookup.keySet().stream().filter(s->formatString.startsWith(s+dateTimeSeparator)).findFirst();
                // Only whether ampm is empty matters later. The PM shift is decided from the input
                // literal's own suffix, not from which marker the format names.
                if (formatString.toUpperCase().contains("AM") ) {
                    ampm = " AM";
                } else if (formatString.toUpperCase().contains("PM")) {
                    ampm = " PM";
                }
            }
            if (formatMatch.isPresent()) {
                return createExpression(formatMatch, ampm,timeInput);
            } else {
                throw new ADSException(MessageCodes.GENERAL_ERROR);
            }
        }
    }

    private SQLPart createExpression(Optional<String> formatMatch, String ampm, SQLPart timeInput) {
        if (formatMatch.isPresent()) {
            String formatCode = formatLookup.get(formatMatch.get());
            // The result is the input's SQL and parameters wrapped in a new Expression, so the
            // rewritten time can be placed in it.
            SQLPart timeInputAmPm = new Expression( timeInput.SQL(), timeInput.parameters());

            if (!ampm.isEmpty()) {
                // The literal may be bound as a parameter or inlined in the SQL text; both are
                // rewritten the same way. An input with neither is left as it is.
                if (timeInput.parameters().size() != 0) {
                    String withAmPm = timeInput.parameters().get(0).value.toString();
                    // For example, "2001.01.01 01:30:00 PM" ends with PM and becomes "2001.01.01
                    // 13:30:00".
                    timeInputAmPm.parameters().get(0).value = getUpdatedDateTime(withAmPm, withAmPm.trim().toUpperCase().endsWith("PM"));
                } else if (!timeInput.SQL().isEmpty()) {
                    String withAmPm = timeInput.SQL();
                    timeInputAmPm = new Expression( getUpdatedDateTime(withAmPm, withAmPm.trim().toUpperCase().endsWith("PM")));
                }
            }

            // a time without seconds drops the seconds from the format
            if (!ampm.isEmpty() && StringUtils.countMatches(timeInput.parameters().isEmpty() ? timeInput.SQL() : (String) timeInput.parameters().get(0).value,":")== 1){
                formatCode = formatCode.replace(":SS","");
            }
            // The format code is bound as a "?" parameter and becomes $1 of the template.
            return convert.translate(timeInputAmPm, new ValueExpression("?", new StatementParameter(formatCode)));

        } else {
            throw new ADSException();
        }
    }

    /**
     * The input is expected to end in a three-character marker such as " PM", with the time after
     * the first space. A non-numeric hour makes Integer.parseInt throw NumberFormatException.
     */
    private String getUpdatedDateTime(String dateInput, boolean bAdjustTime) {
        // strip the trailing " AM" / " PM"
        String updated = dateInput.substring(0, dateInput.length() - 3);
        String time = StringUtils.substringAfter(updated, " ");
        String hours = StringUtils.substringBefore(time, ":");
        // Hours that are AM and not 12 are left as they are. "12:15 AM" gives 12 % 12 + 0 = 0, so
        // "00:15"; "12:15 PM" gives 0 + 12, so "12:15"; "03:00 PM" gives 15.
        if (bAdjustTime || "12".equals(hours)) {
            time = String.format("%02d", Integer.parseInt(hours) % 12 + (bAdjustTime ? 12 : 0)) + ":" + StringUtils.substringAfter(time, ":");
            updated = StringUtils.substringBefore(updated, " ") + " " + time;
        }
        return updated;
    }
}
