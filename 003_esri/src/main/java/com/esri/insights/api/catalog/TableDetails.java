package com.esri.insights.api.catalog;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collection;
import java.util.List;

/**
 * Provides keys, indexes and columns associated with a {@link Table}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface TableDetails<C extends Column> {

    /**
     * @return {@code true} if one or more columns represent a geometry.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("hasGeometry")
    default boolean hasGeometry() {
        // Only columns that implement WithGeometry can count, and only when their geometry type
        // is not null. A plain Column never makes this true, and an empty column list gives false.
        return getColumns().stream().anyMatch(
                column -> column instanceof WithGeometry && ((WithGeometry) column).getGeometryType() != null);
    }

    /**
     * @return Identifiers of columns that constitute the primary key.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("keys")
    Collection<String> getKeys();

    /**
     * @return Available index information.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("indexInfo")
    Collection<? extends IndexInfo> getIndexInfo();


    /**
     * @return list of columns in this entity.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("columns")
    List<C> getColumns();
}
