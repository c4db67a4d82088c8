/*
 * Holds a hosted dataset description as Jackson reads and writes it. The constructor binds each
 * JSON property, and the getters, annotated with the same names, write those properties back out.
 * Entities are kept in a LinkedHashMap so their JSON order survives. That map is copied when it
 * comes in and again on every read, so callers can't change the stored map through the argument or
 * through getEntityMap. Subclasses supply the concrete type, while the connector id and value
 * equality are defined here.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import static com.esri.insights.api.utils.ListUtils.newList;

/**
 * Part of Hosted DTO set of classes. Do not change field names as they are mapped to JSON!
 */
public abstract class Hosted implements Result {

  private final String name;
  private final LinkedHashMap<String, HostedEntity> entityMap;
  private final Long created;
  private final State state;
  private final Error error;
  private final List<Warning> warnings;
  private final String table;
  private final Collection<RequiredItem> requiredItems;
  private final List<HostedField> fields;
  private final String flatViewEntity;

  public Hosted(
    @JsonProperty("name") String name,
    @JsonProperty("entities") Map<String, HostedEntity> entityMap,
    @JsonProperty("created") Long created,
    @JsonProperty("state") State state,
    @JsonProperty("error") Error error,
    @JsonProperty("warnings") List<Warning> warnings,
    @JsonProperty("table") String table,
    @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
    @JsonProperty("fields") List<HostedField> fields,
    @JsonProperty("flatViewEntity") String flatViewEntity) {
    // Only the name is checked here; a missing name fails construction with a NullPointerException
    // carrying this message.
    this.name = Objects.requireNonNull(name, "hosted single missing name");
    // The entities map must not be null, because the LinkedHashMap copy constructor throws on a
    // null argument.
    this.entityMap = new LinkedHashMap<>(entityMap);
    this.created = created;
    this.state = state;
    this.error = error;
    this.warnings = newList(warnings);
    this.table = table;
    this.requiredItems = newList(requiredItems);
    this.fields = newList(fields);
    this.flatViewEntity = flatViewEntity;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("entities")
  public Map<String, HostedEntity> getEntityMap() {
    return new LinkedHashMap<>(entityMap);
  }

  @JsonProperty("created")
  public Long getCreated() {
    return created;
  }

  @JsonProperty("state")
  public State getState() {
    return state;
  }

  @JsonProperty("error")
  public Error getError() {
    return error;
  }

  @JsonProperty("warnings")
  public List<Warning> getWarnings() {
    return newList(warnings);
  }

  @JsonProperty("table")
  public String getTable() {
    return table;
  }

  @JsonProperty("requiredItems")
  public Collection<RequiredItem> getRequiredItems() {
    return newList(requiredItems);
  }

  @JsonProperty("fields")
  public List<HostedField> getFields() {
    return newList(fields);
  }

  @JsonProperty("flatViewEntity")
  public String getFlatViewEntity() {
    return flatViewEntity;
  }

  /**
   * Returns the same fixed id for every subclass, and LegacyDatasetMigrationUtil copies it onto
   * the upgraded dataset.
   */
  @Override
  @Nullable
  public String getConnectorId() {
    return "arcgis-relational-datastore";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so two different subclasses with identical properties
    // are never equal.
    if (o == null || getClass() != o.getClass()) return false;
    Hosted hosted = (Hosted) o;
    // Compares through the getters, so the entity map comparison works on fresh copies; state is
    // compared by reference with ==.
    return Objects.equals(getName(), hosted.getName()) &&
      Objects.equals(getEntityMap(), hosted.getEntityMap()) &&
      Objects.equals(getCreated(), hosted.getCreated()) &&
      getState() == hosted.getState() &&
      Objects.equals(getError(), hosted.getError()) &&
      Objects.equals(getWarnings(), hosted.getWarnings()) &&
      Objects.equals(getTable(), hosted.getTable()) &&
      Objects.equals(getRequiredItems(), hosted.getRequiredItems()) &&
      Objects.equals(getFields(), hosted.getFields()) &&
      Objects.equals(getFlatViewEntity(), hosted.getFlatViewEntity());
  }

  @Override
  public int hashCode() {
    // Hashes the same ten properties that equals compares, which keeps the two consistent.
    return Objects.hash(getName(), getEntityMap(), getCreated(), getState(), getError(), getWarnings(), getTable(), getRequiredItems(), getFields(), getFlatViewEntity());
  }
}
