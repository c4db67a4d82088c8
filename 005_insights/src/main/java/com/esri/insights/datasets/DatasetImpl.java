/*
 * Holds the state shared by dataset implementations: fields, entities, name and id, progress,
 * error and warnings, state, creation time, usage ids, required items and managed entities.
 * Jackson builds it through the annotated constructor, injecting the Workspace instead of reading
 * it from JSON and replacing nulls with empty collections or STATIC. Loading runs setInProgress,
 * then done or failed: progress set with no error means in progress, and done clears progress and
 * fixes the creation time once. Feature counting and extraction are left to subclasses, and
 * validate does nothing here.
 */
package com.esri.insights.datasets;

import com.esri.insights.Context;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

abstract class DatasetImpl<T extends Dataset.Field>
    implements Dataset<T> {

  // entities
  @JsonProperty
  Map<String, Entity> entities;
  // fields
  final List<T> fields;
  protected State state;
  // name of flat view entity
  @JsonProperty
  @JsonView(View.Internal.class)
  String flatViewEntity;

  private String name;
  private String id;
  private Long created;
  private Integer progress;
  private Error error;
  private List<Warning> warnings;
  private Workspace workspace;
  private final Collection<String> usageIds;
  private Collection<RequiredItem> requiredItems;
  protected Set<String> managedEntities;

  DatasetImpl(@JsonProperty("id") String id,
              @JsonProperty("name") String name,
              @JsonProperty("fields") List<T> fields,
              @JsonProperty("flatViewEntity") String flatViewEntity,
              @JsonProperty("entities") Map<String, Entity> entities,
              @JsonProperty("created") Long created,
              @JsonProperty("progress") Integer progress,
              @JsonProperty("error") Error error,
              @JsonProperty("warnings") List<Warning> warnings,
              @JsonProperty("state") State state,
              @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
              @JsonProperty("usageIds") Collection<String> usageIds,
              @JsonProperty("managedEntities") Set<String> managedEntities,
              @JacksonInject Workspace workspace) {
    this.id = id;
    this.name = name;
    // The fields list is kept as given, not copied, so a caller that passes a list shares it with
    // the dataset; null becomes an empty list.
    this.fields = fields != null ? fields : new ArrayList<>();
    // Id of the entity that fromJson strips when asked to exclude the flat view.
    this.flatViewEntity = flatViewEntity;
    // Entities are keyed by entity id; the LinkedHashMap default keeps insertion order when
    // iterating.
    this.entities = entities != null ? entities : new LinkedHashMap<>();
    this.created = created;
    this.progress = progress;
    this.error = error;
    // Warnings may stay null; warning() creates the list on first use.
    this.warnings = warnings;
    // A missing state means STATIC, which also covers unknown symbols that State.forSymbol turns
    // into null.
    this.state = state != null ? state : State.STATIC;
    this.workspace = workspace;
    this.requiredItems = requiredItems != null ? new ArrayList<>(requiredItems) : new ArrayList<>();
    this.usageIds = usageIds != null ? new ArrayList<>(usageIds) : new ArrayList<>();
    this.managedEntities = managedEntities != null ? new HashSet<>(managedEntities) : new HashSet<>();
  }

  @Override
  public Workspace getWorkspace() {
    return workspace;
  }

  @Override
  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  public List<T> getFields() {
    return fields;
  }

  public List<String> getFieldNames() {
    return fields.stream().map(Field::getName).collect(Collectors.toList());
  }

  // no-op: folders are derived from the fields' child fields
  public void setFolders(Map<String, List<String>> folders) {
  }

  public Map<String, List<String>> getFolders() {
    // Maps each field that has child fields from its name to those children; returns null when no
    // field has any, so the NON_NULL mapper leaves "folders" out. Two such fields with the same
    // name make toMap throw IllegalStateException.
    Map<String, List<String>> folders = fields.stream().filter(f -> !f.getChildFields().isEmpty())
        .collect(Collectors.toMap(Dataset.Field::getName, Dataset.Field::getChildFields));
    return folders.size() > 0 ? folders : null;
  }

  public void addField(T field) {
    fields.add(field);
  }

  @Override
  public boolean isInProgress() {
    // A recorded error ends in-progress status even while progress is still set.
    return progress != null && getError() == null;
  }

  @Override
  public void setInProgress() {
    setProgress(Progress.LOADING);
  }

  @Override
  public void done() {
    // Clearing progress is what turns isInProgress false after a successful load.
    setProgress(null);
    setTimestamp();
  }

  @Override
  public Integer getProgress() {
    return progress;
  }

  @Override
  public void setProgress(Integer progress) {
    this.progress = progress;
  }

  public void setTimestamp() {
    // Keeps the first timestamp, so calling done() again does not move the creation time.
    if (this.created == null) {
      this.created = Instant.now().toEpochMilli();
    }
  }

  @Override
  public Long getTimestamp() {
    // Live datasets report no creation time, so JSON omits it, but the stored value is kept.
    return state != State.LIVE ? created : null;
  }

  @Override
  public void setTimestamp(Long timeStamp) {
    this.created = timeStamp;
  }

  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Compares display names with equals, so a field cannot be found here by internal name or alias.
   */
  public T getField(String name) {
    //noinspection unchecked
    return (T) fields.stream()
        .filter(f -> f.getName().equals(name))
        .collect(StreamUtils.exactlyOne(() -> new FieldNotFoundException(name)));
  }

  public boolean hasField(String name) {
    return fields.stream().anyMatch(f -> f.getName().equals(name));
  }

  @Override
  public Error getError() {
    return error;
  }

  @Override
  public List<Warning> getWarnings() {
    return warnings;
  }

  public void failed(InsightsException ex) {
    // Replaces any earlier error; the numeric code comes from the exception's log code.
    error = new Error(ex.getLogCode().getCode(), ex.getMessage(), ex.getParams());
  }

  @Override
  public void warning(Warning warning) {
    if (warnings == null) {
      warnings = new ArrayList<>();
    }
    warnings.add(warning);
  }

  @Override
  public Dataset.Type getType() {
    return  null;
  }  
  
  public State getState() {
    return state;
  }

  @Override
  public void setState(State state) {
    this.state = state;
  }

  @Override
  public State computeState(State outputState) {
    // This dataset's state is the receiver: STATIC here with LIVE passed in gives MIXED.
    return getState().apply(outputState);
  }

  @Override
  public void validate(Context context) throws Exception {
    // no validation by default
  }

  @Override
  public void trackUsage(String usageId) {
    // Null and empty ids are ignored; a repeated id is stored again, since usageIds is a list.
    if (!StringUtils.isEmpty(usageId)) {
      usageIds.add(usageId);
    }
  }

  @Override
  public Collection<String> getUsageIds() {
    return usageIds;
  }

  @Override
  public Collection<RequiredItem> getRequiredItems() {
    return requiredItems;
  }

  @Override
  public void setRequiredItems(Collection<RequiredItem> requiredItems) {
    this.requiredItems = requiredItems != null ? new ArrayList<>(requiredItems) : new ArrayList<>();
  }

  @Override
  public Set<String> getManagedEntities() {
    return managedEntities;
  }

  @Override
  public void setManagedEntities(Set<String> managedEntities) {
    // Stores the given set itself, not a copy as the constructor makes.
    this.managedEntities = managedEntities;
  }

  @Override
  public void addManagedEntities(Collection<String> ids) {
    managedEntities.addAll(ids);
  }



}
