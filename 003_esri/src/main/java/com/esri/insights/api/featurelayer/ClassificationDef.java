/*
 * Gives the polymorphic classification definition that Jackson binds using the "type" property.
 * "classBreaksDef" maps to ClassBreaksDef and "uniqueValueDef" maps to UniqueValueDef. Both
 * subclasses pass the type, colour ramp and base symbol up to the shared private constructor. Each
 * subclass adds its own settings and leaves nulls out of its output.
 */
package com.esri.insights.api.featurelayer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.PROPERTY,
  property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ClassificationDef.ClassBreaksDef.class, name = "classBreaksDef"),
    @JsonSubTypes.Type(value = ClassificationDef.UniqueValueDef.class, name = "uniqueValueDef")
})
public class ClassificationDef {
  private final String type;
  private final JsonNode colorRamp;
  private final JsonNode baseSymbol;

  // The constructor is private, so only the nested subclasses can build instances. They receive
  // baseSymbol before colorRamp but hand them on here in colorRamp, baseSymbol order.
  private ClassificationDef(
      final String type,
      final JsonNode colorRamp,
      final JsonNode baseSymbol) {
    this.type = type;
    // A JSON literal null arrives as a NullNode, not as Java null. Turning it into null here lets
    // the subclasses' NON_NULL setting drop the field on output rather than write "baseSymbol":
    // null.
    this.baseSymbol = baseSymbol != null && baseSymbol.isNull() ? null : baseSymbol;
    this.colorRamp = colorRamp != null && colorRamp.isNull() ? null : colorRamp;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("colorRamp")
  public JsonNode getColorRamp() {
    return colorRamp;
  }

  @JsonProperty("baseSymbol")
  public JsonNode getBaseSymbol() {
    return baseSymbol;
  }

  @Override
  public String toString() {
    return "ClassificationDef{"
        + "type='" + type + '\''
        + ", colorRamp=" + colorRamp
        + ", baseSymbol=" + baseSymbol
        + '}';
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ClassBreaksDef extends ClassificationDef {
    /**
     * Each of these settings may be null when absent from the input. NON_NULL then leaves it out
     * when the object is written back.
     */
    private final String classificationField;
    private final String classificationMethod;
    private final Integer breakCount;
    private final String normalizationType;
    private final String normalizationField;
    private final Double standardDeviationInterval;

    /**
     * No field is checked or defaulted, so the object carries exactly what the JSON held. A
     * missing breakCount stays null, not 0.
     */
    public ClassBreaksDef(
        @JsonProperty("type") String type,
        @JsonProperty("baseSymbol") JsonNode baseSymbol,
        @JsonProperty("colorRamp") JsonNode colorRamp,
        @JsonProperty("classificationField") String classificationField,
        @JsonProperty("classificationMethod") String classificationMethod,
        @JsonProperty("breakCount") Integer breakCount,
        @JsonProperty("normalizationType") String normalizationType,
        @JsonProperty("normalizationField") String normalizationField,
        @JsonProperty("standardDeviationInterval") Double standardDeviationInterval
    ) {
      super(
          type,
          colorRamp,
          baseSymbol);
      this.breakCount = breakCount;
      this.classificationField = classificationField;
      this.classificationMethod = classificationMethod;
      this.normalizationField = normalizationField;
      this.normalizationType = normalizationType;
      this.standardDeviationInterval = standardDeviationInterval;
    }

    @JsonProperty("classificationField")
    public String getClassificationField() {
      return classificationField;
    }

    @JsonProperty("classificationMethod")
    public String getClassificationMethod() {
      return classificationMethod;
    }

    @JsonProperty("breakCount")
    public Integer getBreakCount() {
      return breakCount;
    }

    @JsonProperty("normalizationType")
    public String getNormalizationType() {
      return normalizationType;
    }

    @JsonProperty("normalizationField")
    public String getNormalizationField() {
      return normalizationField;
    }

    @JsonProperty("standardDeviationInterval")
    public Double getStandardDeviationInterval() {
      return standardDeviationInterval;
    }
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class UniqueValueDef extends ClassificationDef {
    /**
     * The class holds its own list, filled from the argument, so later changes to the caller's
     * list don't reach this object.
     */
    private final List<String> uniqueValueFields = new ArrayList<>(3);
    private final String fieldDelimiter;

    public UniqueValueDef(
        @JsonProperty("type") String type,
        @JsonProperty("baseSymbol") JsonNode baseSymbol,
        @JsonProperty("colorRamp") JsonNode colorRamp,
        @JsonProperty("uniqueValueFields") List<String> uniqueValueFields,
        @JsonProperty("fieldDelimiter") String fieldDelimiter
    ) {
      super(
          type,
          colorRamp,
          baseSymbol);
      // A missing or null "uniqueValueFields" fails here with a NullPointerException carrying
      // "missing uniqueValueFields". An empty list is accepted.
      this.uniqueValueFields.addAll(Objects.requireNonNull(uniqueValueFields,
          "missing uniqueValueFields"));
      // Both null and "" become ","; for example, "|" is kept as "|", while an absent
      // fieldDelimiter reads back as ",".
      this.fieldDelimiter = StringUtils.isEmpty(fieldDelimiter) ? "," : fieldDelimiter;
    }

    @JsonProperty("uniqueValueFields")
    public List<String> getUniqueValueFields() {
      // A new copy is returned on each call, so callers can't change the held fields through it.
      return new ArrayList<>(uniqueValueFields);
    }

    @JsonProperty("fieldDelimiter")
    public String getFieldDelimiter() {
      return fieldDelimiter;
    }
  }
}
