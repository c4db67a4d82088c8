/*
 * Describes a trend-line tool request over one dataset: a numeric x field, a numeric y field, a
 * curve type and a polynomial order. Parsing fills in defaults, so after construction neither type
 * nor order is null. validate then confirms that both fields exist and are numeric and that order
 * is one of 1 to 4. It throws invalid-parameters on the first failure.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

@JsonDeserialize(as = TrendLineParameters.class)
@ToolType(name = TrendLineParameters.NAME)
public class TrendLineParameters extends ToolParameters {

  public static final String NAME = "trendline";


  private final Params params;

  /**
   * Jackson binds these arguments by their property names, not by position, so putting params
   * first does not affect parsing.
   */
  public TrendLineParameters(
      @JsonProperty("params") Params params,
      @JsonProperty("outDataset") String outDataset
  ) {
    super(outDataset);
    this.params = params;
  }


  @Override
  public List<String> getInputIds() {
    return Lists.newArrayList(params.getDataset());
  }

  @JsonProperty("params")
  public Params getParams() {
    return params;
  }

  @Override
  public String toString() {
    return "TrendLineParameters{" +
        "params=" + params +
        "} " + super.toString();
  }

  public enum TrendLineType {
    POLYNOMIAL("polynomial"), EXPONENTIAL("exponential");
    private final String typeLabel;

    TrendLineType(String type) {
      this.typeLabel = type;
    }

    /**
     * Matching is exact and case-sensitive against the labels. An unknown label such as
     * "Polynomial" or "cubic" yields null, which Params then turns into POLYNOMIAL.
     */
    @JsonCreator
    public static TrendLineType fromString(String value) {
      for (TrendLineType trendLineType : TrendLineType.values()) {
        if (trendLineType.typeLabel.equals(value)) {
          return trendLineType;
        }
      }
      return null;
    }

    /**
     * Serialises each constant as its lowercase label, the same string fromString accepts, so
     * values round-trip.
     */
    @Override
    @JsonValue
    public String toString() {
      return this.typeLabel;
    }
  }

  public static class Params {
    private final String dataset;
    private String fieldX;
    private String fieldY;
    private TrendLineType type;
    private Integer order;

    /**
     * dataset, xField and yField are marked required for Jackson; type and order are optional.
     */
    public Params(
        @JsonProperty(value = "dataset", required = true) String dataset,
        @JsonProperty(value = "xField", required = true) String fieldX,
        @JsonProperty(value = "yField", required = true) String fieldY,
        @JsonProperty(value = "type") TrendLineType type,
        @JsonProperty(value = "order") Integer order) {
      this.dataset = dataset;
      this.fieldX = fieldX;
      this.fieldY = fieldY;
      this.type = type == null ? TrendLineType.POLYNOMIAL : type;
      // An absent order becomes 1, so a request with no type and no order means a first-order
      // polynomial.
      this.order = order == null ? 1 : order;
    }

    @JsonProperty("dataset")
    public String getDataset() {
      return dataset;
    }

    @JsonProperty("xField")
    public String getXField() {
      return fieldX;
    }

    @JsonProperty("yField")
    public String getYField() {
      return fieldY;
    }

    @JsonProperty("order")
    public Integer getOrder() {
      return order;
    }

    @JsonProperty("type")
    public TrendLineType getType() {
      return type;
    }

    @Override
    public String toString() {
      return "Params{" +
          "dataset='" + dataset + '\'' +
          ", fieldX='" + fieldX + '\'' +
          ", fieldY='" + fieldY + '\'' +
          ", type=" + type +
          ", order=" + order +
          '}';
    }
  }

  @Override
  public void validate(final ResultProvider resultProvider) {

    Dataset dataset = resultProvider.get(this.params.dataset, Dataset.class);
    // X is checked before Y, so when both are bad the error names the x field.
    checkFields(dataset, params.fieldX);
    checkFields(dataset, params.fieldY);
    checkForOrder(params.order);

  }

  private static void checkForOrder(Integer order) {
    // contains compares the boxed value with equals, so only 1, 2, 3 and 4 pass and 0 or 5 fails.
    // The check applies to every type, exponential included.
    if (!Lists.newArrayList(1,2,3,4).contains(order)) {
      throw InsightsException.invalidParameters("order type should be in between 1 to 4");
    }
  }

  private static void checkFields(Dataset dataset, String field) {
    if (!dataset.hasField(field)) {
      throw InsightsException.invalidParameters(field + " doesn't exists");
    }

    // The message appends the field name, giving "Invalid data type price" for a field called
    // price.
    if (!dataset.getField(field).getType().isNumeric()) {
      throw InsightsException.invalidParameters("Invalid data type" + " " + field);
    }
  }

}
