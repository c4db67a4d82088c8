/*
 * Holds one category's whisker limits, quartiles and median; all five are null when the category
 * has fewer than five values.
 */
package com.esri.insights.connector.jdbc.tools.boxplot;

public class BoxPlotQuartiles {
  private final Double minWhisker, q1, median, q3;
  private final Double maxWhisker;

  public BoxPlotQuartiles(Double minWhisker, Double q1, Double median, Double q3, Double maxWhisker) {
    this.minWhisker = minWhisker;
    this.q1 = q1;
    this.median = median;
    this.q3 = q3;
    this.maxWhisker = maxWhisker;
  }

  /**
   * Unboxes to double, so it throws NullPointerException for a short category; check getQ1 or
   * getQ3 first.
   */
  public double getMinWhisker() {
    return minWhisker;
  }

  public Double getQ1() {
    return q1;
  }

  public Double getMedian() {
    return median;
  }

  public Double getQ3() {
    return q3;
  }

  public double getMaxWhisker() {
    return maxWhisker;
  }
}
