// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.geom.util.GeometryFixer;

final class Topology {
  private Topology() {
  }

  /** The JTS form of a geometry, repaired when it is not valid so that overlay operations accept it. */
  static org.locationtech.jts.geom.Geometry valid(Geometry g) {
    org.locationtech.jts.geom.Geometry j = Jts.toJts(g);
    return j.isValid() ? j : GeometryFixer.fix(j);
  }
}
