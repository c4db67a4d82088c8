// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.proj4j.CRSFactory;

/**
 * Buffers by a distance in meters on the WGS84 ellipsoid: the geometry is moved into an azimuthal
 * equidistant projection centered on it, buffered there, and moved back.
 */
public class OperatorGeodesicBuffer extends Operator {

  OperatorGeodesicBuffer() {
  }

  public static OperatorGeodesicBuffer local() {
    return (OperatorGeodesicBuffer) OperatorFactoryLocal.getInstance().getOperator(Type.GeodesicBuffer);
  }

  @Override
  public Type getType() {
    return Type.GeodesicBuffer;
  }

  public Geometry execute(Geometry geometry, SpatialReference spatialReference, int curveType, double distance,
      double maxDeviation, boolean reserved, ProgressTracker progressTracker) {
    if (geometry == null || geometry.isEmpty()) {
      return new Polygon();
    }
    SpatialReference wgs84 = SpatialReference.create(4326);
    Geometry geo = OperatorProject.local().execute(geometry, ProjectionTransformation.create(spatialReference, wgs84), null);
    Envelope2D env = new Envelope2D();
    geo.queryEnvelope2D(env);
    SpatialReference local = SpatialReference.local(new CRSFactory().createFromParameters("aeqd",
        "+proj=aeqd +lat_0=" + env.getCenterY() + " +lon_0=" + env.getCenterX() + " +datum=WGS84 +units=m"));
    Geometry inLocal = OperatorProject.local().execute(geo, ProjectionTransformation.create(wgs84, local), null);
    Geometry buffered = OperatorBuffer.local().execute(inLocal, local, distance, null);
    return OperatorProject.local().execute(buffered, ProjectionTransformation.create(local, spatialReference), null);
  }
}
