package com.esri.insights.api.expressions;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.FieldType;

/**
 * A geometry constant together with its spatial reference.
 */
public class GeometryLiteral extends Literal<MapGeometry> {

    public GeometryLiteral(MapGeometry value) {
        super(value);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Handled only by the visitor returned from extended().
        visitor.extended().visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.GEOMETRY;
    }
}
