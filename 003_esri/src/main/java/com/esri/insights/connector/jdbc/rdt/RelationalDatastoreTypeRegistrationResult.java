package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

/**
 * Pojo that represent the result of creation of generic relational datastore type.
 */
public class RelationalDatastoreTypeRegistrationResult extends RelationalDatastoreTypeInfo {

    private final boolean serverRestartRequired;

    public RelationalDatastoreTypeRegistrationResult(RelationalDatastoreTypeInfo relationalDatastoreTypeInfo,
                                                     boolean serverRestartRequired) {
        // Only id, name and properties carry over. Fields of a subclass, such as requiresSchema,
        // are not kept.
        super(relationalDatastoreTypeInfo.getId(), relationalDatastoreTypeInfo.getName(),
                relationalDatastoreTypeInfo.getUserDefinedProperties());
        this.serverRestartRequired = serverRestartRequired;
    }

    /**
     * Indicates whether server restart is required
     *
     * @return is restart required?
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("serverRestartRequired")
    public boolean isServerRestartRequired() {
        return serverRestartRequired;
    }
}
