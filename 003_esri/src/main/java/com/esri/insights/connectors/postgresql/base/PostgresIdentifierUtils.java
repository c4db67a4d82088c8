package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.utils.FieldUtils;

import java.util.Set;

/**
 * Column names for PostgreSQL. A quoted identifier may hold any character but NUL and keeps its
 * case; it is at most 63 bytes long. The names returned here are unquoted: callers enquote them
 * when they write SQL.
 */
public final class PostgresIdentifierUtils {

    private static final int MAX_IDENTIFIER_LENGTH = 63;

    private PostgresIdentifierUtils() {
        throw new IllegalAccessError("utility");
    }

    /**
     * The name with the characters PostgreSQL cannot store in an identifier replaced by "_".
     */
    public static String getSanitizedFieldName(String name) {
        return name.replace('\0', '_');
    }

    /**
     * The sanitized name, cut to 63 bytes and made unique (ignoring case) against the other names,
     * e.g. "name" against {"Name"} gives "name1".
     */
    public static String getValidUnescapedFieldName(String name, Set<String> otherNames) {
        return FieldUtils.getUniqueName(getSanitizedFieldName(name), otherNames, MAX_IDENTIFIER_LENGTH);
    }
}
