// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.Objects;

/**
 * A geometry with its spatial reference.
 */
public class MapGeometry {
  private Geometry geometry;
  private SpatialReference spatialReference;

  public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
    this.geometry = geometry;
    this.spatialReference = spatialReference;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MapGeometry)) {
      return false;
    }
    MapGeometry m = (MapGeometry) o;
    return Objects.equals(geometry, m.geometry) && Objects.equals(spatialReference, m.spatialReference);
  }

  @Override
  public int hashCode() {
    return Objects.hash(geometry, spatialReference);
  }

  @Override
  public String toString() {
    return GeometryEngine.geometryToJson(spatialReference, geometry);
  }
}
