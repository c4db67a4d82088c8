/*
 * Guesses which of a fixed, ordered list of Java date patterns fits every non-empty text in a
 * sample, and rewrites such a pattern into a database's own date tokens. The nested initializer
 * builds the pattern list once into an insertion-ordered map. findJavaDateFormat walks that map in
 * order and returns the first key that parses all texts, so list order decides between patterns
 * that fit equally well. A returned key can then go to toDatabaseFormat, which handles the letters
 * the keys use (h, H, s, m, a, .S, y, runs of M, d).
 */
package com.esri.insights.connectors;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Detects the Java date format of date texts and converts Java date formats to database formats
 */
public final class DateTimeFormatService {

    /**
     * Constant for field types that are presumed to be digits
     */
    public static final String DIGITS = "DIGITS";
    /**
     * Fallback returned by findJavaDateFormat when no pattern in the pool fits the sample.
     */
    public static final String DEFAULT_FORMAT = "M-d-y";

    // DATE_TIME_PLACEHOLDERS
    private static final String HOUR12 = "${1}";
    private static final String HOUR24 = "${2}";
    private static final String SECOND = "${3}";
    private static final String MINUTE = "${4}";
    private static final String AM_PM = "${5}";
    private static final String FRACTIONAL_SECOND = "${6}";
    private static final String YEAR_FOUR_DIGIT = "${7}";
    private static final String YEAR_TWO_DIGIT = "${8}";
    private static final String MONTH_FULL = "${9}";
    private static final String MONTH_SHORT = "${10}";
    private static final String MONTH_NUMERIC = "${11}";
    private static final String DAY = "${12}";

    /**
     * Keyed by the Java pattern string; a LinkedHashMap keeps the order in which Initializer adds
     * patterns, and that is the order in which they are tried.
     */
    private static final Map<String, DateTimeFormatter> dateFormatPool = Initializer.initialize();

    /**
     * Throwing here makes even a reflective constructor call fail, not just ordinary construction.
     */
    private DateTimeFormatService() {
        throw new IllegalAccessError("Utility Class");
    }

    /**
     * Works in two passes: first each Java letter or letter run becomes a numbered placeholder,
     * then each placeholder becomes the database token. Going through placeholders stops a
     * database token from being rewritten by a later letter step, such as an hour token containing
     * 'm' being hit by the minute step. Example: 'y-M-d-H:m:s' becomes
     * '${8}-${11}-${12}-${2}-${4}-${3}', then the two-digit year, numeric month, day, 24-hour,
     * minute and second tokens joined by '-'.
     */
    public static String toDatabaseFormat(String javaFormat, DatabaseDateFormat databaseFormat) {
        // Colons become dashes before anything else, so time parts come out dash-separated like
        // the date parts.
        String dbFormat = javaFormat.replace(":", "-");
        // Placeholders hold only '$', braces and digits, so no later single-letter replacement can
        // touch one already inserted.
        dbFormat = dbFormat.replace("h", HOUR12);
        dbFormat = dbFormat.replace("H", HOUR24);
        dbFormat = dbFormat.replace("s", SECOND);
        dbFormat = dbFormat.replace("m", MINUTE);
        dbFormat = dbFormat.replace("a", AM_PM);
        // Runs after 's' has already become a placeholder, so 's.S' ends as the second
        // placeholder, a dash and the fractional placeholder.
        dbFormat = dbFormat.replace(".S", "-" + FRACTIONAL_SECOND);
        dbFormat = dbFormat.replace("y", YEAR_TWO_DIGIT);
        // The longest month run is replaced first; doing 'M' first would break 'MMMM' into four
        // numeric-month placeholders.
        dbFormat = dbFormat.replace("MMMM", MONTH_FULL);
        dbFormat = dbFormat.replace("MMM", MONTH_SHORT);
        dbFormat = dbFormat.replace("M", MONTH_NUMERIC);
        dbFormat = dbFormat.replace("d", DAY);

        // '${1}' cannot hit '${10}' or '${11}' because its closing brace must follow the 1
        // directly.
        dbFormat = dbFormat.replace(HOUR12, databaseFormat.getHour12());
        dbFormat = dbFormat.replace(HOUR24, databaseFormat.getHour24());
        dbFormat = dbFormat.replace(SECOND, databaseFormat.getSecond());
        dbFormat = dbFormat.replace(MINUTE, databaseFormat.getMinute());
        dbFormat = dbFormat.replace(AM_PM, databaseFormat.getAmpm());
        dbFormat = dbFormat.replace(FRACTIONAL_SECOND, databaseFormat.getFractionalSecond());
        dbFormat = dbFormat.replace(YEAR_FOUR_DIGIT, databaseFormat.getYear4Digit());
        dbFormat = dbFormat.replace(YEAR_TWO_DIGIT, databaseFormat.getYear2Digit());
        dbFormat = dbFormat.replace(MONTH_FULL, databaseFormat.getFullMonth());
        dbFormat = dbFormat.replace(MONTH_SHORT, databaseFormat.getShortMonth());
        dbFormat = dbFormat.replace(MONTH_NUMERIC, databaseFormat.getNumericMonth());
        dbFormat = dbFormat.replace(DAY, databaseFormat.getDay());

        return dbFormat;
    }

