package com.esri.insights.connectors;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Helper class with functionality to determine date time format based on given sample of values
 *
 */
public class DateTimeFormatService {

    public static final String DIGITS = "DIGITS";

    public static final String DEFAULT_FORMAT = "MM-dd-yy";

    /**
     * Order matters because the first pattern that accepts every sample wins. A pattern only has
     * to parse a prefix of the value, so longer patterns come before shorter ones. Month-first
     * comes before day-first, so a value such as 07-11-22 resolves as month-first.
     */
    private static final String[] FORMATS = new String[]{
        "yy-MM-dd-hh:mm:ss.SSS-a", // time=2022-11-07 7:08:23.008 PM
        "yy-MM-dd-HH:mm:ss.SSS", // time=2022-11-07 19:08:23.008
        "MM-dd-yy-hh:mm:ss-a", // time=11-07-22 07:08:23 PM
        "MM-dd-yy-HH:mm:ss", // time=11-07-22 19:08:23
        "dd-MM-yy-hh:mm:ss-a", // time=07-11-22 07:08:23 PM
        "dd-MM-yy-HH:mm:ss", // time=07-11-22 19:08:23
        "yy-MM-dd-hh:mm:ss-a", // time=22-11-07 07:08:23 PM
        "yy-MM-dd-HH:mm:ss", // time=22-11-07 19:08:23
        "yy-dd-MM-hh:mm:ss-a", // time=22-07-11 07:08:23 PM
        "yy-dd-MM-HH:mm:ss", // time=22-07-11 19:08:23
        //alphabetic equivalents
        "MMM-dd-yy-hh:mm:ss-a", // time=Nov-07-22 07:08:23 PM
        "MMM-dd-yy-HH:mm:ss", // time=Nov-07-22 19:08:23
        "dd-MMM-yy-hh:mm:ss-a", // time=07-Nov-22 07:08:23 PM
        "dd-MMM-yy-HH:mm:ss", // time=07-Nov-22 19:08:23
        "yy-MMM-dd-hh:mm:ss-a", // time=22-Nov-07 07:08:23 PM
        "yy-MMM-dd-HH:mm:ss", // time=22-Nov-07 19:08:23

        //timestamps without seconds
        "MM-dd-yy-hh:mm-a", // time=11-07-22 07:08 PM
        "MM-dd-yy-HH:mm", // time=11-07-22 19:08
        "dd-MM-yy-hh:mm-a", // time=07-11-22 07:08 PM
        "dd-MM-yy-HH:mm", // time=07-11-22 19:08
        "yy-MM-dd-hh:mm-a", // time=22-11-07 07:08 PM
        "yy-MM-dd-HH:mm", // time=22-11-07 19:08
        "yy-dd-MM-hh:mm-a", // time=22-07-11 07:08 PM
        "yy-dd-MM-HH:mm", // time=22-07-11 19:08

        //timestamps with hours only
        "MM-dd-yy-hh-a", // time=11-07-22 07 PM
        "dd-MM-yy-hh-a", // time=07-11-22 07 PM
        "yy-MM-dd-hh-a", // time=22-11-07 07 PM
        "yy-dd-MM-hh-a", // time=22-07-11 07 PM

        "MM-dd-yy-HH", // time=11-07-22 19
        "dd-MM-yy-HH", // time=07-11-22 19
        "yy-MM-dd-HH", // time=22-11-07 19
        "yy-dd-MM-HH", // time=22-07-11 19

        //date formats without time
        "MMM-dd-yy", // time=Nov-07-22
        "dd-MMM-yy", // time=07-Nov-22
        "yy-MMM-dd", // time=22-Nov-07

        "MM-dd-yy", // time=11-07-22
        "dd-MM-yy", // time=07-11-22
        "yy-MM-dd", // time=22-11-07
        "yy-dd-MM", // time=22-07-11

        //time formats without dates
        "hh:mm:ss-a", // time=07:08:23 PM
        "HH:mm:ss", // time=19:08:23
        "hh:mm-a", // time=07:08 PM
        "HH:mm", // time=19:08
        "mm:ss", // time=08:23
    };

    /**
     * Each instance has its own SimpleDateFormat objects. These are not thread-safe, so one
     * instance should not be used by several threads at once. Non-lenient parsing rejects
     * out-of-range fields such as month 13.
     */
    private final List<SimpleDateFormat> dateFormatPool = Arrays.asList(FORMATS).stream().map(format -> {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        return dateFormat;
    }).collect(Collectors.toList());

    /**
     * Find matching JAVA date format based on given sample of values
     *
     * @param dateTexts sample of values
     * @return matching JAVA date format or default if there is no
     *         match
     */
    public String findJavaDateFormat(Iterable<String> dateTexts) {
        // An empty sample returns DEFAULT_FORMAT. The samples are iterated once per pattern, so
        // the Iterable must allow repeated iteration.
        boolean match = false;
        for (SimpleDateFormat format : dateFormatPool) {
            for (String record : dateTexts) {
                // A value made only of digits ends the search with DIGITS, but only if it is
                // reached before a sample fails the current pattern.
                if (NumberUtils.isDigits(record)) {
                    return DIGITS;
                }
                // Null or empty values do not parse, so match keeps its previous value.
                if (StringUtils.isNotEmpty(record)) {
                    match = parse(record, format);
                }
                if (!match && StringUtils.isNotEmpty(record)) {
                    break;
                }
            }
            if (match) {
                return format.toPattern();
            }
        }
        // No pattern accepted all of the samples.
        return DateTimeFormatService.DEFAULT_FORMAT;
    }

    private static boolean parse(String date, SimpleDateFormat df) {
        // This parse overload returns null on failure instead of throwing. Trailing text after the
        // parsed prefix is ignored.
        return date != null && df.parse(date, new ParsePosition(0)) != null;
    }

}
