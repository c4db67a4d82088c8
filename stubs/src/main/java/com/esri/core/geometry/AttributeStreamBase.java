// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * A growable array of vertex or part values.
 */
public abstract class AttributeStreamBase {

  public abstract int size();

  public abstract void resize(int newSize);

  /** A stream of doubles for the given attribute and number of points, all set to the attribute's default. */
  public static AttributeStreamBase createAttributeStreamWithSemanticsUninitialized(int semantics, int pointCount) {
    AttributeStreamOfDbl s = new AttributeStreamOfDbl(pointCount * VertexDescription.getComponentCount(semantics));
    s.fill(VertexDescription.getDefaultValue(semantics));
    return s;
  }

  public static AttributeStreamBase createIndexStream(int size) {
    return new AttributeStreamOfInt32(size);
  }

  public static AttributeStreamBase createByteStream(int size, byte value) {
    AttributeStreamOfInt8 s = new AttributeStreamOfInt8(size);
    for (int i = 0; i < size; i++) {
      s.write(i, value);
    }
    return s;
  }

  static int grow(int capacity, int needed) {
    return Math.max(needed, Math.max(4, capacity * 2));
  }
}
