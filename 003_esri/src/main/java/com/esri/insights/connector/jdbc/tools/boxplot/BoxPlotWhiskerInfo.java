package com.esri.insights.connector.jdbc.tools.boxplot;

/**
 * The smallest and largest values of one group that lie within its whiskers. Both are null for
 * groups too small for quartiles.
 */
public class BoxPlotWhiskerInfo {
  private final Double minimum, maximum;

  public BoxPlotWhiskerInfo(Double minimum, Double maximum) {
    this.minimum = minimum;
    this.maximum = maximum;
  }

  public Double getMinimum() {
    return minimum;
  }

  public Double getMaximum() {
    return maximum;
  }
}
