/*
 * Immutable row of a frequency result: a value, how many times it occurs, and its frequency.
 */
package com.esri.ads.dialect.results;

public final class FrequencyRecord {

  private final Number value;
  private final long count;
  private final double freq;

  /**
   * Frequency is stored as given, and nothing checks it against count.
   */
  public FrequencyRecord(final Number value, final long count, final double frequency) {
    this.value = value;
    this.count = count;
    this.freq = frequency;
  }

  public Number getValue() {
    return value;
  }

  public long getCount() {
    return count;
  }

  public double getFrequency() {
    return freq;
  }

}
