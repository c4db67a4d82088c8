/*
 * Describes a true/false connection property read from JSON. Its default is a primitive boolean,
 * so it can never be null and is false when the JSON omits it.
 */
package com.esri.insights.connector.jdbc.connection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BooleanProperty extends UserDefinedProperty<Boolean> {
    public BooleanProperty(
            @JsonProperty(value = "name") String name,
            @JsonProperty(value = "alias") String alias,
            @JsonProperty(value = "required") boolean isRequired,
            @JsonProperty(value = "default") boolean defaultValue) {
        super(name, alias, isRequired, defaultValue);
    }
}
