/*
 * Carries distinct value combinations, each with how often it occurs; the list is copied on
 * construction and on every read, and each values array likewise, so callers cannot change the
 * stored state.
 */
package com.esri.insights.api.featurelayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UniqueValues {
  private final List<UniqueValue> records;


  public UniqueValues(List<UniqueValue> records) {
    this.records = new ArrayList<>(records);
  }

  public List<UniqueValue> getRecords() {
    return new ArrayList<>(records);
  }


  public static class UniqueValue {
    private final long frequency;
    private final Object[] values;


    public UniqueValue(long frequency, Object... values) {
      this.frequency = frequency;
      this.values = Arrays.copyOf(values, values.length);
    }

    public long getFrequency() {
      return frequency;
    }

    public Object[] getValues() {
      return values.clone();
    }

  }
}
