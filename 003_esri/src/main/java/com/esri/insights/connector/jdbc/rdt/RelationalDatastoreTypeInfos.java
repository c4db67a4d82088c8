/*
 * Wraps all datastore type infos into a single JSON object under the relationalDatastoreTypes key,
 * for the visible REST view.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collections;
import java.util.List;

/**
 * Jackson serializable pojo that represents all datastore type helper info.
 */
public class RelationalDatastoreTypeInfos {

    private final List<RelationalDatastoreTypeInfo> relationalDatastoreTypes;

    public RelationalDatastoreTypeInfos(@JsonProperty("relationalDatastoreTypes") List<RelationalDatastoreTypeInfo> relationalDatastoreTypes) {
        // A read-only wrapper keeps callers of the getter from altering the list; a null argument
        // fails here.
        this.relationalDatastoreTypes = Collections.unmodifiableList(relationalDatastoreTypes);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("relationalDatastoreTypes")
    public List<RelationalDatastoreTypeInfo> getRelationalDatastoreTypes() {
        return relationalDatastoreTypes;
    }
}
