// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * How coordinates are written in the protocol buffer form: (x - originX) / scaleX and
 * (y - originY) / scaleY. The default keeps coordinates as they are (scale 1, origin 0).
 */
public class QuantizationParameters {
  double originX;
  double originY;
  double scaleX = 1;
  double scaleY = 1;

  public QuantizationParameters() {
  }
}
