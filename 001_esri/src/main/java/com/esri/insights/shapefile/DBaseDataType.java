package com.esri.insights.shapefile;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/* Various methods of parsing dBase data types. */

public class DBaseDataType {
  public static final int MAX_STRING_LENGTH = 255;

  /**
   * Data types that can map to the DBF file's data and be decoded using the methods
   * in this class.
   */
  public enum JavaType {BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, TIMESTAMP, BOOLEAN}

  /**
   * The DBF format specifies a variety of data types and field lengths. This table defines these
   * lengths. Note that there is no unsigned integer type, so the maximum record length for a byte is
   * 2, short is 4. The maximum length of an integer is not -2^31..2^31-1, but 0..2^31-1.
   */
  static final short BYTE_WRITE_LENGTH = 4;
  /**
   * Reading uses narrower widths so that any digits of that width fit the type. Four write chars
   * hold "-128", but only 2 read chars map to byte, because "99" always fits.
   */
  static final short BYTE_READ_LENGTH = BYTE_WRITE_LENGTH - 2;
  static final short SHORT_WRITE_LENGTH = 6;
  static final short SHORT_READ_LENGTH = SHORT_WRITE_LENGTH - 2;
  /**
   * The write widths hold the longest signed text: 6 for "-32768", 11 for "-2147483648", 20 for
   * "-9223372036854775808".
   */
  static final short INT_WRITE_LENGTH = 11;
  static final short INT_READ_LENGTH = INT_WRITE_LENGTH - 2;
  static final short LONG_WRITE_LENGTH = 20;
  static final short LONG_READ_LENGTH = LONG_WRITE_LENGTH - 2;
  static final short FLOAT_LENGTH = 13;
  static final short DOUBLE_LENGTH = 20;

  /**
   * DBF Field types
   */
  static final char CHAR = 'C';
  static final char DATE = 'D';
  static final char NUMERIC = 'N';
  static final char FLOAT = 'F';
  static final char LOGICAL = 'L';

  /**
   * Plain patterns keep up to 10 or 11 fraction digits. The exponent patterns are used only when
   * the plain text exceeds the field width.
   */
  private static DecimalFormat floatFormat = new DecimalFormat("0.##########");
  private static DecimalFormat floatExponentFormat = new DecimalFormat("0.#######E0");

  private static DecimalFormat doubleFormat = new DecimalFormat("0.###########");

  private static DecimalFormat doubleExponentFormat = new DecimalFormat("0.###########E0");

  /**
   * UTC keeps the eight-digit year-month-day text independent of the JVM time zone.
   */
  private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();

  /**
   * Create a field descriptor for a given data type and length. Note for the DBF String type, the
   * maximum field length is 255 characters. If a string length is specified that is larger than
   * 255, or none is given (negative), 255 is used instead.
   */
  static DBaseFileHeader.FieldDescriptor getFieldDescriptor(
      String name, DBaseDataType.JavaType type, int maxLength) {
    DBaseFileHeader.FieldDescriptor desc = new DBaseFileHeader.FieldDescriptor();

    desc.name = name;

    // A null type throws NullPointerException at this switch.
    switch (type) {
      case BYTE:
        desc.type = NUMERIC;
        desc.length = BYTE_WRITE_LENGTH;
        desc.decimalCount = 0;
        break;

      case SHORT:
        desc.type = NUMERIC;
        desc.length = SHORT_WRITE_LENGTH;
        desc.decimalCount = 0;
        break;

      case INT:
        desc.type = NUMERIC;
        desc.length = INT_WRITE_LENGTH;
        desc.decimalCount = 0;
        break;

      case LONG:
        desc.type = NUMERIC;
        desc.length = LONG_WRITE_LENGTH;
        desc.decimalCount = 0;
        break;

      case FLOAT:
        desc.type = FLOAT;
        desc.length = FLOAT_LENGTH;
        // Float fields are 13 wide with 11 decimals. Double fields are 20 wide with 11 decimals
        // (20 - 9).
        desc.decimalCount = FLOAT_LENGTH - 2;
        break;

      case DOUBLE:
        desc.type = FLOAT;
        desc.length = DOUBLE_LENGTH;
        desc.decimalCount = DOUBLE_LENGTH - 9;
        break;

      case STRING:
        desc.type = CHAR;
        if (maxLength < 0) {
          desc.length = MAX_STRING_LENGTH;
        } else {
          // maxLength 0 gives a zero-length field, and 300 is capped to 255.
          desc.length = (short) Math.min(maxLength, MAX_STRING_LENGTH);
        }
        desc.decimalCount = 0;
        break;

      case TIMESTAMP:
        desc.type = DATE;
        desc.length = 8;
        desc.decimalCount = 0;
        break;

      case BOOLEAN:
        desc.type = LOGICAL;
        desc.length = 1;
        desc.decimalCount = 0;
        break;

      default:
        break;
    }

    return desc;
  }

