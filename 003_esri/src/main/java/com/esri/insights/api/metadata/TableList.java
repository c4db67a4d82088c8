/*
 * Wraps a list of tables for the REST response, serialized under the "tables" key for the Visible
 * view.
 */
package com.esri.insights.api.metadata;

import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

public class TableList<T extends Table> {
    private final List<T> tables;

    public TableList(List<T> tables) {
        // The input list is passed through ListUtils.newList on construction, and again on every
        // read in getTables, so the field is never handed out as-is.
        this.tables = ListUtils.newList(tables);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("tables")
    public List<T> getTables() {
        return ListUtils.newList(tables);
    }
}
