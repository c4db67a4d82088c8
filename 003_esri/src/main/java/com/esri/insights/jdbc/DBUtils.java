/*
 * Lowercases a name, strips characters not allowed in a column identifier, then hands it with the
 * given fields' internal names to Utils.getUniqueNameFor using underscore suffixes.
 */
package com.esri.insights.jdbc;

import com.esri.insights.Utils;
import com.esri.insights.api.analysis.InternalField;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class DBUtils {

    /**
     * Matches leading digits or any character other than a lowercase letter, digit or underscore;
     * since input is lowercased first, "9Ab-c" becomes "abc".
     */
    private static final Pattern RE_IDENTIFIER = Pattern.compile("^[0-9]*|[^a-z0-9_]");

    private DBUtils() {
    }

    public static String generateSanitizedColumnName(String name, List<? extends InternalField> fields) {
        name = RE_IDENTIFIER.matcher(name.toLowerCase()).replaceAll("");

        return Utils.getUniqueNameFor(
                name,
                fields.stream().map(InternalField::getInternalName).collect(Collectors.toSet()),
                Utils.Suffixer.UNDERSCORE
        );
    }
}
