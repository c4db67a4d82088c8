/*
 * Turns a suggested field name into a lowercase SQL Server field name. A name whose first
 * character is not a letter gets a letter prefix, and then goes through the ArcGIS name cleaner.
 * The result is passed to FieldUtils.getUniqueName with the other names, lowercased, and a length
 * cap.
 */
package com.esri.insights.sqlserver.dataset;

import com.esri.insights.api.utils.FieldUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SqlServerNameSanitizer {
    /**
     * Matches when the first character is anything but a Unicode letter, such as a digit or
     * underscore; an empty string never matches.
     */
    private static final Pattern FIRST_CHAR_IS_NOT_LETTER = Pattern.compile("^[^\\p{L}]");

    private static final char FIRST_CHAR = 'f';
    private static final int SQL_MAX_IDENTIFIER = 128;


    private SqlServerNameSanitizer() {
    }

    public static String getValidUnescapedFieldName(String name, Collection<String> otherFields) {
        return getValidUnescapedFieldName(name, otherFields, SQL_MAX_IDENTIFIER);
    }

    /**
     * @param maxLength if length is negative then will be calculated as SQL_MAX_IDENTIFIER - abs(maxLength)
     */
    public static String getValidUnescapedFieldName(String name, Collection<String> otherFields, int maxLength) {
        if (maxLength < 0) {
            // For example, -10 becomes 128 - 10 = 118, and -128 becomes 0, which the next check
            // rejects.
            maxLength = SQL_MAX_IDENTIFIER - Math.abs(maxLength);
        }
        if (maxLength <= 0) {
            throw new IllegalArgumentException("Effective max length must be greater than 0");
        }

        return FieldUtils.getUniqueName(
                cleanName(name).toLowerCase(Locale.ENGLISH),
                otherFields.stream().map(s -> s.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()),
                maxLength
        );
    }

    public static String cleanName(final String suggestion) {
        String name = suggestion;
        if (FIRST_CHAR_IS_NOT_LETTER.matcher(suggestion).find()) {
            // For example, "1abc" becomes "f1abc" before the ArcGIS cleaning.
            name = FIRST_CHAR + name;
        }
        return FieldUtils.ArcGISNameSanitizer.cleanName(name);
    }

}
