// Stand-in for ClassFreqRecord of the maker's com.esri.common.renderer library (not served by any
// registry): one distinct value with the number of rows holding it.
package com.esri.common.renderer.data;

public class ClassFreqRecord {

    private final Number value;
    private final long count;

    public ClassFreqRecord(Number value, long count, double percentage) {
        this.value = value;
        this.count = count;
    }

    public Number getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }
}
