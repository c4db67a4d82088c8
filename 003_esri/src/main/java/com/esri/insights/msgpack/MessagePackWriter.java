/*
 * Serializes dataset rows to MessagePack as a flat run of values, in the order of outFields. Each
 * value is typed by the dataset's field type, or written as nil when it is null. close writes the
 * terminating EOF extension that MessagePackReader expects: a nil payload on success, or the
 * Errors.UNKNOWN code when an exception is passed in. Rows are written one by one, and close is
 * called once at the end.
 */
package com.esri.insights.msgpack;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;

import java.io.IOException;
import java.io.OutputStream;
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
   * Package-private so the reader can recognize the same extension type code.
   */
  static final byte EOF = 0;
  private final MessagePacker packer;
  private final List<Field> fields;

  public MessagePackWriter(OutputStream outputStream, Dataset<? extends Field> dataset, List<String> outFields) {
    this.packer = MessagePack.newDefaultPacker(outputStream);
    // Fields are resolved once by name, and each row array must hold its values in this same
    // order.
    this.fields = outFields.stream().map(dataset::getField).collect(Collectors.toList());
  }

  /**
   * Narrows through shortValue, so values outside the short range wrap; for example, 70000 packs
   * as 4464.
   */
  private static void packShort(Object value, MessagePacker packer) throws IOException {
    packer.packShort(((Number) value).shortValue());
  }

  /**
   * Packed as a 32-bit float; the reader widens it back to a double.
   */
  private static void packFloat(Object value, MessagePacker packer) throws IOException {
    packer.packFloat(((Number) value).floatValue());
  }

  /**
   * A BigInteger is packed whole. Any other Number is narrowed to int, so a Long of 3000000000
   * packs as -1294967296.
   */
  private static void packInteger(Object value, MessagePacker packer) throws IOException {
    if (value instanceof BigInteger) {
      packer.packBigInteger((BigInteger) value);
    } else {
      packer.packInt(((Number) value).intValue());
    }
  }

  private static void packDouble(Object value, MessagePacker packer) throws IOException {
    packer.packDouble(((Number) value).doubleValue());
  }

  /**
   * Date and Timestamp values are packed as their getTime() epoch milliseconds, and any other
   * value is taken as a Number of milliseconds.
   */
  private static void packDate(Object value, MessagePacker packer) throws IOException {
    long t;
    if (value instanceof Timestamp) {
      t = ((Timestamp) value).getTime();
    } else if (value instanceof Date) {
      t = ((Date) value).getTime();
    } else {
      t = ((Number) value).longValue();
    }
    packer.packLong(t);
  }

  /**
   * Every non-null exception maps to the same UNKNOWN code, so the reader cannot tell causes
   * apart. The terminator is packed into its own buffer and wrapped as an extension so it cannot
   * be confused with a row value.
   */
  public void close(Exception ex) {
    try (MessageBufferPacker eof = MessagePack.newDefaultBufferPacker()) {
      if (ex != null) {
        eof.packInt(Errors.UNKNOWN.getCode());
      } else {
        eof.packNil();
      }
      packer.packValue(new ImmutableExtensionValueImpl(MessagePackWriter.EOF, eof.toByteArray()));
      // Flushes buffered output; without this, rows and the terminator may never reach the stream.
      packer.close();
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Reads only the first fields.size() entries of the row. An IOException writes the error
   * terminator before being rethrown, while cast failures from mismatched value types propagate
   * without any terminator.
   */
  public void write(Object[] row) {
    try {
      for (int i = 0; i < fields.size(); i++) {
        Object value = row[i];
        if (value == null) {
          packer.packNil();
        } else {
          switch (fields.get(i).getType()) {

            case SMALLINT:
              packShort(value, packer);
              break;
            case SINGLE:
              packFloat(value, packer);
              break;
            case OID:
            case INT:
              packInteger(value, packer);
              break;
            case DOUBLE:
              packDouble(value, packer);
              break;
            case STRING:
            case GLOBALID:
            case GUID:
            case XML:
              // Written as a raw UTF-8 string header plus payload; for example, "é" becomes a
              // length-2 header followed by two bytes.
              byte[] s = ((String) value).getBytes(StandardCharsets.UTF_8);
              packer.packRawStringHeader(s.length);
              packer.addPayload(s);
              break;
            case DATE:
            case TIMESTAMP:
            case TIME:
              packDate(value, packer);
              break;
            case GEOMETRY:
            case BLOB:
            case RASTER:
              byte[] bytes = (byte[]) value;
              packer.packBinaryHeader(bytes.length);
              packer.addPayload(bytes);
              break;
            default:
              throw new IllegalArgumentException("Invalid field type");
          }
        }
      }
    } catch (IOException e) {
      close(e);
      throw InsightsException.propagate(e);
    }
  }

}
