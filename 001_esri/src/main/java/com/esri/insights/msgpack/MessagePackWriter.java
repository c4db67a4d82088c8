/*
 * Encodes rows into the MessagePack stream that MessagePackReader decodes. Each row becomes one
 * value per output field, in the order of outFields, with no row delimiter. close appends an
 * extension value of type EOF whose payload is nil or an error code. Each field's declared type
 * picks a pack helper that coerces the numeric or date object the row holds into the wire form for
 * that type. Callers write rows and then call close once; on an I/O failure, write calls close
 * with the exception before rethrowing.
 */
package com.esri.insights.msgpack;

import com.esri.insights.api.Errors;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.value.impl.ImmutableExtensionValueImpl;

public class MessagePackWriter {
    /**
     * Extension type code shared with MessagePackReader, which treats an extension of this type as
     * the end of the stream.
     */
    static final byte EOF = 0;
    private final MessagePacker packer;
    private final List<Field> fields;

    public MessagePackWriter(OutputStream output, Dataset<? extends Field> dataset, List<String> outFields) {
        this.packer = MessagePack.newDefaultPacker(output);
        // Resolves each requested name to its Field once, so outFields fixes the column order that
        // every row array must follow.
        this.fields = outFields.stream().map(dataset::getField).collect(Collectors.toList());
    }

    /**
     * Narrows any numeric box with Java's primitive conversions, so integer values outside the
     * short range wrap; for example, Long 70000 is packed as 4464. Any other type must be a Short,
     * or the cast throws ClassCastException.
     */
    private static void packShort(Object value, MessagePacker packer) throws IOException {
        if (value instanceof BigInteger) {
            packer.packShort(((BigInteger) value).shortValue());
        } else if (value instanceof BigDecimal) {
            packer.packShort(((BigDecimal) value).shortValue());
        } else if (value instanceof Long) {
            packer.packShort(((Long) value).shortValue());
        } else if (value instanceof Double) {
            packer.packShort(((Double) value).shortValue());
        } else if (value instanceof Integer) {
            packer.packShort(((Integer) value).shortValue());
        } else if (value instanceof Float) {
            packer.packShort(((Float) value).shortValue());
        } else {
            packer.packShort(((Short) value));
        }
    }

    /**
     * Converts every numeric box to float, so a Double or Long may lose precision; any other type
     * must be a Float, or the cast throws.
     */
    private static void packFloat(Object value, MessagePacker packer) throws IOException {
        if (value instanceof BigInteger) {
            packer.packFloat(((BigInteger) value).floatValue());
        } else if (value instanceof BigDecimal) {
            packer.packFloat(((BigDecimal) value).floatValue());
        } else if (value instanceof Long) {
            packer.packFloat(((Long) value).floatValue());
        } else if (value instanceof Double) {
            packer.packFloat(((Double) value).floatValue());
        } else if (value instanceof Integer) {
            packer.packFloat(((Integer) value).floatValue());
        } else if (value instanceof Short) {
            packer.packFloat(((Short) value).floatValue());
        } else {
            packer.packFloat(((Float) value));
        }
    }

    /**
     * BigInteger is packed at full width, while every other box goes through intValue, keeping
     * only the low 32 bits; for example, 4294967297L is packed as 1 and Double 2.9 as 2.
     */
    private static void packInteger(Object value, MessagePacker packer) throws IOException {
        if (value instanceof BigInteger) {
            packer.packBigInteger(((BigInteger) value));
        } else if (value instanceof BigDecimal) {
            packer.packInt(((BigDecimal) value).intValue());
        } else if (value instanceof Long) {
            packer.packInt(((Long) value).intValue());
        } else if (value instanceof Double) {
            packer.packInt(((Double) value).intValue());
        } else if (value instanceof Short) {
            packer.packInt(((Short) value).intValue());
        } else if (value instanceof Float) {
            packer.packInt(((Float) value).intValue());
        } else {
            packer.packInt(((Integer) value));
        }
    }

