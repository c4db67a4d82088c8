// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.Arrays;

public final class AttributeStreamOfInt32 extends AttributeStreamBase {
  private int[] data;
  private int size;

  public AttributeStreamOfInt32(int size) {
    data = new int[size];
    this.size = size;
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

  public int get(int index) {
    if (index >= size) {
      throw new IndexOutOfBoundsException(index + " >= " + size);
    }
    return data[index];
  }

  public int read(int index) {
    return get(index);
  }

  /** Writes one value; the stream grows when the index lies past its end. */
  public void write(int index, int value) {
    if (index >= size) {
      resize(index + 1);
    }
    data[index] = value;
  }

  public void add(int value) {
    write(size, value);
  }

  AttributeStreamOfInt32 copy() {
    AttributeStreamOfInt32 s = new AttributeStreamOfInt32(0);
    s.data = Arrays.copyOf(data, size);
    s.size = size;
    return s;
  }
}
