/*
 * Holds the smallest value, largest value and count of the outliers on one side of a box plot;
 * with none, findBoxPlot stores null bounds and count 0.
 */
package com.esri.insights.connector.jdbc.tools.boxplot;

public class BoxPlotOutlierInfo {
  private final Double outlierMin, outlierMax;
  private final int outlierCount;

  public BoxPlotOutlierInfo(Double outlierMin, Double outlierMax, int outlierCount) {
    this.outlierMin = outlierMin;
    this.outlierMax = outlierMax;
    this.outlierCount = outlierCount;
  }

  public Double getOutlierMin() {
    return outlierMin;
  }

  public Double getOutlierMax() {
    return outlierMax;
  }

  public int getOutlierCount() {
    return outlierCount;
  }
}
