/*
 * Holds an ST_Geometry release as major, minor and index integers, built by
 * STGeometryReleaseLoader from the dotted release string the database reports.
 */
package com.esri.insights.connectors.postgresql.base;

public class STGeometryRelease {

    private int major;
    private int minor;
    private int index;

    public STGeometryRelease(int major, int minor, int index) {
        this.major = major;
        this.minor = minor;
        this.index = index;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public boolean supportsDistanceOperator() {
        return index >= Integer.MAX_VALUE;
    }
}
