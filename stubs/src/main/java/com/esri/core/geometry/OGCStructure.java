// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A geometry as read from OGC formats: a leaf holds a geometry, a collection holds members.
 */
public class OGCStructure {
  public int m_type;
  public List<OGCStructure> m_structures;
  public Geometry m_geometry;

  /** A root whose members are the geometry itself or, for a geometry collection, its parts. */
  static OGCStructure of(org.locationtech.jts.geom.Geometry j) {
    OGCStructure root = new OGCStructure();
    root.m_structures = new ArrayList<>();
    boolean collection = j.getClass() == org.locationtech.jts.geom.GeometryCollection.class;
    root.m_type = collection ? 7 : 0;
    for (int i = 0; i < (collection ? j.getNumGeometries() : 1); i++) {
      org.locationtech.jts.geom.Geometry part = collection ? j.getGeometryN(i) : j;
      OGCStructure leaf = new OGCStructure();
      leaf.m_geometry = Jts.fromJts(part, Geometry.Type.Unknown);
      leaf.m_type = ogcType(part);
      root.m_structures.add(leaf);
    }
    return root;
  }

  private static int ogcType(org.locationtech.jts.geom.Geometry j) {
    switch (j.getGeometryType()) {
      case "Point":
        return 1;
      case "LineString":
      case "LinearRing":
        return 2;
      case "Polygon":
        return 3;
      case "MultiPoint":
        return 4;
      case "MultiLineString":
        return 5;
      case "MultiPolygon":
        return 6;
      default:
        return 7;
    }
  }
}
