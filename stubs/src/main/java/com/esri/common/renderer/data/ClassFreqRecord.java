// Stand-in for ClassFreqRecord of the maker's com.esri.common.renderer library (not served by any
// registry): one distinct value with the number of rows holding it (percentage NaN when absent).
package com.esri.common.renderer.data;

public class ClassFreqRecord {

    private final Number value;
    private final long count;
    private final double percentage;

    public ClassFreqRecord(Number value, long count, double percentage) {
        this.value = value;
        this.count = count;
        this.percentage = percentage;
    }

    public Number getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }

    public double getPercentage() {
        return percentage;
    }
}
