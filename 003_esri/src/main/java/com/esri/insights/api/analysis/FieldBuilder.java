/*
 * Fluent builder for Field: each with-method returns a builder for chaining, and build produces
 * the Field. Its JSON names match those of Field, plus format, which Field has no getter for.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public interface FieldBuilder {

    @JsonProperty("name")
    FieldBuilder withName(String name);

    @JsonProperty("type")
    FieldBuilder withType(FieldType type);

    @JsonProperty("alias")
    FieldBuilder withAlias(String alias);

    @JsonProperty("role")
    FieldBuilder withRole(Role role);

    @JsonProperty("childFields")
    FieldBuilder withChildFields(List<String> childFields);

    @JsonProperty("length")
    FieldBuilder withLength(Integer length);

    @JsonProperty("format")
    FieldBuilder withFormat(Format format);

    Field build();
}
