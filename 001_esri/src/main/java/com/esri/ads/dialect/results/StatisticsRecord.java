/*
 * Immutable summary of numeric statistics, read through accessors named after each statistic.
 */
package com.esri.ads.dialect.results;

public class StatisticsRecord {

  private final double min;
  private final double max;
  private final double avg;
  private final double stddev;
  private final double sum;

  /**
   * The parameter order is min, max, sum, avg, stddev, which differs from the field declaration
   * order. Callers must pass sum before avg, and swapping them compiles silently because both are
   * doubles.
   */
  public StatisticsRecord(final double min, final double max, final double sum, final double avg,
      final double stddev) {
    this.min = min;
    this.max = max;
    this.sum = sum;
    this.avg = avg;
    this.stddev = stddev;
  }

  public double min() {
    return min;
  }

  public double max() {
    return max;
  }

  public double sum() {
    return sum;
  }

  public double avg() {
    return avg;
  }

  public double stddev() {
    return stddev;
  }

}
