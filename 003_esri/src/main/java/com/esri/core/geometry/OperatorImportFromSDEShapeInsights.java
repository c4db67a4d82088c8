package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Imports a geometry from an SDE shape (the compressed binary of ST_Geometry values).
 */
public abstract class OperatorImportFromSDEShapeInsights {
  private static final OperatorImportFromSDEShapeInsights LOCAL = new OperatorImportFromSDEShapeLocalInsights();

  public static OperatorImportFromSDEShapeInsights local() {
    return LOCAL;
  }

  /**
   * Decodes the shape with the grid of the descriptor; numPoints is the shape's point count and
   * entityType its SDE entity type.
   */
  public abstract Geometry execute(SpatialReferencePrecisionDescriptor descriptor, int numPoints, int entityType,
      ByteBuffer shapeBuffer);
}
