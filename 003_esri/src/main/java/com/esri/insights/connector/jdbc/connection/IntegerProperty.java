/*
 * Describes a whole-number connection property. Its default is a boxed Integer, so it may be null
 * when the JSON leaves it out.
 */
package com.esri.insights.connector.jdbc.connection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IntegerProperty extends UserDefinedProperty<Integer> {
    public IntegerProperty(
            @JsonProperty(value = "name") String name,
            @JsonProperty(value = "alias") String alias,
            @JsonProperty(value = "required") boolean isRequired,
            @JsonProperty(value = "default") Integer defaultValue) {
        super(name, alias, isRequired, defaultValue);
    }
}
