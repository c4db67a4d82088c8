// Stand-in for ClassificationStatistics of the maker's com.esri.common.renderer library (not served
// by any registry): summary statistics of the classified values.
package com.esri.common.renderer.data;

public class ClassificationStatistics {

    private final double min;
    private final double max;
    private final double sum;
    private final double avg;
    private final double stddev;

    public ClassificationStatistics(double min, double max, double sum, double avg, double stddev) {
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.avg = avg;
        this.stddev = stddev;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getSum() {
        return sum;
    }

    public double getAvg() {
        return avg;
    }

    public double getStddev() {
        return stddev;
    }
}
