// Stand-in for ClassUniqueValRecord of the maker's com.esri.common.renderer library (not served by
// any registry): one combination of unique-value field values with its row count.
package com.esri.common.renderer.data;

public class ClassUniqueValRecord {

    private final long frequency;
    private final Object[] values;

    public ClassUniqueValRecord(long frequency, Object[] values) {
        this.frequency = frequency;
        this.values = values;
    }

    public long getFrequency() {
        return frequency;
    }

    public Object[] getValues() {
        return values;
    }
}
