package com.esri.insights.api.utils;

public final class IdentifierUtils {

  private IdentifierUtils() {
    throw new IllegalAccessError("utility class");
  }

  /**
   * Cuts the identifier to at most maxByteLength bytes of UTF-8, the unit in which databases limit
   * identifier length. A character is never split: one that would cross the limit is dropped
   * whole. For ASCII names this is a cut to maxByteLength characters.
   */
  public static String trim(String identifier, int maxByteLength) {
    int bytes = 0;
    int end = 0;
    while (end < identifier.length()) {
      final int codePoint = identifier.codePointAt(end);
      // UTF-8 length of the code point
      final int size = codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
      if (bytes + size > maxByteLength) {
        break;
      }
      bytes += size;
      end += Character.charCount(codePoint);
    }
    return identifier.substring(0, end);
  }
}
