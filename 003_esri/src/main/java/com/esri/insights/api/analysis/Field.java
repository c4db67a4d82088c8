/*
 * Read-only view of a dataset column: name, type, alias, role, child field names and length, plus
 * a FieldBuilder from getBuilderClone. Jackson writes name, type, alias, role and childFields
 * under the RestApi.Visible view.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

/**
 * the base field interface
 */
public interface Field {

    /**
     * provides the name of this field
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    String getName();

    /**
     * provides the type of this field
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("type")
    FieldType getType();

    @JsonView(RestApi.Visible.class)
    @JsonProperty("alias")
    String getAlias();

    @JsonView(RestApi.Visible.class)
    @JsonProperty("role")
    Role getRole();

    @JsonView(RestApi.Visible.class)
    @JsonProperty("childFields")
    List<String> getChildFields();

    /**
     * Has no JsonView, so whether it is written under a view depends on the mapper's default view
     * inclusion setting.
     */
    @JsonProperty("length")
    Integer getLength();

    @JsonIgnore
    FieldBuilder getBuilderClone();

}
