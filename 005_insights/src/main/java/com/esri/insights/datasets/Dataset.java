/*
 * Defines the dataset contract: a named, identified set of fields with load progress, error and
 * warning reporting, a live, static or mixed state, usage tracking, and feature counting and
 * extraction through a workspace. Fields come in single-entity (Simple) and multi-entity (Multi)
 * forms, and geometry variants add geometry type, extent and spatial reference. MultiEntity and
 * SingleEntity describe the two ways a dataset ties fields to entities. The interface carries the
 * "dataset-filter" Jackson filter, so any mapper writing a dataset must register a filter under
 * that name, as DatasetJsonSerializer does. The nested State, Type, Error and Warning types supply
 * the JSON values for state, implementation type and problems.
 */
package com.esri.insights.datasets;

import com.esri.insights.Context;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

@JsonFilter("dataset-filter")
public interface Dataset<T extends Dataset.Field> {

  /**
   * Entity id that createFieldFrom gives every field it builds, so those single-entity fields all
   * belong to this one entity.
   */
  public static final String DEFAULT_ENTITY = "e0";

  public String getName();

  public void setName(String name);

  public List<T> getFields();

  @JsonIgnore
  public List<String> getFieldNames();

  public void addField(T field);

  @JsonIgnore
  boolean isInProgress();

  /**
   * Starts loading; DatasetImpl sets progress to Progress.LOADING, which keeps isInProgress true
   * until done() clears it or failed() records an error.
   */
  void setInProgress();

  /**
   * Ends loading; DatasetImpl clears progress and stamps the creation time only if none was set
   * before.
   */
  void done();

  public Integer getProgress();

  public void setProgress(Integer progress);

  public String getId();

  public void setId(String id);

  /**
   * Looks a field up by display name, not internal name; FieldNotFoundException is unchecked, so
   * callers need no catch.
   */
  public T getField(String name) throws FieldNotFoundException;

  void failed(InsightsException ex);

  void warning(Warning warning);

  Error getError();

  List<Warning> getWarnings();

  Type getType();

  State getState();

  void setState(State state);

  /**
   * Combines this dataset's state with the state of an output built from it; State.apply holds the
   * combination table.
   */
  State computeState(State outputState);

  void setTimestamp();

  /**
   * Written under the JSON name "created"; DatasetImpl returns null for LIVE datasets, and the
   * NON_NULL mappers then leave the property out.
   */
  @JsonProperty("created")
  Long getTimestamp();

  void setTimestamp(Long timestamp);

  Collection<RequiredItem> getRequiredItems();

  void setRequiredItems(Collection<RequiredItem> requiredItems);

  boolean hasField(String name);

  @JsonIgnore
  public Workspace getWorkspace();

  @JsonIgnore
  public void setWorkspace(Workspace workspace);

  @JsonIgnore
  public Integer getFeatureCount(String expression);

  @JsonIgnore
  public Optional<Integer> getFeatureCountDistinct(List<String> expressions);

  @JsonIgnore
  public Integer getFeatureCount();

  public void validate(Context context) throws Exception;

  TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options);

  public void trackUsage(String usageId);

  /**
   * Tagged with the internal view that toInternalJson writes with.
   */
  @JsonView(View.Internal.class)
  public Collection<String> getUsageIds();

  /**
   * By default no entities are managed and the add and set defaults below ignore their input;
   * DatasetImpl overrides all three with a real set.
   */
  @JsonView(View.Internal.class)
  public default Set<String> getManagedEntities() {
    return Collections.emptySet();
  }

  public default void addManagedEntities(Collection<String> ids) {
  }

  public default void setManagedEntities(Set<String> ids) {
  }

  /**
   * Jackson builds fields declared with this type as FieldImpl instances, which
   * DatasetFactory.clone casts to.
   */
  @JsonDeserialize(as = FieldImpl.class)
  public interface Field extends Cloneable {

    public String getName();

    public void setName(String name);

    public String getInternalName();

    public void setInternalName(String internalName);

    public String getAlias();

    public void setAlias(String alias);

    public esriFieldType getType();

    public void setType(esriFieldType type);

    public fieldRole getRole();

    public void setRole(fieldRole role);

    @JsonView(View.Internal.class)
    public List<String> getChildFields();

    public void setChildFields(List<String> childFields);

    @JsonView(View.Internal.class)
    public String getTable();

    public void setTable(String table);

    @JsonView(View.Internal.class)
    public String getExpression();

    public void setExpression(String expression);

    /**
     * Marker for fields of a single-entity dataset; it adds no methods.
     */
    public static interface Simple extends Field {
    }

    /**
     * Field that can belong to several entities at once; fromJson removes the flat view entity
     * from each field this way and drops fields left with no entity.
     */
    public static interface Multi extends Field {
      /**
       * Return entities the field is associated with
       */
      @JsonView(View.Internal.class)
      public Collection<String> getEntities();

      public boolean isAssociatedWithEntity(String entityId);

      public void associateWithEntity(String entityId);

      public void disAssociateWithEntity(String entityId);

      public void disAssociateAllEntities();
    }

  }

  //////////////
  // NESTED   //
  //////////////

  public static interface GeometryField extends Dataset.Field {

    /**
     * createFieldFrom reads geometry type and extent through this interface whenever a field's
     * type is esriFieldTypeGeometry.
     */
    esriGeometryType getGeometryType();

    FeatureLayer.Extent getExtent();

    void setExtent(FeatureLayer.Extent extent);

    /**
     * Excluded from JSON both when writing and when reading.
     */
    @JsonIgnore
    FeatureClass.SpatialReference getSpatialReference();

    public static interface Multi extends GeometryField, Field.Multi {
    }

    public static interface Simple extends GeometryField, Field.Simple {
    }
  }

  /**
   * Dataset whose fields are spread over several entities keyed by id; fields are added to one
   * entity or to several, and the key field and entity behind a geometry field can be looked up.
   */
  public static interface MultiEntity {

    Entity getEntity(String id);

    void addEntity(Entity entity);

    Entity addEntity(String entityId, FeatureLayerQuery query,
                     String keyField);

    GeometryField.Multi addField(String name, String alias, esriGeometryType type,
                                 FeatureLayer.Extent extent, String entityId);

    @JsonIgnore
    public Collection<String> getEntityIds();

    Field getKeyFieldForGeometry(Field.Multi geometryField);

    Entity getEntityForGeometry(Field.Multi geometryField);

    List<String> getEntitiesWithKeyField(String fieldName);

    Map<String, Entity> getEntities();

    public Field.Multi addField(String name, String alias, esriFieldType type, String inEntityId);

    public Field.Multi addField(String name, String alias, esriFieldType type, Collection<String> inEntityIds);
  }

  /**
   * Dataset with a single entity and an optional key field, which setKeyField names by internal
   * name.
   */
  public static interface SingleEntity {

    /**
     * Returns key field
     */
    @JsonIgnore
    Field.Simple getKeyField();

    @JsonIgnore
    void setKeyField(String internalName);

    @JsonIgnore
    boolean hasKeyField();

    Field.Simple createField(String name, String alias, esriFieldType type);

    GeometryField.Simple createField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent);

    Field.Simple addField(String name, String alias, esriFieldType type);

    GeometryField.Simple addField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent);

    Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role);

    public Field.Simple createField(Dataset.Field fromField);

    /**
     * Copies name, internal name, alias, type and role, copies geometry type and extent only for
     * geometry fields, and fixes the entity list to DEFAULT_ENTITY; table and expression are not
     * passed on.
     */
    static Field.Simple createFieldFrom(Dataset.Field fromField) {
      String name = fromField.getName();
      String internalName = fromField.getInternalName();
      String alias = fromField.getAlias();
      esriFieldType type = fromField.getType();
      fieldRole role = fromField.getRole();
      FeatureLayer.Extent extent = null;
      esriGeometryType geometryType = null;
      // A field whose type is geometry must implement GeometryField, or the cast below throws
      // ClassCastException; for any other type geometry type and extent stay null.
      if (fromField.getType() == esriFieldType.esriFieldTypeGeometry) {
        GeometryField geometryField = (GeometryField) fromField;
        geometryType = geometryField.getGeometryType();
        extent = geometryField.getExtent();
      }
      // Child fields go into a new list, so the new field never shares the source's list; a null
      // list stays null.
      return new FieldImpl(name, internalName, alias, type, role, geometryType, extent, ImmutableList.of(DEFAULT_ENTITY),
                           fromField.getChildFields() != null ? new ArrayList(fromField.getChildFields()) : null);
    }

  }


  /**
   * Holds constants only; the private constructor throws, which blocks instances even through
   * reflection.
   */
  public static final class Progress {
    private Progress() {
      throw new IllegalAccessError("Utility class");
    }

    // when unspecified, the progress should be indeterminate
    public static final int LOADING = -1;

  }

  /**
   * As a UnaryOperator each state combines itself with an output state: LIVE with LIVE gives LIVE,
   * LIVE with STATIC gives MIXED, STATIC with STATIC gives STATIC, STATIC with LIVE gives MIXED,
   * and MIXED with anything gives MIXED; a null output throws IllegalArgumentException.
   */
  public static enum State implements UnaryOperator<State> {
    LIVE("live") {
      public State apply(State output) {
        checkSupported(output);
        // Example: LIVE.apply(STATIC) and LIVE.apply(MIXED) both give MIXED, while
        // LIVE.apply(LIVE) stays LIVE.
        return output == STATIC || output == MIXED ? MIXED : LIVE;
      }

    },
    STATIC("static") {
      public State apply(State output) {
        checkSupported(output);
        return output == STATIC  ? STATIC : MIXED;
      }
    },
    MIXED("mixed") {
      public State apply(State output) {
        checkSupported(output);
        return MIXED;
      }
    };


    /**
     * JSON symbol that toValue writes and forSymbol matches.
     */
    private final String name;

    private State(String s) {
      name = s;
    }

    @JsonCreator
    public static State forSymbol(String symbol) {
      for (State e : values()) {
        if (e.name.equals(symbol)) {
          return e;
        }
      }
      return null;
    }

    private static void checkSupported(State state) {
      // Null is the only value outside the three constants, so this rejects exactly null.
      if (state != LIVE && state != STATIC && state != MIXED) {
        throw new IllegalArgumentException("invalid state combination");
      }
    }

    @JsonValue
    public String toValue() {
      return name;
    }
  }

  /**
   * Implementation type.
   */
  public static enum Type {
    /**
     * The strings in parentheses are the JSON values; toInternalJson filters the "type" property
     * out, while toPublicJson keeps it.
     */
    ADS("ads"),
    ADS_JOINED("join-ads"),
    ADS_MULTI("ads-multi"),
    REMOTE("remote"),
    BDS("bds"),
    BDSJoined("bds-joined"),
    BDFS("bdfs"),
    AGOL("agol");

    private final String name;

    private Type(String s) {
      name = s;
    }

    @JsonValue
    public String toValue() {
      return name;
    }
  }

  /**
   * Unchecked so getField can throw it from inside a stream collector; the package-private
   * constructor means only this package creates it.
   */
  public class FieldNotFoundException extends RuntimeException {
    FieldNotFoundException(String fieldName) {
      super(String.format("Field not found: %s", fieldName));
    }
  }

  /**
   * Problem record stored on a dataset; a null message or params map is omitted from the JSON.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Error {

    public int code;

    public String message;

    public Map<String, Object> params;

    @JsonCreator
    public Error(@JsonProperty("code") int code, @JsonProperty("message") String message, @JsonProperty("params") Map<String, Object> params) {
      this.code = code;
      this.message = message;
      this.params = params;
    }

  }

  /**
   * A "type" property of "results" selects ResultsWarning when reading; toPublicJson switches this
   * type handling off when writing.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
  @JsonSubTypes({
      @JsonSubTypes.Type(value = ResultsWarning.class, name = "results")
  })
  public static class Warning extends Error {

    @JsonCreator
    public Warning(@JsonProperty("code") int code, @JsonProperty("message") String message) {
      // Warnings always pass null params.
      super(code, message, null);
    }
  }

  /**
   * Warning that also carries the total and failed result counts.
   */
  public static class ResultsWarning extends Warning {
    public int total;

    public int failed;

    @JsonCreator
    public ResultsWarning(@JsonProperty("code") int code, @JsonProperty("message") String message,
                          @JsonProperty("total") int total, @JsonProperty("failed") int failed) {
      super(code, message);
      this.total = total;
      this.failed = failed;
    }

  }
}
