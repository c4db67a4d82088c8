/*
 * Describes a text connection property whose default is the string given in the JSON, or null when
 * that default is absent.
 */
package com.esri.insights.connector.jdbc.connection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StringProperty extends UserDefinedProperty<String> {
    public StringProperty(
            @JsonProperty(value = "name") String name,
            @JsonProperty(value = "alias") String alias,
            @JsonProperty(value = "required") boolean isRequired,
            @JsonProperty(value = "default") String defaultValue) {
        super(name, alias, isRequired, defaultValue);
    }
}
