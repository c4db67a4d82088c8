// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public abstract class Operator {
  public enum Type {
    Project, ExportToJson, ImportFromJson, ExportToGeoJson, ExportToWkb, ImportFromWkb, ExportToWkt, ImportFromWkt,
    ExportToESRIShape, ImportFromESRIShape, ExportToProtocolBuffer, Simplify, Generalize, Buffer, GeodesicBuffer,
    Intersection, Clip, DensifyByLength, Union
  }

  public abstract Type getType();
}