    /**
     * Widens every numeric box to double; anything else must be a Double, or the cast throws.
     */
    private static void packDouble(Object value, MessagePacker packer) throws IOException {
        if (value instanceof BigInteger) {
            packer.packDouble(((BigInteger) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            packer.packDouble(((BigDecimal) value).doubleValue());
        } else if (value instanceof Long) {
            packer.packDouble(((Long) value).doubleValue());
        } else if (value instanceof Float) {
            packer.packDouble(((Float) value).doubleValue());
        } else if (value instanceof Integer) {
            packer.packDouble(((Integer) value).doubleValue());
        } else if (value instanceof Short) {
            packer.packDouble(((Short) value).doubleValue());
        } else {
            packer.packDouble(((Double) value));
        }
    }

    /**
     * Reduces each accepted type to one long: Timestamp and Date give epoch milliseconds through
     * getTime, numbers pass through as their long value, and fractions are truncated, so 1.7
     * becomes 1.
     */
    private static void packDate(Object value, MessagePacker packer) throws IOException {
        Long t;
        if (value instanceof Timestamp) {
            t = ((Timestamp) value).getTime();
        } else if (value instanceof Date) {
            t = ((Date) value).getTime();
        } else if (value instanceof Integer) {
            t = ((Integer) value).longValue();
        } else if (value instanceof Short) {
            t = ((Short) value).longValue();
        } else if (value instanceof BigInteger) {
            t = ((BigInteger) value).longValue();
        } else if (value instanceof BigDecimal) {
            t = ((BigDecimal) value).longValue();
        } else if (value instanceof Float) {
            t = ((Float) value).longValue();
        } else if (value instanceof Double) {
            t = ((Double) value).longValue();
        } else {
            t = ((Long) value);
        }
        packer.packLong(t);
    }

    /**
     * A non-null ex only selects Errors.UNKNOWN's code for the marker, and none of the exception's
     * own details are written. The payload goes into a separate buffer first because the extension
     * carries its data as raw bytes.
     */
    public void close(Exception ex) {
        try (MessageBufferPacker eof = MessagePack.newDefaultBufferPacker()) {
            if (ex != null) {
                eof.packInt(Errors.UNKNOWN.getCode());
            } else {
                eof.packNil();
            }
            this.packer.packValue(new ImmutableExtensionValueImpl(EOF, eof.toByteArray()));
            // Closing the packer flushes it; until then, rows written so far may still sit in its
            // buffer.
            this.packer.close();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public void write(Object[] row) {
        try {
            for (int i = 0; i < this.fields.size(); i++) {
                // row needs at least as many entries as there are fields, and any extra entries
                // are ignored.
                Object value = row[i];
                if (value == null) {
                    // Nil is written for a null of any field type, and the reader maps it back to
                    // null.
                    packer.packNil();
                } else {
                    switch (this.fields.get(i).getType()) {
                        case OID:
                        case INT:
                            packInteger(value, this.packer);
                            break;
                        case SMALLINT:
                            packShort(value, this.packer);
                            break;
                        case DOUBLE:
                            packDouble(value, this.packer);
                            break;
                        case SINGLE:
                            packFloat(value, this.packer);
                            break;
                        case STRING:
                        case GLOBALID:
                        case GUID:
                        case XML:
                            // Strings are encoded as UTF-8 and written as a raw string header
                            // followed by the payload; a value that is not a String fails the
                            // cast.
                            byte[] s = ((String) value).getBytes(StandardCharsets.UTF_8);
                            this.packer.packRawStringHeader(s.length);
                            this.packer.addPayload(s);
                            break;
                        case DATE:
                            packDate(value, this.packer);
                            break;
                        case GEOMETRY:
                        case BLOB:
                        case RASTER:
                            // Binary types expect a byte[] and are written with a binary header,
                            // which the reader decodes with asBinaryValue.
                            byte[] bytes = ((byte[]) value);
                            this.packer.packBinaryHeader(bytes.length);
                            this.packer.addPayload(bytes);
                            break;
                        default:
                            throw new IllegalArgumentException("Invalid field type");
                    }
                }
            }
        } catch (IOException e) {
            // Writes the error marker before rethrowing, so a reader gets an InsightsException
            // instead of a clean end; the packer is closed by this call.
            close(e);
            throw Throwables.propagate(e);
        }
    }
}
