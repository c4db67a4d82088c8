/*
 * Locate settings that build points from an x field and a y field in the given spatial reference.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.FeatureClass;

public class LocateCoordinateParameters extends LocateParameters {
    public LocateParameters.esriLocateType type = LocateParameters.esriLocateType.coordinates;
    public String xField;
    public String yField;
    public FeatureClass.SpatialReference spatialReference;
}
