// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.Arrays;

public final class AttributeStreamOfDbl extends AttributeStreamBase {
  private double[] data;
  private int size;

  public AttributeStreamOfDbl(int size) {
    data = new double[size];
    this.size = size;
  }

  void fill(double v) {
    Arrays.fill(data, 0, size, v);
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public void resize(int newSize) {
    if (newSize > data.length) {
      data = Arrays.copyOf(data, grow(data.length, newSize));
    }
    if (newSize > size) {
      Arrays.fill(data, size, newSize, 0);
    }
    size = newSize;
  }

  public double read(int index) {
    if (index >= size) {
      throw new IndexOutOfBoundsException(index + " >= " + size);
    }
    return data[index];
  }

  /** Writes one value; the stream grows when the index lies past its end. */
  public void write(int index, double value) {
    if (index >= size) {
      resize(index + 1);
    }
    data[index] = value;
  }

  /** Writes x at index and y at index + 1. */
  public void write(int index, Point2D p) {
    write(index + 1, p.y);
    data[index] = p.x;
  }

  AttributeStreamOfDbl copy() {
    AttributeStreamOfDbl s = new AttributeStreamOfDbl(0);
    s.data = Arrays.copyOf(data, size);
    s.size = size;
    return s;
  }
}