  /**
   * Return an appropriate Java type for the DBF field type, length and decimal count. Unknown
   * field types are represented as Strings.
   */
  public static DBaseDataType.JavaType getJavaType(char javaType, short length, int decimalCount) {
    // These thresholds must stay in step with readNumeric and readFloat so the declared type
    // matches the boxed value returned. For example, N with 2 decimals and length 13 maps to
    // FLOAT, and length 20 maps to DOUBLE.
    switch (javaType) {
      case FLOAT:
        if (length <= FLOAT_LENGTH) {
          return DBaseDataType.JavaType.FLOAT;
        }
        return DBaseDataType.JavaType.DOUBLE;

      case NUMERIC:
        if (decimalCount == 0) {
          if (length <= BYTE_READ_LENGTH) {
            return DBaseDataType.JavaType.BYTE;
          }
          if (length <= SHORT_READ_LENGTH) {
            return DBaseDataType.JavaType.SHORT;
          }
          if (length <= INT_READ_LENGTH) {
            return DBaseDataType.JavaType.INT;
          }
          return DBaseDataType.JavaType.LONG;
        }
        if (length <= FLOAT_LENGTH) {
          return DBaseDataType.JavaType.FLOAT;
        }
        return DBaseDataType.JavaType.DOUBLE;

      case CHAR:
        return DBaseDataType.JavaType.STRING;

      case DATE:
        return DBaseDataType.JavaType.TIMESTAMP;

      case LOGICAL:
        return DBaseDataType.JavaType.BOOLEAN;

      default:
        return DBaseDataType.JavaType.STRING;
    }
  }

  /**
   * Helper to return a trimmed value from a byte buffer.
   */
  static String getTrimmedString(byte[] buffer, int offset, int length) {
    // Trims only ASCII spaces (32), not tabs or NULs. Returns null when the range is all spaces or
    // empty, and decodes with the platform default charset.
    int newStart = -1;
    int newEnd = 0;
    for (int i = offset; i < offset + length; i++) {
      if (buffer[i] != 32) { // ASCII for space
        if (newStart == -1) {
          newStart = i;
        }
        newEnd = i + 1;
      }
    }

    if (newStart == -1) {
      return null;
    }

    return new String(buffer, newStart, newEnd - newStart);
  }

  /**
   * Helper to return a trimmed value from a byte buffer to a null terminated string.
   */
  public static String readNullTerminatedString(
      ByteBuffer bb, int offset, int length, Charset charset) {
    // Cuts at the first NUL, so "AB\0CD" gives "AB", then trim removes surrounding whitespace. An
    // empty range gives "", not null.
    int adjustedLength = length;
    for (int i = offset; i < offset + length; i++) {
      if (bb.array()[i] == '\0') {
        adjustedLength = (i - offset);
        break;
      }
    }
    return new String(bb.array(), offset, adjustedLength, charset).trim();
  }

  /**
   * Parse a float or number value from a byte buffer.
   *
   * @param bb the buffer
   * @param offset the offset of the number
   * @param length the length of the number
   * @param decimalCount the decimal count of the number
   * @return the number object
   */
  static Number readFloat(ByteBuffer bb, int offset, int length, int decimalCount) {
    // Blank text gives null. Parse errors are not caught here, unlike in readNumeric.
    String str = new String(bb.array(), offset, length).trim();
    if (str.isEmpty()) {
      return null;
    }

    if (length <= FLOAT_LENGTH) {
      return Float.parseFloat(str);
    }

    return Double.parseDouble(str);
  }

  /**
   * Parse a numeric value from a byte buffer.
   *
   * @param bb the buffer
   * @param offset the offset of the number
   * @param length the length of the number
   * @param decimalCount the decimal count of the number
   * @return the number object
   */
  static Number readNumeric(ByteBuffer bb, int offset, int length, int decimalCount) {
    byte[] buffer = bb.array();
    if (buffer[offset] == '*') {
      // '*' is a null value in dBase files
      return null;
    }

    String str = getTrimmedString(buffer, offset, length);
    if (str == null || str.isEmpty()) {
      return null;
    }

    // The width thresholds mirror getJavaType, so the returned boxed type matches the field's
    // JavaType.
    try {
      if (decimalCount == 0) {
        if (length <= BYTE_READ_LENGTH) {
          return Byte.parseByte(str);
        }
        if (length <= SHORT_READ_LENGTH) {
          return Short.parseShort(str);
        }
        if (length <= INT_READ_LENGTH) {
          return Integer.parseInt(str);
        }
        return Long.parseLong(str);
      }

      if (length <= FLOAT_LENGTH) {
        return Float.parseFloat(str);
      }
      return Double.parseDouble(str);
    } catch (NumberFormatException nfe) {
      // Example: "4109EDDY"
      return null;
    }
  }

