package com.esri.insights.oracle.services;

/**
 * A bounding box read from the database: minimum and maximum x and y.
 */
public class BBox {

    private final double xmin;
    private final double ymin;
    private final double xmax;
    private final double ymax;

    public BBox(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public double getXmin() {
        return xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public double getYmax() {
        return ymax;
    }
}
