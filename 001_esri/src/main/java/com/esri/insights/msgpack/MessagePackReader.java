/*
 * Decodes rows from a MessagePack stream laid out as MessagePackWriter writes it. Each row is a
 * flat run of values, one per field in field order, and the stream ends with an extension value of
 * the writer's EOF type. hasNext looks one value ahead and caches it in nextValue. read consumes
 * that value, pulls each following one through hasNext, and converts each one by its declared
 * field type, so callers must call hasNext before every read.
 */
package com.esri.insights.msgpack;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Field;
import com.google.common.base.Throwables;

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

public class MessagePackReader {
    /**
     * NIL and EOF are sentinels compared by identity; EOF stands in for the decoded end marker, so
     * once it is cached every later hasNext call returns false.
     */
    private static final ImmutableValue NIL = ImmutableNilValueImpl.get();
    private static final ImmutableValue EOF = new ImmutableExtensionValueImpl(MessagePackWriter.EOF, null);
    private final MessageUnpacker unpacker;
    private final List<? extends Field> fields;
    private ImmutableValue nextValue;

    public MessagePackReader(InputStream input, List<? extends Field> fields) {
        this.unpacker = MessagePack.newDefaultUnpacker(input);
        // Copies the field list, so later changes to the caller's list cannot shift column
        // positions.
        this.fields = new ArrayList<>(fields);
    }

    /**
     * Boxes the value as Integer when it fits 32 bits, otherwise as Long, and falls back to
     * BigInteger only for unsigned 64-bit values above Long.MAX_VALUE.
     */
    private static Object getInteger(ImmutableValue nextValue) {
        Object out;
        IntegerValue intVal = nextValue.asIntegerValue();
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

    public boolean hasNext() {
        try {
            boolean hasNext;
            if (nextValue != null) {
                hasNext = nextValue != EOF;
            } else if (this.unpacker.hasNext()) {
                // Nil is consumed here, so read can store null for any field type without asking
                // the unpacker again.
                if (this.unpacker.tryUnpackNil()) {
                    nextValue = NIL;
                    hasNext = true;
                } else {
                    nextValue = getNextValue();
                    hasNext = nextValue != EOF;
                }
            } else {
                // A stream that ends without the end marker reports no more rows instead of
                // failing.
                hasNext = false;
            }
            return hasNext;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public Object[] read() {
        Object[] row = new Object[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            // Each cell needs a value preloaded by hasNext: at i = 0 that is the caller's call,
            // and for later cells it is the call at the bottom of this loop.
            if (nextValue == null || nextValue == EOF) {
                throw new IllegalArgumentException("No more elements or hasNext not called");
            } else if (nextValue == NIL) {
                row[i] = null;
            } else {
                Field field = fields.get(i);
                // The declared field type, not the encoded MessagePack type, picks the conversion,
                // so a value of a different kind throws in the as...Value conversion.
                switch (field.getType()) {
                    case OID:
                    case INT:
                    case SMALLINT:
                        row[i] = getInteger(nextValue);
                        break;
                    case SINGLE:
                        row[i] = nextValue.asFloatValue().toFloat();
                        break;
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
            nextValue = null;
            // Loads the value for the next field; for example, with three fields, hitting the end
            // marker after the second value throws here.
            if (i + 1 < fields.size() && !hasNext()) {
                throw new IllegalArgumentException("Premature end of message pack stream");
            }
        }
        // With an empty field list the loop never runs, so this clears the value hasNext loaded
        // and each read still consumes one value.
        nextValue = null;
        return row;
    }

    private ImmutableValue getNextValue() throws IOException {
        ImmutableValue value = this.unpacker.unpackValue();
        if (value.getValueType() == ValueType.EXTENSION) {
            ExtensionValue extension = value.asExtensionValue();
            // An extension of type 0 ends the stream; its payload is nil or an error code
            if (extension.getType() == MessagePackWriter.EOF) {
                // The payload is decoded with its own unpacker; a non-nil payload is read as an
                // int and thrown, so the writer's failure reaches the caller through hasNext
                // instead of a clean end.
                try (MessageUnpacker up = MessagePack.newDefaultUnpacker(extension.getData())) {
                    if (!up.tryUnpackNil()) {
                        int error = up.unpackInt();
                        throw new InsightsException(new com.esri.insights.api.Error(error, null, null));
                    }
                    return EOF;
                }
            }
        }
        // Extensions of any other type pass through as ordinary values.
        return value;
    }
}
