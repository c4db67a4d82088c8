/*
 * Maps shapefile shape-type codes to enum constants, and converts between those constants and the
 * geometry library's types. The header uses fromValue when it reads the type code; the writer
 * picks the file type with fromType from the first geometry, and the reader reports it back with
 * getNativeType.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Geometry.Type;

import java.util.HashMap;

enum ShpGeometryType
{

  NULL(0), POINT(1), POLYLINE(3), POLYGON(5), MULTIPOINT(8), POINT_Z(11), //
  POLYLINE_Z(13), POLYGON_Z(15), MULTIPOINT_Z(18), POINT_M(21), POLYLINE_M(23), //
  POLYGON_M(25), MULTIPOINT_M(28), MULTIPATCH(31);

  /**
   * Filled once in the static block, so fromValue is a map lookup and returns null for a code that
   * no constant has, for example 2.
   */
  private static final HashMap<Integer, ShpGeometryType> valueToShape = new HashMap<Integer, ShpGeometryType>();

  static
  {
    for (ShpGeometryType type : ShpGeometryType.values())
    {
      valueToShape.put(type.value, type);
    }
  }

  private int value;

  private ShpGeometryType(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  /**
   * Drops the Z and M variants, so POINT_Z and POINT_M both become Point.
   */
  public Type getNativeType()
  {
    switch (this)
    {
      case NULL:
        return Type.Unknown;
      case POINT:
      case POINT_M:
      case POINT_Z:
        return Type.Point;
      case POLYLINE:
      case POLYLINE_M:
      case POLYLINE_Z:
        return Type.Polyline;
      case POLYGON:
      case POLYGON_M:
      case POLYGON_Z:
        return Type.Polygon;
      case MULTIPOINT:
      case MULTIPOINT_M:
      case MULTIPOINT_Z:
        return Type.MultiPoint;
      // The geometry library has no matching type here, so a multipatch file reports Unknown, the
      // same as an empty file.
      case MULTIPATCH:
        return Type.Unknown;
      default:
        return Type.Unknown;
    }
  }

  public static ShpGeometryType fromValue(int value)
  {
    return valueToShape.get(value);
  }

  @SuppressWarnings("deprecation")
  public static ShpGeometryType fromType(Type type, boolean hasZ, boolean hasM)
  {
    switch (type)
    {
      case Point:
        if (hasZ)
          return POINT_Z;
        else if (hasM)
          return POINT_M;
        else
          return POINT;
      case Polyline:
        if (hasZ)
          return POLYLINE_Z;
        else if (hasM)
          return POLYLINE_M;
        else
          return POLYLINE;
      case Polygon:
        if (hasZ)
          return POLYGON_Z;
        else if (hasM)
          return POLYGON_M;
        else
          return POLYGON;
      case MultiPoint:
        if (hasZ)
          return MULTIPOINT_Z;
        else if (hasM)
          return MULTIPOINT_M;
        else
          return MULTIPOINT;
      // Any other geometry type, such as an envelope or a single line segment, cannot become a
      // file type and throws.
      default:
        throw new RuntimeException("Type not supported");
    }
  }

}
