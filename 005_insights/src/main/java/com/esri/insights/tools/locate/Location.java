/*
 * Point result of geocoding: x, y and the oid read from ResultID; constructor arguments must be
 * non-null because they unbox.
 */
package com.esri.insights.tools.locate;

public class Location {
    public double x;
    public double y;
    public int oid;

    public Location(Integer oid, Double x, Double y) {
        this.oid = oid;
        this.x = x;
        this.y = y;
    }
}
