/*
 * Marker types for Jackson JSON views; Internal shows everything Public shows.
 */
package com.esri.insights.datasets;

public class View {

    public interface Public {}

    public interface Internal extends Public {}

}
