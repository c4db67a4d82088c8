/*
 * Reads legacy dataset results stored under the result type names "remote", "RemoteDatasetImpl"
 * and "bds" into a map of entities keyed by string. The three nested subclasses differ only in
 * their result type name, and each tells Jackson to deserialize as itself. Unknown JSON properties
 * are ignored. All of them report the same connector id as RemoteDataset.
 */
package com.esri.insights.connectors.remote.legacy;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegacyRemoteAndBDSDataset implements Result {
    private Map<String, LegacyEntity> entities;

    /**
     * The map is copied into a new HashMap, so a null map makes this throw NullPointerException.
     */
    LegacyRemoteAndBDSDataset(Map<String, LegacyEntity> entities) {
        this.entities = new HashMap<>(entities);
    }

    /**
     * Returns the internal map itself, so changes made by a caller show up in this object.
     */
    public Map<String, LegacyEntity> getEntities() {
        return entities;
    }

    @Nullable
    @Override
    public String getConnectorId() {
        return "remote-connector";
    }

    /**
     * Deserializing as this class keeps Jackson from looking for another concrete type for a value
     * declared with this type.
     */
    @JsonDeserialize(as = SerializedAsRemote.class)
    @ResultType(name = "remote")
    public static class SerializedAsRemote extends LegacyRemoteAndBDSDataset {
        public SerializedAsRemote(@JsonProperty("entities") Map<String, LegacyEntity> entities) {
            super(entities);
        }
    }

    @JsonDeserialize(as = SerializedAsRemoteDatasetImpl.class)
    @ResultType(name = "RemoteDatasetImpl")
    public static class SerializedAsRemoteDatasetImpl extends LegacyRemoteAndBDSDataset {
        public SerializedAsRemoteDatasetImpl(@JsonProperty("entities") Map<String, LegacyEntity> entities) {
            super(entities);
        }
    }

    @JsonDeserialize(as = BDS.class)
    @ResultType(name = "bds")
    public static class BDS extends LegacyRemoteAndBDSDataset {
        public BDS(@JsonProperty("entities") Map<String, LegacyEntity> entities) {
            super(entities);
        }
    }
}
