/*
 * Maps between dBase column descriptors and Java values for shapefile attribute tables.
 * getFieldDescriptor chooses a type code and width for a Java type when writing, and getJavaType
 * goes back from a code, width and decimal count. read and write convert one field's bytes at a
 * given offset inside a record buffer. The read thresholds sit two below the write widths, so an
 * integer column written for BYTE, SHORT or INT is read back as the next wider type.
 */
package com.esri.insights.shapefile;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DBaseDataType {

    /**
     * Upper bound for C field widths; the descriptor stores the width in one byte, so 255 is the
     * widest it can hold.
     */
    public static final int MAX_STRING_LENGTH = 255;

    /**
     * getFieldDescriptor maps each constant to a dBase code and width, and getJavaType maps a
     * descriptor back to one of them.
     */
    public enum JavaType {
        BYTE,
        SHORT,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        STRING,
        TIMESTAMP,
        BOOLEAN,
    }

    /**
     * Write widths leave headroom over the read thresholds. For example, a BYTE column is written
     * 4 wide, but only N fields up to 2 wide read as BYTE, so that column reads back as SHORT.
     */
    static final short BYTE_WRITE_LENGTH = 4;
    static final short BYTE_READ_LENGTH = 2;
    static final short SHORT_WRITE_LENGTH = 6;
    static final short SHORT_READ_LENGTH = 4;
    static final short INT_WRITE_LENGTH = 11;
    static final short INT_READ_LENGTH = 9;
    static final short LONG_WRITE_LENGTH = 20;
    static final short LONG_READ_LENGTH = 18;
    /**
     * Also the float/double cut-off on read: a decimal field 13 wide or less is parsed as float,
     * and one 14 or wider as double.
     */
    static final short FLOAT_LENGTH = 13;
    static final short DOUBLE_LENGTH = 20;

    /**
     * Single-character dBase type codes, stored at byte 11 of each field descriptor.
     */
    static final char CHAR = 'C';
    static final char DATE = 'D';
    static final char NUMERIC = 'N';
    static final char FLOAT = 'F';
    static final char LOGICAL = 'L';

    /**
     * Plain patterns are tried first. The exponent variants are used only when the plain text
     * would exceed 13 or 20 characters. Locale.US fixes '.' as the decimal separator whatever the
     * default locale.
     */
    private static DecimalFormat floatFormat = new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat floatExponentFormat = new DecimalFormat("0.#######E0", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat doubleFormat = new DecimalFormat("0.###########", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat doubleExponentFormat = new DecimalFormat("0.###########E0", new DecimalFormatSymbols(Locale.US));

    /**
     * Dates are stored as 8 ASCII digits in UTC, so the day written is the UTC day of the
     * timestamp.
     */
    private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();

    /**
     * Creates the field descriptor holding the name, type, length and decimal count for a new field
     *
     * @param name the name of the new field
     * @param type the type of the new field
     * @param length the length of the new field (only used for string fields)
     * @return the field descriptor
     */
    static DBaseFileHeader.FieldDescriptor getFieldDescriptor(String name, DBaseDataType.JavaType type, int length) {
        switch (type) {
            case BYTE:
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.NUMERIC, DBaseDataType.BYTE_WRITE_LENGTH, 0);
            case SHORT:
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.NUMERIC, DBaseDataType.SHORT_WRITE_LENGTH, 0);
            case INT:
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.NUMERIC, DBaseDataType.INT_WRITE_LENGTH, 0);
            case LONG:
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.NUMERIC, DBaseDataType.LONG_WRITE_LENGTH, 0);
            case FLOAT:
                // Floating columns declare 11 decimal places; the actual text comes from the
                // DecimalFormat patterns in write.
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.FLOAT, DBaseDataType.FLOAT_LENGTH, 11);
            case DOUBLE:
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.FLOAT, DBaseDataType.DOUBLE_LENGTH, 11);
            case STRING:
                // A negative length means unspecified and gets the maximum. For example, 300
                // becomes 255 and 40 stays 40; zero passes through as a zero-width column.
                int len = length < 0 ? MAX_STRING_LENGTH : Math.min(length, MAX_STRING_LENGTH);
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.CHAR, (short) len, 0);
            case TIMESTAMP:
                // D fields are always 8 wide, enough for yyyyMMdd.
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.DATE, (short) 8, 0);
            case BOOLEAN:
                return new DBaseFileHeader.FieldDescriptor(name, DBaseDataType.LOGICAL, (short) 1, 0);
            default:
                throw new IllegalStateException("Unexpected type: " + type);
        }
    }

    /**
     * Inverse of getFieldDescriptor, used by DBaseField. Unknown type codes fall back to STRING
     * here, although read throws for them.
     */
    public static JavaType getJavaType(char type, short length, int decimalCount) {
        switch (type) {
            case DBaseDataType.CHAR:
                return JavaType.STRING;
            case DBaseDataType.DATE:
                return JavaType.TIMESTAMP;
            case DBaseDataType.FLOAT:
                // F fields choose precision from width alone and ignore decimalCount: width 13
                // gives FLOAT and width 20 gives DOUBLE.
                if (length <= FLOAT_LENGTH) {
                    return JavaType.FLOAT;
                } else {
                    return JavaType.DOUBLE;
                }
            case DBaseDataType.LOGICAL:
                return JavaType.BOOLEAN;
            case DBaseDataType.NUMERIC:
                return getNumericType(length, decimalCount);
            default:
                return JavaType.STRING;  // uninterpreted string
        }
    }

    /**
     * These thresholds match readNumeric's, so the reported type agrees with the boxed type it
     * returns. For example, width 9 with 0 decimals is INT, and width 10 is LONG.
     */
    private static JavaType getNumericType(short length, int decimalCount) {
        if (decimalCount == 0) {
            if (length <= BYTE_READ_LENGTH) {
                return JavaType.BYTE;
            } else if (length <= SHORT_READ_LENGTH) {
                return JavaType.SHORT;
            } else if (length <= INT_READ_LENGTH) {
                return JavaType.INT;
            } else {
                return JavaType.LONG;
            }
        } else if (length <= FLOAT_LENGTH) {  // short decimal fields are treated as single precision
            return JavaType.FLOAT;
        } else {
            return JavaType.DOUBLE;
        }
    }

    /**
     * Trims the leading and trailing spaces and returns the string or null.
     * If field is all spaces, the String is returned as null
     *
     * @param bytes  byte array from file to decode
     * @param offset the offset into the bytearray to read from
     * @param length the length in bytes of the string to read
     * @return String decoded string
     */
    static String getTrimmedString(byte[] bytes, int offset, int length) {
        // newStart stays -1 until a non-space byte is seen, which marks an all-space field; newEnd
        // is one past the last non-space byte. Example: "  12 " at offset 0, length 5 gives
        // newStart 2 and newEnd 4, so "12".
        int newStart = -1;
        int newEnd = 0;
        for (int i = offset; i < offset+length; i++) {
            if (bytes[i] != ' ') {
                if (newStart == -1) {
                    newStart = i;
                }
                newEnd = i + 1;
            }
        }

        if (newStart == -1) {
            return null;
        } else {
            // decoded as UTF-8; invalid sequences are replaced rather than failing
            return new String(bytes, newStart, newEnd - newStart, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a null-terminated string of given length at given offset.
     */
    public static String readNullTerminatedString(ByteBuffer bb, int offset, int length, Charset charset) {
        // Stops at the first zero byte inside the field, otherwise uses the full length, then
        // trims surrounding whitespace. It indexes the backing array directly, so offset is an
        // array index and bb must be array-backed.
        int adjustedLength = length;
        for (int i=offset; i<offset+length; i++) {
            if (bb.array()[i] == 0) {
                adjustedLength = i-offset;
                break;
            }
        }

        return new String(bb.array(), offset, adjustedLength, charset).trim();
    }

    static Number readNumeric(ByteBuffer bb, int offset, int length, int decimalCount) {
        byte[] bytes = bb.array();

        // A leading '*' marks a null numeric field; only the first byte is checked.
        if (bytes[offset] == '*') {
            //null field
            return null;
        }

        String str = DBaseDataType.getTrimmedString(bytes, offset, length);
        if (str == null || str.isEmpty()) {
            return null; //null field
        }

        // Text that does not parse for the chosen type, such as "1.5" in a field declared with no
        // decimals, yields null instead of an exception.
        try {
            if (decimalCount == 0) { // integral value
                if (length <= DBaseDataType.BYTE_READ_LENGTH) {
                    return Byte.parseByte(str);
                } else if (length <= DBaseDataType.SHORT_READ_LENGTH) {
                    return Short.parseShort(str);
                } else if (length <= DBaseDataType.INT_READ_LENGTH) {
                    return Integer.parseInt(str);
                } else {
                    return Long.parseLong(str);
                }
            } else {  // values with decimals are handled as floating point numbers
                if (length <= DBaseDataType.FLOAT_LENGTH) {
                    return Float.parseFloat(str);
                } else {
                    return Double.parseDouble(str);
                }
            }
        }
        catch (NumberFormatException nfe) {
            return null;
        }
    }

    public static Date readDate(ByteBuffer bb, int offset) {
        // Always consumes exactly 8 bytes. A blank field and text that is not a valid yyyyMMdd
        // date both give null; otherwise the result is a Timestamp at UTC midnight.
        String str = new String(bb.array(), offset, 8, StandardCharsets.UTF_8).trim();
        if (str.isEmpty()) {
            //null field
            return null;
        } else {
            try {
                return new Timestamp(dateFormat.parseMillis(str));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    static Object read(
            ByteBuffer bb, char type, int offset, int length, int decimalCount, Charset charset
    ) {
        // Dispatches on the descriptor's type code; unlike getJavaType, an unknown code throws
        // here.
        switch (type) {
            case DBaseDataType.CHAR:
                // Character fields decode with the caller's charset, while numeric text goes
                // through getTrimmedString's UTF-8 decoding.
                return readNullTerminatedString(bb, offset, length, charset);

            case DBaseDataType.DATE:
                return readDate(bb, offset);

            case DBaseDataType.NUMERIC:
                return readNumeric(bb, offset, length, decimalCount);

            case DBaseDataType.FLOAT:
                // F fields read as floating point, as getJavaType reports, even with no decimals.
                return readNumeric(bb, offset, length, Math.max(decimalCount, 1));

            case DBaseDataType.LOGICAL:
                return readLogical(bb, offset);

            default:
                throw new UnsupportedOperationException("Type not supported: " + type);
        }
    }

    static void write(
            ByteBuffer bb, char type, int offset, int length, int decimalCount, Object value,
            Charset charset
    ) {
        // Only the value's own bytes are written. The rest of the field, and the whole field for a
        // null value, keeps whatever the caller's record buffer already held.
        bb.position(offset);
        if (value == null) {
            return;  // nothing to do as buffers should be zeroed on write
        }
        switch (type) {
            case DBaseDataType.CHAR:
                String str = (String) value;
                byte[] encoded = str.getBytes(charset);
                // Truncation counts encoded bytes, not characters: a 10-byte encoding in an 8-wide
                // field keeps its first 8 bytes.
                bb.put(encoded, 0, Math.min(encoded.length, length));
                break;
            case DBaseDataType.DATE:
                // need to convert to YYYYMMDD format
                String s = DBaseDataType.dateFormat.print(((Date) value).getTime());
                bb.put(s.getBytes(StandardCharsets.US_ASCII));  // yyyymmdd
                break;
            case DBaseDataType.NUMERIC:
                if (decimalCount == 0) {
                    // all integral variants are written in the same format
                    long longValue = ((Number) value).longValue();
                    // Example: a Short 42 is written as the two bytes "42" at the start of the
                    // field.
                    bb.put(Long.toString(longValue).getBytes(StandardCharsets.US_ASCII));
                    break;
                }
                // numeric fields with decimals are written like float fields
            case DBaseDataType.FLOAT:
                // Only a Float value uses the float patterns and the 13-character limit. Every
                // other Number, including an Integer in an N field with decimals, uses the double
                // patterns and 20 characters, whatever the column's declared length.
                if (value instanceof Float) {
                    String formatted = DBaseDataType.floatFormat.format(value);
                    // A large value such as 1e20 prints 21 plain digits, so the exponent pattern
                    // gives "1E20". Tiny values are not switched: 1e-12 prints as "0" because the
                    // plain pattern rounds to 10 decimals.
                    if (formatted.length() > FLOAT_LENGTH) {
                        formatted = DBaseDataType.floatExponentFormat.format(value);
                    }
                    DBaseDataType.putString(bb, formatted, FLOAT_LENGTH);
                } else {
                    String formatted = DBaseDataType.doubleFormat.format(value);
                    if (formatted.length() > DOUBLE_LENGTH) {
                        formatted = DBaseDataType.doubleExponentFormat.format(value);
                    }
                    DBaseDataType.putString(bb, formatted, DOUBLE_LENGTH);
                }
                break;
            case DBaseDataType.LOGICAL:
                // Anything other than Boolean.TRUE, including non-Boolean objects, is written as
                // 'F'.
                boolean boolValue = Boolean.TRUE.equals(value);
                bb.put((byte) (boolValue ? 'T' : 'F'));
                break;
            default:
                throw new IllegalStateException("Unexpected type: " + type);
        }
    }

    @Nullable
    static Boolean readLogical(ByteBuffer bb, int offset) {
        // Reads one byte at an absolute index without moving the position. A blank, '?' or any
        // other byte falls to the default and means unknown.
        switch (bb.get(offset)) {
            case 'T', 't', 'Y', 'y' -> {
                // show true value
                return true;
            }
            case 'F', 'f', 'N', 'n' -> {
                // show false value
                return false;
            }
            default -> {
                // unknown value
                return null;
            }
        }
    }

    /**
     * Cuts by Java chars before US-ASCII encoding; the formatted numbers are ASCII, so chars and
     * bytes match one to one.
     */
    static void putString(ByteBuffer bb, String chars, int maxLength) {
        if (chars.length() > maxLength) {
            bb.put(chars.substring(0, maxLength).getBytes(StandardCharsets.US_ASCII));
        } else {
            bb.put(chars.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
