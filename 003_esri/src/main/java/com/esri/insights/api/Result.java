/*
 * Common interface for results, serialized by Jackson with an @type name property; empty values
 * are left out of the JSON.
 */
package com.esri.insights.api;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonView;

import javax.annotation.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public interface Result {

    /**
     * @return id of the connector that stores the result, or null if there is none.
     */
    @Nullable
    @JsonProperty("connectorId")
    String getConnectorId();

    @JsonView({RestApi.Visible.class})
    @JsonProperty(value = "type", access = JsonProperty.Access.READ_ONLY)
    default String getType() {
        // Reads the ResultType annotation of the runtime class and returns its name only when
        // typeVisibleInRestAPI is set. Otherwise it returns null, which NON_EMPTY inclusion drops
        // from the output. The property is read-only and appears only in the RestApi.Visible view.
        ResultType resultType = getClass().getAnnotation(ResultType.class);
        if (resultType != null && resultType.typeVisibleInRestAPI()) {
            return resultType.name();
        }
        return null;
    }
}
