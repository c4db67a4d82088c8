/*
 * Jackson-bound description of one field in the Enrich response; unknown JSON properties are
 * ignored. EnrichService matches fullName, ignoring case, against the requested variable names. It
 * uses name to read attribute values from result features, and takes alias and type for the output
 * field definition.
 */
package com.esri.insights.geoenrichment;

import com.esri.insights.api.FieldType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrichField {

    private final String name;
    private final String alias;
    private final String fullName;
    private final FieldType type;

    public EnrichField(@JsonProperty("name") String name,
                       @JsonProperty("alias") String alias,
                       @JsonProperty("fullName") String fullName,
                       @JsonProperty("type") FieldType type) {
        this.name = name;
        this.alias = alias;
        this.fullName = fullName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getFullName() {
        return fullName;
    }

    public FieldType getType() {
        return type;
    }
}
