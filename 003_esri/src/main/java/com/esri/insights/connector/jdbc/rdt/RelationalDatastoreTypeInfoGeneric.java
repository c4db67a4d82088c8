/*
 * Extends the type info with a requiresSchema flag, read straight from JSON by the annotated
 * constructor or taken from whether the SQL dialect supports REQUIRES_SCHEMA_IN_SQL; id, name and
 * properties stay with the parent.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.connection.UserDefinedProperty;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

/**
 * This is extension of {@link RelationalDatastoreTypeInfo} to provide extra generic
 * type information.
 */
public class RelationalDatastoreTypeInfoGeneric extends RelationalDatastoreTypeInfo {

    /**
     * Final and set in both constructors, so the value exposed under requiresSchema never changes
     * after construction.
     */
    private final boolean requiresSchema;

    public RelationalDatastoreTypeInfoGeneric(@JsonProperty("id") String id,
                                              @JsonProperty("name") String name,
                                              @JsonProperty("userDefinedProperties") List<UserDefinedProperty<?>> userDefinedProperties,
                                              @JsonProperty("requiresSchema") boolean requiresSchema) {
        super(id, name, userDefinedProperties);
        this.requiresSchema = requiresSchema;
    }

    public RelationalDatastoreTypeInfoGeneric(ConnectionProperties connectionProperties,
                                              SQLDialect dialect) {
        super(connectionProperties);
        // The dialect must be non-null since it is queried directly; the flag is fixed here and
        // not read from the dialect again later.
        this.requiresSchema = dialect.supportCapability(Capabilities.REQUIRES_SCHEMA_IN_SQL);
    }

    /**
     * Gets if particular datastore requires schema
     *
     * @return requires schema?
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("requiresSchema")
    public boolean requiresSchema() {
        return requiresSchema;
    }
}