  public static java.util.Date readDate(ByteBuffer bb, int offset) {
    // Reads at most 8 bytes, fewer near the end of the array. Blank or unparseable text gives
    // null.
    String str = new String(bb.array(), offset, Math.min(8, bb.array().length - offset)).trim();
    if (str.isEmpty()) {
      return null;
    }
    try {
      return new java.sql.Timestamp(dateFormat.parseMillis(str));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  static Object read(
      ByteBuffer bb, char type, int offset, int length, int decimalCount, Charset charset) {
    switch (type) {
      case CHAR:
        return readNullTerminatedString(bb, offset, length, charset);

      case DATE:
        return readDate(bb, offset);

      case NUMERIC:
        return readNumeric(bb, offset, length, decimalCount);

      case FLOAT:
        // F fields read as floating point, as getJavaType reports, even with no decimals.
        return readNumeric(bb, offset, length, Math.max(decimalCount, 1));

      case LOGICAL:
        return readLogical(bb, offset);

      default:
        throw new UnsupportedOperationException("Type not supported: " + type);
    }
  }

  static void write(
      ByteBuffer bb,
      char type,
      int offset,
      int length,
      int decimalCount,
      Object value,
      Charset charset) {
    // The position is set before the null check. A null value writes nothing and leaves the
    // caller's space fill in place. Values are left-aligned and not padded here.
    bb.position(offset);

    if (value == null) {
      return;
    }

    switch (type) {
      case CHAR:
        {
          byte[] encoded = ((String) value).getBytes(charset);
          // Encoded text longer than the field is cut at length bytes.
          bb.put(encoded, 0, Math.min(encoded.length, length));
          break;
        }

      case DATE:
        {
          String dateValue = dateFormat.print(((java.util.Date) value).getTime());

          bb.put(dateValue.getBytes(StandardCharsets.US_ASCII));
          break;
        }

      case NUMERIC:
        if (decimalCount == 0) {
          // Any fraction is dropped, so 2.7 is written as "2".
          long longValue = ((Number) value).longValue();

          bb.put(Long.toString(longValue).getBytes(StandardCharsets.US_ASCII));
          break;
        }
        // fallthru if decimal count > 0
      case FLOAT:
        {
          // Float values are written up to FLOAT_LENGTH and every other Number up to
          // DOUBLE_LENGTH, whatever the field's own length. For example, 1e25 as a double is 26
          // plain characters, so it becomes "1E25".
          if (value instanceof Float) {
            String str = floatFormat.format(value);
            if (str.length() > FLOAT_LENGTH) {
              str = floatExponentFormat.format(value);
            }

            putString(bb, str, FLOAT_LENGTH);
          } else {
            String str = doubleFormat.format(value);
            if (str.length() > DOUBLE_LENGTH) {
              str = doubleExponentFormat.format(value);
            }
            putString(bb, str, DOUBLE_LENGTH);
          }
          break;
        }

      case LOGICAL:
        {
          Boolean boolValue = (Boolean) value;
          bb.put((byte) (boolValue ? 'T' : 'F'));
          break;
        }

      default:
        break;
    }
  }

  /**
   * Y, y, T and t read as true, and N, n, F and f read as false. Anything else, such as a space,
   * gives null.
   */
  static Boolean readLogical(ByteBuffer bb, int offset) {
    switch ((char) bb.get(offset)) {
      case 'Y':
      case 't':
      case 'T':
      case 'y':
        return true;

      case 'N':
      case 'f':
      case 'F':
      case 'n':
        return false;
    }

    // uninitialized field
    return null;
  }

  /**
   * Truncates by characters. The text is ASCII here, so characters equal bytes.
   */
  static void putString(ByteBuffer bb, String s, int maxLength) {
    if (s.length() > maxLength) {
      bb.put(s.substring(0, maxLength).getBytes(StandardCharsets.US_ASCII));
    } else {
      bb.put(s.getBytes(StandardCharsets.US_ASCII));
    }
  }
}
