/*
 * Defines the two bin shapes, hexagon or square, that spatial aggregation can use.
 */
package com.esri.insights.tools.spatialaggregate;

public enum BinType {
  Hexagon,
  Square
}
