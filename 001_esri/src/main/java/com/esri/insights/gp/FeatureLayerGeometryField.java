/*
 * Immutable holder for a result layer's geometry details: field name, geometry type, extent,
 * drawing info and display field. They are gathered from one layer so they can be passed to result
 * generation together.
 */
package com.esri.insights.gp;

import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.featurelayer.Extent;

public class FeatureLayerGeometryField {

    private final String name;
    private final GeometryType geometryType;
    private final Extent geometryExtent;
    private final DrawingInfoNode drawingInfo;
    private final String displayField;

    /**
     * Values are stored as given, with no null checks; GeoprocessingTool fills them from a layer
     * only when its admin info has a geometry field.
     */
    public FeatureLayerGeometryField(final String name, final GeometryType geometryType, final Extent geometryExtent, final DrawingInfoNode drawingInfo, final String displayField) {

        this.name = name;
        this.geometryType = geometryType;
        this.geometryExtent = geometryExtent;
        this.drawingInfo = drawingInfo;
        this.displayField = displayField;
    }

    public String getName() {

        return this.name;
    }

    public GeometryType getGeometryType() {

        return this.geometryType;
    }

    public Extent getGeometryExtent() {

        return this.geometryExtent;
    }

    public DrawingInfoNode getDrawingInfo() {

        return this.drawingInfo;
    }

    public String getDisplayField() {

        return this.displayField;
    }
}
