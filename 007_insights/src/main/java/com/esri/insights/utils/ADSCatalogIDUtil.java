/*
 * Builds a field's catalog id by joining the catalog id and field name with a dot, e.g. "t1" and
 * "name" give "t1.name".
 */
package com.esri.insights.utils;

public class ADSCatalogIDUtil {
    private static final String FIELD_FORMAT = "%s.%s";

    public static String createCatalogIdForField(String catalogID, String fieldName) {
        return String.format(FIELD_FORMAT, catalogID, fieldName);
    }
}
