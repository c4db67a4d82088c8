/*
 * Holds a minimum, a maximum and a count, and parses the bounds from their string form on each
 * getter call.
 */
package com.esri.insights.utils;

public class MinMaxCount {

    private Object min;
    private Object max;
    private int count;

    /**
     * The count is unboxed here, so a null count throws NullPointerException.
     */
    public MinMaxCount(Object min, Object max, Integer count) {
        this.min = min;
        this.max = max;
        this.count = count;
    }

    /**
     * Integer.parseInt fails on decimal text: a Double 3.0 prints as "3.0" and throws
     * NumberFormatException, while getDoubleMin returns 3.0.
     */
    public int getMin() {
        return Integer.parseInt(min.toString());
    }

    public int getMax() {
        return Integer.parseInt(max.toString());
    }

    public double getDoubleMin() {
        return Double.parseDouble(min.toString());
    }

    public double getDoubleMax() {
        return Double.parseDouble(max.toString());
    }

    public int getCount() {
        return count;
    }

}
