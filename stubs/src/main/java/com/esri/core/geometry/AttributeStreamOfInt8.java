// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.Arrays;

public final class AttributeStreamOfInt8 extends AttributeStreamBase {
  private byte[] data;
  private int size;

  public AttributeStreamOfInt8(int size) {
    data = new byte[size];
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
      Arrays.fill(data, size, newSize, (byte) 0);
    }
    size = newSize;
  }

  public byte read(int index) {
    if (index >= size) {
      throw new IndexOutOfBoundsException(index + " >= " + size);
    }
    return data[index];
  }

  /**
   * Writes past the end grow the stream in this stub; the library's write does not resize.
   */
  public void write(int index, byte value) {
    if (index >= size) {
      resize(index + 1);
    }
    data[index] = value;
  }
}
