package com.esri.insights.api.catalog;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

/**
 * An {@link Entity} column which knows its name, id and type.
 */
public interface Column {
    /**
     * @return column id, unique within an {@link Table}.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("id")
    String getId();

    /**
     * @return column name as it appeared in the original data, not necessarily unique.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    String getName();

    /**
     * @return column type.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("type")
    FieldType getType();
}
