// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer;

/**
 * Writes a geometry as the protocol buffer Geometry of a feature collection: the vertex count of
 * each part in lengths, and the coordinates in coords, as (x - originX) / scaleX and
 * (y - originY) / scaleY of the quantization parameters (the project writes no transform into the
 * collection, so coordinates are not rounded).
 */
public class OperatorExportToProtocolBuffer extends Operator {
  private static final OperatorExportToProtocolBuffer INSTANCE = new OperatorExportToProtocolBuffer();

  OperatorExportToProtocolBuffer() {
  }

  public static OperatorExportToProtocolBuffer local() {
    return INSTANCE;
  }

  @Override
  public Type getType() {
    return Type.ExportToProtocolBuffer;
  }

  public Object execute(int exportFlags, Geometry geometry, QuantizationParameters quantization,
      ProgressTracker progressTracker) {
    FeatureCollectionPBuffer.Geometry.Builder b = FeatureCollectionPBuffer.Geometry.newBuilder();
    if (geometry == null || geometry.isEmpty()) {
      return b.build();
    }
    if (geometry instanceof Envelope) {
      geometry = Jts.fromJts(Jts.toJts(geometry), Geometry.Type.Polygon);
    }
    if (geometry instanceof Point) {
      Point p = (Point) geometry;
      add(b, p.getX(), p.getY(), quantization);
      return b.build();
    }
    MultiVertexGeometry mv = (MultiVertexGeometry) geometry;
    if (geometry instanceof MultiPath) {
      MultiPath mp = (MultiPath) geometry;
      for (int p = 0; p < mp.getPathCount(); p++) {
        b.addLengths(mp.getPathSize(p));
        for (int i = mp.getPathStart(p); i < mp.getPathEnd(p); i++) {
          add(b, mv.impl.getX(i), mv.impl.getY(i), quantization);
        }
      }
    } else {
      b.addLengths(mv.getPointCount());
      for (int i = 0; i < mv.getPointCount(); i++) {
        add(b, mv.impl.getX(i), mv.impl.getY(i), quantization);
      }
    }
    return b.build();
  }

  private static void add(FeatureCollectionPBuffer.Geometry.Builder b, double x, double y, QuantizationParameters q) {
    b.addCoords((x - q.originX) / q.scaleX);
    b.addCoords((y - q.originY) / q.scaleY);
  }
}
