// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public final class NumberUtils {
  private NumberUtils() {
  }

  public static double NaN() {
    return Double.NaN;
  }

  public static boolean isNaN(double d) {
    return Double.isNaN(d);
  }
}
