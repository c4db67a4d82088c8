package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.sqlserver.dataset.SqlServerNameSanitizer;

import java.util.Locale;
import java.util.Set;

/**
 * Column names for PostgreSQL that are valid without quotes: lower case letters, digits and "_",
 * starting with a letter, at most 63 bytes long. Some callers still enquote them when they write SQL,
 * others write them as they are.
 */
public final class PostgresIdentifierUtils {

    private static final int MAX_IDENTIFIER_LENGTH = 63;

    private PostgresIdentifierUtils() {
        throw new IllegalAccessError("utility");
    }

    /**
     * The name in lower case, with a leading non-letter prefixed by "f" and other characters than
     * letters, digits and "_" replaced by "_", e.g. "1st Name" gives "f1st_name".
     */
    public static String getSanitizedFieldName(String name) {
        return SqlServerNameSanitizer.cleanName(name).toLowerCase(Locale.ENGLISH);
    }

    /**
     * The sanitized name, cut to 63 bytes and made unique (ignoring case) against the other names,
     * e.g. "Name" against {"name"} gives "name1".
     */
    public static String getValidUnescapedFieldName(String name, Set<String> otherNames) {
        return FieldUtils.getUniqueName(getSanitizedFieldName(name), otherNames, MAX_IDENTIFIER_LENGTH);
    }
}