    /**
     * Tries each pooled pattern in order and returns the key of the first one that parses every
     * non-empty text; a failing text ends that pattern's pass at once. An all-digit text returns
     * DIGITS only when some pattern's pass reaches it before a failing text, so ['abc', '123']
     * fails on 'abc' every time and yields DEFAULT_FORMAT. A sample of only empty or null texts
     * also yields DEFAULT_FORMAT, since match is never set true.
     */
    public static String findJavaDateFormat(Iterable<String> dateTexts) {
        boolean match = false;
        for (Map.Entry<String, DateTimeFormatter> e : dateFormatPool.entrySet()) {
            DateTimeFormatter format = e.getValue();
            for (String record : dateTexts) {
                // isDigits is false for null and empty input, so those fall through to the
                // emptiness check below.
                if (NumberUtils.isDigits(record)) {
                    return DIGITS;
                }
                // Empty or null texts are not parsed and are skipped.
                if (StringUtils.isEmpty(record)) {
                    continue;
                }
                match = parse(record, format);
                if (!match) {
                    break;
                }
            }
            // match holds the result for the last non-empty text checked; since a failed parse
            // breaks out, true here means every non-empty text parsed.
            if (match) {
                return e.getKey();
            }
        }
        return DEFAULT_FORMAT;
    }

    /**
     * Only a DateTimeParseException counts as a miss; DateTimeFormatter.parse also resolves the
     * parsed fields, so text that fits the layout but does not resolve is a miss too.
     */
    private static boolean parse(String date, DateTimeFormatter df) {
        if (date != null) {
            try {
                df.parse(date);
                return true;
            } catch (DateTimeParseException e) {
                // not parseable with this format
            }
        }
        return false;
    }

    private static class Initializer {
        /**
         * Patterns with a fractional second; the builder does not receive their 'S' as a pattern
         * letter but replaces it with a parser for 1 to 9 fraction digits.
         */
        private static final String[] FORMATS_WITH_MILLISECONDS = new String[]{
                "y-M-d-h:m:s.S-a",
                "y-M-d-H:m:s.S"
        };
        /**
         * Tried after the fractional patterns and in this order, longer shapes before shorter
         * ones, so a text that fits several shapes gets the first one listed.
         */
        private static final String[] FORMATS = new String[]{
                "M-d-y-h:m:s-a",
                "M-d-y-H:m:s",
                "d-M-y-h:m:s-a",
                "d-M-y-H:m:s",
                "y-M-d-h:m:s-a",
                "y-M-d-H:m:s",
                "y-d-M-h:m:s-a",
                "y-d-M-H:m:s",
                "MMM-d-y-h:m:s-a",
                "MMM-d-y-H:m:s",
                "d-MMM-y-h:m:s-a",
                "d-MMM-y-H:m:s",
                "y-MMM-d-h:m:s-a",
                "y-MMM-d-H:m:s",
                "MMMM-d-y-h:m:s-a",
                "MMMM-d-y-H:m:s",
                "d-MMMM-y-h:m:s-a",
                "d-MMMM-y-H:m:s",
                "y-MMMM-d-h:m:s-a",
                "y-MMMM-d-H:m:s",
                "M-d-y-h:m-a",
                "M-d-y-H:m",
                "d-M-y-h:m-a",
                "d-M-y-H:m",
                "y-M-d-h:m-a",
                "y-M-d-H:m",
                "y-d-M-h:m-a",
                "y-d-M-H:m",
                "M-d-y-h-a",
                "d-M-y-h-a",
                "y-M-d-h-a",
                "y-d-M-h-a",
                "M-d-y-H",
                "d-M-y-H",
                "y-M-d-H",
                "y-d-M-H",
                "MMM-d-y",
                "d-MMM-y",
                "y-MMM-d",
                "MMMM-d-y",
                "d-MMMM-y",
                "y-MMMM-d",
                "M-d-y",
                "d-M-y",
                "y-M-d",
                "y-d-M",
                "h:m:s-a",
                "H:m:s",
                "h:m-a",
                "H:m",
                "m:s"
        };

        /**
         * Both loops fill one LinkedHashMap, so fractional patterns come first in lookup order.
         * Parsing ignores case and reads month names and AM/PM in English whatever the default
         * locale is.
         */
        static Map<String, DateTimeFormatter> initialize() {
            final Map<String, DateTimeFormatter> map = new LinkedHashMap<>();
            Arrays.stream(FORMATS_WITH_MILLISECONDS).forEach(f -> {
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive()
                        .appendPattern(f.replaceAll("(S-a)|S", ""))
                        .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, false);
                // The AM/PM marker removed above is appended again after the fraction, keeping the
                // text order.
                if (f.contains("a")) {
                    builder.appendPattern("-a");
                }
                // Stored under the original pattern, so callers get back the form with '.S' that
                // toDatabaseFormat converts.
                map.put(f, builder.toFormatter(Locale.ENGLISH));
            });
            Arrays.stream(FORMATS).forEach(f -> {
                final DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive()
                        .appendPattern(f);
                map.put(f, builder.toFormatter(Locale.ENGLISH));
            });
            return map;
        }
    }

}
