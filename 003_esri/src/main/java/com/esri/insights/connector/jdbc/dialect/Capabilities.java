/*
 * Lists the optional features a SQL dialect can declare. In JSON configuration each feature is
 * written as a readable phrase rather than as the constant name. getText and fromText map each
 * constant to its phrase and back, so configuration files name capabilities only by these phrases.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Capabilities
{
    WINDOW_FUNCTIONS("window functions"),
    WINDOW_FUNCTION_IN_WHERE("window function in where clause"),
    COMMON_TABLE_EXPRESSION("common table expression"),
    NAMED_PARAMETERS_COMMON_TABLE_EXPRESSION("named parameters in common table expression"),
    FLOAT_IN_PARTITION_BY("floating point numbers in partition by"),
    SPATIAL_SUPPORT("spatial support"),
    WRITE_BACK("write back"),
    PRIMARY_KEY_CONSTRAINT("support primary key constraint"),
    SINGLE_ROW_INSERT("single row insert"),
    REQUIRES_SCHEMA_IN_SQL("requires schema in sql"),
    SUPPORT_ALPHANUMERIC_INDEXES("support alphanumeric indexes"),
    SUPPORT_SPATIAL_INDEXES("support spatial indexes"),
    SUPPORT_JOIN_NUMBERS_STRING("support join operation between numbers and strings"),
    SUPPORT_ANGULAR_UNIT_SPATIAL_REFERENCE_SYSTEMS("support angular unit spatial reference systems"),
    WRITE_ON_FEATURESET_IMPORT("write on featureset import");

    /**
     * This is the phrase used in configuration. It must differ for each constant, or fromText
     * would only ever return the first match.
     */
    private final String text;

    Capabilities(String text)
    {
        this.text = text;
    }

    @JsonValue
    public String getText()
    {
        return text;
    }

    /**
     * Jackson uses this to read a capability. It scans the constants in declaration order and
     * compares with case-sensitive equals, so "Spatial Support" does not match "spatial support".
     * Null matches nothing.
     */
    @JsonCreator
    public static Capabilities fromText(String text)
    {
        for (final Capabilities clause : Capabilities.values())
        {
            if (clause.text.equals(text))
            {
                return clause;
            }
        }
        // Any phrase that matches no constant ends here as an invalid-config error, with the
        // offending text appended.
        throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "invalid capability:" + text);
    }
}
