/*
 * Holds and validates the parameters of the "find-nearest" tool, which pairs a from dataset with a
 * near dataset. Jackson builds the immutable Params through its Builder, whose build step rejects
 * missing dataset, geometry, distance and line names and defaults maxCount to 100. getInputIds
 * names both datasets. validate resolves them through the ResultProvider and then checks, in turn,
 * the field renames, the two new output field names, the search cutoff, maxCount and the two
 * geometry fields, throwing on the first failure.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@JsonDeserialize(as = FindNearestParameters.class)
@ToolType(name = FindNearestParameters.NAME)
public class FindNearestParameters extends ToolParameters {

  public static final String NAME = "find-nearest";
  /**
   * Applied in the Params constructor when the request leaves maxCount out.
   */
  private final static Integer MAX_COUNT_DEFAULT = 100;
  private final Params params;

  public FindNearestParameters(@JsonProperty("outDataset") String outDataset,
                               @JsonProperty("params") Params params) {
    super(outDataset);
    this.params = params;
  }

  /**
   * A null value passes. validate hands over maxCount already defaulted, so only an explicit 0 or
   * negative count fails there, e.g. 0 gives "maxCount is < 1".
   */
  private static void checkForValueLessThan1(Integer value, String errorMessage) {
    if (value != null && value < 1) {
      throw InsightsException.invalidParameters(errorMessage);
    }
  }

  /**
   * The new output field must be a fresh name in both datasets: a distanceField of "name" fails if
   * either the from or the near dataset already has "name".
   */
  private static void checkForValidFieldName(Dataset nearDataset, Dataset fromDataset, String fieldName) {
    if (nearDataset.hasField(fieldName) || fromDataset.hasField(fieldName)) {
      throw InsightsException.invalidParameters("fields passed already exists " + fieldName);
    }
  }

  @Override
  public List<String> getInputIds() {
    // The from dataset comes first, then the near dataset; both ids are listed even when they are
    // the same.
    return Lists.newArrayList(
        params.getDataset(),
        params.getNearDataset()
    );
  }

  @JsonProperty("params")
  public Params getParams() {
    return params;
  }

  @Override
  public void validate(ResultProvider resultProvider) {
    // Both datasets must resolve before any check runs. The checks below then throw on the first
    // failure, in the order written.
    Dataset<? extends Field> fromDataset = resultProvider.get(params.dataset, Dataset.class);
    Dataset<? extends Field> nearDataset = resultProvider.get(params.nearDataset, Dataset.class);

    checkIfRenameFieldDosentExists(nearDataset, fromDataset);
    checkForValidFieldName(nearDataset, fromDataset, params.distanceField);
    checkForValidFieldName(nearDataset, fromDataset, params.lineField);
    checkForSearchCutoff();
    checkForValueLessThan1(params.maxCount, "maxCount is < 1");
    checkForGeometricField(nearDataset, fromDataset);
  }

  /**
   * A cutoff needs units and must be above zero, so 0 and -5 both fail. With no cutoff, no check
   * runs and any units are ignored.
   */
  private void checkForSearchCutoff() {
    if (params.searchCutoff != null) {
      if (params.searchCutoffUnits == null) {
        throw InsightsException.invalidParameters("searchCutoffUnits is null");
      }

      if (params.searchCutoff <= 0) {
        throw InsightsException.invalidParameters("searchCutoff is <= 0");
      }
    }
  }

  /**
   * After the renames are applied, no near field may share a name with a from field. For example,
   * if both datasets have "name", renaming the near "name" to "near_name" passes; without that
   * rename the request fails. An absent renameFields counts as no renames. A repeated source field or a
   * null outField makes Collectors.toMap throw.
   */
  private void checkIfRenameFieldDosentExists(Dataset<? extends Field> nearDataset, Dataset<? extends Field> fromDataset) {
    List<JoinParameters.FieldRename> renameFields =
        params.renameFields == null ? ImmutableList.of() : params.renameFields;
    Map<String, String> renames = renameFields
        .stream()
        .collect(Collectors.toMap(JoinParameters.FieldRename::getField, JoinParameters.FieldRename::getOutField));
    // Near field names are compared after their renames, so a rename whose new name equals a from
    // field also fails.
    Set<String> nearFields = nearDataset
        .getFields()
        .stream()
        .map(Field::getName)
        .map(f -> renames.getOrDefault(f, f))
        .collect(Collectors.toSet());

    // The overlap check runs first. Only after it passes must every rename name a field the near
    // dataset really has, and that failure has its own message.
    if (fromDataset.getFields().stream().anyMatch(f -> nearFields.contains(f.getName()))) {
      throw InsightsException.invalidParameters("invalid field renames");
    } else if (!renameFields
        .stream()
        .map(JoinParameters.FieldRename::getField)
        .allMatch(nearDataset::hasField)) {
      throw InsightsException.invalidParameters("rename Field does not exists");
    }
  }

  /**
   * Only presence is checked, not the field type. A failure throws IllegalArgumentException rather
   * than an InsightsException.
   */
  private void checkForGeometricField(Dataset nearDataset, Dataset fromDataset) {
    if (!fromDataset.hasField(params.getGeometryField())) {
      throw new IllegalArgumentException("FindNearestParameters from geometry.");
    }

    if (!nearDataset.hasField(params.getNearGeometryField())) {
      throw new IllegalArgumentException("FindNearestParameters to geometry.");
    }
  }

  @Override
  public String toString() {
    return "FindNearestParameters{" +
        "params=" + params +
        "} " + super.toString();
  }

  /**
   * Jackson fills the Builder through its with-methods and then calls build, so every deserialized
   * request passes through the private constructor's checks.
   */
  @JsonDeserialize(as = FindNearestParameters.Params.class, builder = FindNearestParameters.Params.Builder.class)
  public final static class Params {
    private final String dataset;
    private final String nearDataset;
    private final String measurementType;
    private final Float searchCutoff;
    private final EsriUnit searchCutoffUnits;
    /**
     * measurementType, timeOfDay and timeZoneForTimeOfDay are carried as given; validate does not
     * check them.
     */
    private final Double timeOfDay;
    private final String timeZoneForTimeOfDay;
    private final String geometryField;
    private final String nearGeometryField;
    private final String distanceField;
    private final String lineField;
    /**
     * Null when the request has no renameFields; checkIfRenameFieldDosentExists treats that as no
     * renames.
     */
    private final ImmutableList<JoinParameters.FieldRename> renameFields;
    private final int maxCount;

    private Params(Builder builder) {
      // Each of the six required names throws NullPointerException with its message when missing.
      // For example, a request without a lineField fails at build time, before validate runs.
      this.dataset = Objects.requireNonNull(builder.dataset, "missing from dataset");
      this.nearDataset = Objects.requireNonNull(builder.nearDataset, "missing near dataset");
      this.measurementType = builder.measurementType;
      this.searchCutoff = builder.searchCutoff;
      this.searchCutoffUnits = builder.searchCutoffUnits;
      this.timeOfDay = builder.timeOfDay;
      this.timeZoneForTimeOfDay = builder.timeZoneForTimeOfDay;
      this.geometryField = Objects.requireNonNull(builder.geometryField, "missing from geometry field");
      this.nearGeometryField = Objects.requireNonNull(builder.nearGeometryField, "missing near geometry field");
      this.distanceField = Objects.requireNonNull(builder.distanceField, "missing distance field");
      this.lineField = Objects.requireNonNull(builder.lineField, "missing line field");
      this.renameFields = builder.renameFields;
      // After this default, maxCount always holds a number, e.g. 100 when the JSON omits it.
      this.maxCount = builder.maxCount == null ? MAX_COUNT_DEFAULT : builder.maxCount;
    }

    public String getDataset() {
      return dataset;
    }

    public String getNearDataset() {
      return nearDataset;
    }

    public String getMeasurementType() {
      return measurementType;
    }

    public Float getSearchCutoff() {
      return searchCutoff;
    }

    public EsriUnit getSearchCutoffUnits() {
      return searchCutoffUnits;
    }

    public Double getTimeOfDay() {
      return timeOfDay;
    }

    public String getTimeZoneForTimeOfDay() {
      return timeZoneForTimeOfDay;
    }

    public String getGeometryField() {
      return geometryField;
    }

    public String getNearGeometryField() {
      return nearGeometryField;
    }

    public String getDistanceField() {
      return distanceField;
    }

    public String getLineField() {
      return lineField;
    }

    public ImmutableList<JoinParameters.FieldRename> getRenameFields() {
      return renameFields;
    }

    public int getMaxCount() {
      return maxCount;
    }

    @JsonIgnore
    public boolean isSameSourceAndDestination() {
      return dataset.equals(nearDataset) && geometryField.equals(nearGeometryField);
    }

    @Override
    public String toString() {
      return "Params{" +
          "dataset='" + dataset + '\'' +
          ", nearDataset='" + nearDataset + '\'' +
          ", measurementType='" + measurementType + '\'' +
          ", searchCutoff=" + searchCutoff +
          ", searchCutoffUnits=" + searchCutoffUnits +
          ", timeOfDay=" + timeOfDay +
          ", timeZoneForTimeOfDay='" + timeZoneForTimeOfDay + '\'' +
          ", geometryField='" + geometryField + '\'' +
          ", nearGeometryField='" + nearGeometryField + '\'' +
          ", distanceField='" + distanceField + '\'' +
          ", lineField='" + lineField + '\'' +
          ", renameFields=" + renameFields +
          ", maxCount=" + maxCount +
          '}';
    }

    /**
     * Setters use the "with" prefix and "build" finishes, matching what Jackson calls. Fields
     * start null, so unset values reach the constructor as null.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "with")
    public static final class Builder {
      private String dataset = null;
      private String nearDataset = null;
      private String measurementType = null;
      private Float searchCutoff = null;
      private EsriUnit searchCutoffUnits = null;
      private Double timeOfDay = null;
      private String timeZoneForTimeOfDay = null;
      private String geometryField = null;
      private String nearGeometryField = null;
      private String distanceField = null;
      private String lineField = null;
      private ImmutableList<JoinParameters.FieldRename> renameFields = null;
      private Integer maxCount = null;

      @JsonProperty("dataset")
      public Builder withDataset(String dataset) {
        this.dataset = dataset;
        return this;
      }

      @JsonProperty("nearDataset")
      public Builder withNearDataset(String nearDataset) {
        this.nearDataset = nearDataset;
        return this;
      }

      @JsonProperty("measurementType")
      public Builder withMeasurementType(String measurementType) {
        this.measurementType = measurementType;
        return this;
      }

      @JsonProperty("searchCutoff")
      public Builder withSearchCutoff(Float searchCutoff) {
        this.searchCutoff = searchCutoff;
        return this;
      }

      @JsonProperty("searchCutoffUnits")
      public Builder withSearchCutoffUnits(EsriUnit searchCutoffUnits) {
        this.searchCutoffUnits = searchCutoffUnits;
        return this;
      }

      @JsonProperty("timeOfDay")
      public Builder withTimeOfDay(Double timeOfDay) {
        this.timeOfDay = timeOfDay;
        return this;
      }

      @JsonProperty("timeZoneForTimeOfDay")
      public Builder withTimeZoneForTimeOfDay(String timeZoneForTimeOfDay) {
        this.timeZoneForTimeOfDay = timeZoneForTimeOfDay;
        return this;
      }

      @JsonProperty("geometryField")
      public Builder withGeometryField(String geometryField) {
        this.geometryField = geometryField;
        return this;
      }

      @JsonProperty("nearGeometryField")
      public Builder withNearGeometryField(String nearGeometryField) {
        this.nearGeometryField = nearGeometryField;
        return this;
      }

      @JsonProperty("distanceField")
      public Builder withDistanceField(String distanceField) {
        this.distanceField = distanceField;
        return this;
      }

      @JsonProperty("lineField")
      public Builder withLineField(String lineField) {
        this.lineField = lineField;
        return this;
      }

      @JsonProperty("renameFields")
      public Builder withRenameFields(Collection<JoinParameters.FieldRename> renameFields) {
        // The copy detaches the list from the caller. ImmutableList.copyOf throws
        // NullPointerException on a null collection or a null element.
        this.renameFields = ImmutableList.copyOf(renameFields);
        return this;
      }

      @JsonProperty("maxCount")
      public Builder withMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
        return this;
      }

      /**
       * The required-field checks and the maxCount default all happen here, in the private
       * constructor.
       */
      public Params build() {
        return new Params(this);
      }
    }
  }
}
