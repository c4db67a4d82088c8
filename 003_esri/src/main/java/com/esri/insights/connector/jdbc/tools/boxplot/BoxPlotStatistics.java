/*
 * Groups the low outliers, high outliers and whisker range that findBoxPlot computes for one
 * category.
 */
package com.esri.insights.connector.jdbc.tools.boxplot;

public class BoxPlotStatistics {
  private final BoxPlotOutlierInfo lowOutlier, highOutlier;
  private final BoxPlotWhiskerInfo whiskerStat;

  public BoxPlotStatistics(BoxPlotOutlierInfo lowOutlier, BoxPlotOutlierInfo highOutlier, BoxPlotWhiskerInfo whiskerStat) {
    this.lowOutlier = lowOutlier;
    this.highOutlier = highOutlier;
    this.whiskerStat = whiskerStat;
  }

  /**
   * Used for categories with fewer than five values: both outlier sides have null bounds and count
   * 0, and the whisker range is null.
   */
  public static BoxPlotStatistics empty() {
    return new BoxPlotStatistics(new BoxPlotOutlierInfo(null, null, 0),
            new BoxPlotOutlierInfo(null, null, 0),
            new BoxPlotWhiskerInfo(null, null));
  }

  public BoxPlotOutlierInfo getLowOutlier() {
    return lowOutlier;
  }

  public BoxPlotOutlierInfo getHighOutlier() {
    return highOutlier;
  }

  public BoxPlotWhiskerInfo getWhiskerStat() {
    return whiskerStat;
  }
}
