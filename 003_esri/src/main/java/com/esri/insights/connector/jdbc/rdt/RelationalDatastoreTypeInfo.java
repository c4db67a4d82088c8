/*
 * Carries one datastore type's id, display name and user-defined properties for JSON output, built
 * by Jackson from those three fields or from a ConnectionProperties. The two generic flags are not
 * stored; each call derives them again from the id through RelationalDatastoreTypes.fromId.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.connection.UserDefinedProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collections;
import java.util.List;

/**
 * Jackson serializable pojo that represents datastore type help info.
 */
public class RelationalDatastoreTypeInfo {

    private final String id;
    private final String name;
    private final List<UserDefinedProperty<?>> userDefinedProperties;

    public RelationalDatastoreTypeInfo(@JsonProperty("id") String id,
                                       @JsonProperty("name") String name,
                                       @JsonProperty("userDefinedProperties") List<UserDefinedProperty<?>> userDefinedProperties) {
        this.id = id;
        this.name = name;
        // Wraps the given list read-only, so callers of the getter cannot change it; a null list
        // fails here with a NullPointerException.
        this.userDefinedProperties = Collections.unmodifiableList(userDefinedProperties);
    }

    public RelationalDatastoreTypeInfo(ConnectionProperties connectionProperties) {
        this(connectionProperties.getId(), connectionProperties.getName(), connectionProperties.getProperties());
    }

    /**
     * Gets whether the particular datastore is generic
     *
     * @return is generic?
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("isCustom")
    public boolean isGeneric() {
        // fromId falls back to GENERIC for any id it does not know, so every non-builtin id
        // reports true, shown in JSON as isCustom; esri.snowflake maps to SNOWFLAKE and gives
        // false.
        return RelationalDatastoreTypes.fromId(id) == RelationalDatastoreTypes.GENERIC;
    }

    /**
     * Gets whether the particular datastore is generic internally
     *
     * @return is generic internally?
     */
    @JsonIgnore
    public boolean isGenericInternally() {
        // Kept out of JSON; true for esri.snowflake and esri.gbq as well as for custom ids.
        return RelationalDatastoreTypes.fromId(id).isGenericInternally();
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("userDefinedProperties")
    public List<UserDefinedProperty<?>> getUserDefinedProperties() {
        return userDefinedProperties;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    public String getName() {
        return name;
    }
}
