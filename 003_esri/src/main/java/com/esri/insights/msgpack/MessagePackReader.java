/*
 * Reads rows from a MessagePack stream as a flat run of values, one per field, and converts each
 * value according to its field's type. The stream ends with an extension value of type
 * MessagePackWriter.EOF. A nil payload in that value marks a normal end, while an integer payload
 * is an error code that is raised as an InsightsException. hasNext peeks one value ahead into
 * nextValue, and read consumes a full row, peeking again between columns. Callers must alternate
 * hasNext and read, then close.
 */
package com.esri.insights.msgpack;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Field;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ExtensionValue;
import org.msgpack.value.ImmutableValue;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.ValueType;
import org.msgpack.value.impl.ImmutableExtensionValueImpl;
import org.msgpack.value.impl.ImmutableNilValueImpl;

public class MessagePackReader implements AutoCloseable {

  /**
   * Shared sentinel for a peeked nil; it is compared by identity, never by equality.
   */
  private static final ImmutableValue NIL = ImmutableNilValueImpl.get();
  /**
   * Identity sentinel for a clean end of stream; its null data is never read.
   */
  private static final ImmutableValue EOF = new ImmutableExtensionValueImpl(MessagePackWriter.EOF, null);

  private final MessageUnpacker unpacker;
  private final List<? extends Field> fields;
  /**
   * One-value lookahead; null means nothing has been peeked yet.
   */
  private ImmutableValue nextValue;

  public MessagePackReader(InputStream inputStream, List<? extends Field> fields) {
    this.unpacker = MessagePack.newDefaultUnpacker(inputStream);
    // The field list is copied, so later changes to the caller's list cannot change the row width.
    this.fields = new ArrayList<>(fields);
  }

  /**
   * Picks the narrowest integer type that the checks reach first. For example, 5 gives an Integer,
   * 3000000000 gives a Long, and an unsigned 64-bit value above Long.MAX_VALUE gives a BigInteger.
   */
  private static Object getInteger(ImmutableValue value) {
    IntegerValue intVal = value.asIntegerValue();
    Object out;
    if (intVal.isInIntRange()) {
      out = intVal.asInt();
    } else if (intVal.isInLongRange()) {
      out = intVal.asLong();
    } else if (intVal.isInShortRange()) {
      out = intVal.asShort();
    } else {
      out = intVal.asBigInteger();
    }
    return out;
  }

  /**
   * Repeated calls without a read do not consume more input, because a value that is already
   * peeked is reused. A stream that runs out with no EOF marker simply reports false. IOExceptions
   * are rethrown through InsightsException.propagate.
   */
  public boolean hasNext() {
    try {
      boolean hasNext;
      if (nextValue != null) {
        hasNext = nextValue != EOF;
      } else if (unpacker.hasNext()) {
        // A nil is consumed here and stored as the NIL sentinel, so read can emit null for any
        // field type.
        if (unpacker.tryUnpackNil()) {
          nextValue = NIL;
          hasNext = true;
        } else {
          nextValue = getNextValue();
          hasNext = nextValue != EOF;
        }
      } else {
        hasNext = false;
      }
      return hasNext;
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Expects hasNext to have returned true first. For three fields, the caller's hasNext peeks
   * column 0, the loop peeks columns 1 and 2, and no value is peeked after the last column, so the
   * next row again needs hasNext.
   */
  public Object[] read() {
    Object[] row = new Object[fields.size()];

    for (int i = 0; i < fields.size(); i++) {
      // Also fires when the peeked value is the EOF marker, so reading past the end fails here
      // instead of returning a row.
      if (nextValue == null || nextValue == EOF) {
        throw new IllegalArgumentException("No more elements or hasNext not called");
      }
      if (nextValue == NIL) {
        row[i] = null;
      } else {
        Field f = fields.get(i);
        switch (f.getType()) {

          case OID:
          case INT:
          case SMALLINT:
            row[i] = getInteger(nextValue);
            break;
          case SINGLE:
          case DOUBLE:
            row[i] = nextValue.asFloatValue().toDouble();
            break;
          case STRING:
          case GLOBALID:
          case GUID:
          case XML:
            row[i] = nextValue.asStringValue().toString();
            break;
          case DATE:
          case TIME:
          case TIMESTAMP:
            // Dates arrive as a single long, matching the epoch-millisecond longs the writer
            // packs.
            row[i] = nextValue.asIntegerValue().asLong();
            break;
          case GEOMETRY:
          case BLOB:
          case RASTER:
            row[i] = nextValue.asBinaryValue().asByteArray();
            break;
          default:
            throw new IllegalArgumentException("Invalid field type");
        }
      }
      // Clearing the lookahead forces the following hasNext to unpack a fresh value instead of
      // returning the same one again.
      nextValue = null;
      // The next value is peeked only while columns remain, so a stream that ends in the middle of
      // a row is rejected.
      if (i + 1 < fields.size() && !hasNext()) {
        throw new IllegalArgumentException("Premature end of message pack stream");
      }

    }
    // Leaves no lookahead, so a read that is not preceded by hasNext fails on its first column.
    nextValue = null;
    return row;
  }

  /**
   * Only extension values of type EOF are treated specially; their payload is unpacked as nil for
   * a clean end or as an int error code, which is thrown. Every other value is returned as read.
   */
  private ImmutableValue getNextValue() throws IOException {
    ImmutableValue value = unpacker.unpackValue();
    if (value.getValueType() == ValueType.EXTENSION) {
      ExtensionValue eof = value.asExtensionValue();
      if (eof.getType() == MessagePackWriter.EOF) {
        try (MessageUnpacker up = MessagePack.newDefaultUnpacker(eof.getData())) {
          if (!up.tryUnpackNil()) {
            int error = up.unpackInt();
            throw new InsightsException(new com.esri.insights.api.Error(error, null, null));
          }
          return EOF;
        }
      }
    }
    return value;
  }

  /**
   * Closes the unpacker, and with it the input stream it wraps.
   */
  @Override
  public void close() throws Exception {
    unpacker.close();
  }

}
