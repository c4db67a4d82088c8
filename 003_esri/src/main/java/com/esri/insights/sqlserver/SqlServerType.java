/*
 * Names the SQL Server spatial types, using the text that appears in JSON, and maps generic field
 * types to SQL Server column type names. Jackson reads a value with fromString, which throws for
 * any text other than geometry or geography, and writes it through toString.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Field;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

public enum SqlServerType {
    GEOMETRY("geometry"),
    GEOGRAPHY("geography")
    ;

    /**
     * SMALLINT and OID both map to int, and SINGLE maps to float.
     */
    static Map<FieldType, String> ssTypes = Map.of(
            FieldType.DOUBLE, "float",
            FieldType.STRING, "nvarchar(max)",
            FieldType.INT, "int",
            FieldType.SMALLINT, "int",
            FieldType.SINGLE, "float",
            FieldType.GEOMETRY, "geometry",
            FieldType.DATE, "datetime2",
            FieldType.OID, "int"
    );

    private final String text;

    SqlServerType(String text) {
        this.text = text;
    }

    @JsonCreator
    public static SqlServerType fromString(String text) {
        for (SqlServerType n : SqlServerType.values()) {
            if (n.text.equals(text)) {
                return n;
            }
        }
        throw InsightsException.unknown("Unsupported type: " + text);
    }

    public static String of(Field f) {
        // A field type missing from ssTypes, such as TIME, gives null.
        return ssTypes.get(f.getType());
    }

    public String getText() {
        return text;
    }

    @Override
    @JsonValue
    public String toString() {
        return text;
    }

}
