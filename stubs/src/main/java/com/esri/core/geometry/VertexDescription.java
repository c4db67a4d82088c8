// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Names the vertex attributes a geometry may carry.
 */
public final class VertexDescription {
  private VertexDescription() {
  }

  public interface Semantics {
    int POSITION = 0;
    int Z = 1;
    int M = 2;
  }

  /** Number of values one vertex holds for the attribute. */
  public static int getComponentCount(int semantics) {
    return semantics == Semantics.POSITION ? 2 : 1;
  }

  public static double getDefaultValue(int semantics) {
    return semantics == Semantics.M ? NumberUtils.NaN() : 0.0;
  }
}
