package com.esri.insights.api.catalog;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;

/**
 * Represents a table in the database.
 */
@JsonPropertyOrder({"schema", "id", "name"})
public interface Table {

    /**
     * @return table id, a short alphanumeric identifier unique within the containing model.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("id")
    String getId();

    /**
     * @return string identifying a database schema portion of this table name if available.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("schema")
    String getSchema();

    /**
     * @return the name of the table in the underlying database. The name may be localized without guarantee
     * of uniqueness.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    String getName();

}
