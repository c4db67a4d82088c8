// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Cuts a geometry to a rectangle; the result keeps the input type.
 */
public class OperatorClip extends Operator {

  OperatorClip() {
  }

  public static OperatorClip local() {
    return (OperatorClip) OperatorFactoryLocal.getInstance().getOperator(Type.Clip);
  }

  @Override
  public Type getType() {
    return Type.Clip;
  }

  public Geometry execute(Geometry geometry, Envelope2D envelope, SpatialReference spatialReference,
      ProgressTracker progressTracker) {
    if (geometry == null || geometry.isEmpty()) {
      return geometry;
    }
    if (envelope.isEmpty()) {
      return geometry.createInstance();
    }
    Envelope2D ge = new Envelope2D();
    geometry.queryEnvelope2D(ge);
    if (envelope.contains(ge.xmin, ge.ymin) && envelope.contains(ge.xmax, ge.ymax)) {
      return geometry;
    }
    if (geometry instanceof Envelope) {
      ge.intersect(envelope);
      return new Envelope(ge);
    }
    org.locationtech.jts.geom.Geometry rect = Jts.toJts(new Envelope(envelope));
    return Jts.fromJts(Topology.valid(geometry).intersection(rect), geometry.getType());
  }
}
