/*
 * Holds one regression variable's test statistics as an immutable value: coefficient, standard
 * error, t, p and three confidence intervals. Jackson builds it through the annotated constructor
 * and writes it back through the getters. Each getter is tagged with the RestApi.Visible view, so
 * these values appear when that view is serialized.
 */
package com.esri.insights.api.analysis.regression;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class LocalTestStats {

  private final String variable;
  private final double coefficient;
  private final double stderror;
  private final double tvalue;
  private final double pvalue;
  /**
   * The intervals for the 90, 95 and 99 levels are stored as received, so any of them is null when
   * its key is missing from the JSON.
   */
  private final ConfInterval ci90;
  private final ConfInterval ci95;
  private final ConfInterval ci99;

  /**
   * The JSON keys differ from the field names (stdError, t, p, confInterval90 and so on). A
   * renamed key must change both here and on the matching getter, or reading the written JSON back
   * loses the value.
   */
  public LocalTestStats(@JsonProperty("variable")
      String variable,
      @JsonProperty("coefficient")
      double coefficient,
      @JsonProperty("stdError")
      double stderror,
      @JsonProperty("t")
      double tvalue,
      @JsonProperty("p")
      double pvalue,
      @JsonProperty("confInterval90")
      ConfInterval ci90,
      @JsonProperty("confInterval95")
      ConfInterval ci95,
      @JsonProperty("confInterval99")
      ConfInterval ci99
  ) {
    this.variable = variable;
    this.coefficient = coefficient;
    this.stderror = stderror;
    this.tvalue = tvalue;
    this.pvalue = pvalue;
    this.ci90 = ci90;
    this.ci95 = ci95;
    this.ci99 = ci99;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("variable")
  public String getVariable() {
    return variable;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("coefficient")
  public double getCoefficient() {
    return coefficient;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("stdError")
  public double getStdError() {
    return stderror;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("t")
  public double getT() {
    return tvalue;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("p")
  public double getP() {
    return pvalue;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("confInterval90")
  public ConfInterval getConfInterval90() {
    return ci90;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("confInterval95")
  public ConfInterval getConfInterval95() {
    return ci95;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("confInterval99")
  public ConfInterval getConfInterval99() {
    return ci99;
  }

  /**
   * One confidence interval, read and written under the keys "level", "lower" and "upper".
   */
  public static class ConfInterval {

    private final double confidenceLevel;
    private final double lowerBound;
    private final double upperBound;

    /**
     * Values are stored without checks, so nothing ensures that lower is at most upper or that the
     * level fits its interval field.
     */
    public ConfInterval(@JsonProperty("level") double confidenceLevel,
        @JsonProperty("lower")
        double lowerBound,
        @JsonProperty("upper")
        double upperBound) {
      this.confidenceLevel = confidenceLevel;
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("level")
    public double getConfidenceLevel() {
      return confidenceLevel;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("lower")
    public double getLowerBound() {
      return lowerBound;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("upper")
    public double getUpperBound() {
      return upperBound;
    }
  }
}
