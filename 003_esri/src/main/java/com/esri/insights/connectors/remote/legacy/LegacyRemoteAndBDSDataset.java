/*
 * Represents a legacy saved dataset result as a map from entity key to LegacyEntity, shared by
 * three concrete result types that differ only in the type name they register under. Each subclass
 * binds JSON to its own constructor; unknown properties are ignored when reading and null values
 * are skipped when writing. All three report the same connector id as the add-remote-layer tool
 * parameters.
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
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * For remote and BDS the layout is exactly the same.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class LegacyRemoteAndBDSDataset implements Result {

  @SuppressWarnings("WeakerAccess")
  private final Map<String, LegacyEntity> entities;

  /**
   * The HashMap copy constructor copies the given mappings, so later changes to the caller's map
   * don't reach this object; a null map throws NullPointerException here.
   */
  LegacyRemoteAndBDSDataset(final Map<String, LegacyEntity> entities) {
    this.entities = new HashMap<>(entities);
  }

  @JsonProperty("entities")
  public Map<String, LegacyEntity> getEntities() {
    return entities;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // The getClass comparison means a remote and a bds dataset with identical entities are not
    // equal.
    if (o == null || getClass() != o.getClass()) return false;
    final LegacyRemoteAndBDSDataset that = (LegacyRemoteAndBDSDataset) o;
    return Objects.equals(getEntities(), that.getEntities());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getEntities());
  }

  @Override
  public @Nullable String getConnectorId() {
    return "remote-connector";
  }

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
