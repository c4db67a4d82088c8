/*
 * One unique-value combination together with how often it occurs.
 */
package com.esri.ads.dialect.results;

public class UniqueValueRecord {

  private final long frequency;
  private final Object[] values;

  public UniqueValueRecord(final long frequency, final Object... values) {
    this.frequency = frequency;
    this.values = values;
  }

  public long getFrequency() {
    return frequency;
  }

  /**
   * Returns the stored array itself rather than a copy, so changes made through it show in this
   * record.
   */
  public Object[] getValues() {
    return values;
  }
  
}
