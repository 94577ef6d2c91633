package com.pelsavio.mpa.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A protobuf message written in the protobuf wire format: each field is kept under its number and
 * written in number order. The MPA messages extend it with their named setters.
 */
public abstract class ProtoMessage {
    final Map<Integer, Object> fields = new TreeMap<>();

    /** An enum written as its number. */
    interface Numbered {
        int getNumber();
    }

    void set(int number, Object value) {
        fields.put(number, value);
    }

    @SuppressWarnings("unchecked")
    void add(int number, Object value) {
        Object list = fields.get(number);
        if (list == null) {
            list = new ArrayList<Object>();
            fields.put(number, list);
        }
        ((List<Object>) list).add(value);
    }

    @SuppressWarnings("unchecked")
    List<Object> list(int number) {
        Object list = fields.get(number);
        return list == null ? new ArrayList<Object>() : (List<Object>) list;
    }

    public void writeTo(OutputStream out) throws IOException {
        CodedOutputStream coded = CodedOutputStream.newInstance(out);
        for (Map.Entry<Integer, Object> e : fields.entrySet()) {
            if (e.getValue() instanceof List) {
                for (Object v : (List<?>) e.getValue()) {
                    write(coded, e.getKey(), v);
                }
            } else {
                write(coded, e.getKey(), e.getValue());
            }
        }
        coded.flush();
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void write(CodedOutputStream out, int n, Object v) throws IOException {
        if (v instanceof String) {
            out.writeString(n, (String) v);
        } else if (v instanceof Long) {
            out.writeInt64(n, (Long) v);
        } else if (v instanceof Integer) {
            out.writeInt32(n, (Integer) v);
        } else if (v instanceof Boolean) {
            out.writeBool(n, (Boolean) v);
        } else if (v instanceof Double) {
            out.writeDouble(n, (Double) v);
        } else if (v instanceof Float) {
            out.writeFloat(n, (Float) v);
        } else if (v instanceof ByteString) {
            out.writeBytes(n, (ByteString) v);
        } else if (v instanceof Numbered) {
            out.writeEnum(n, ((Numbered) v).getNumber());
        } else if (v instanceof ProtoMessage) {
            out.writeByteArray(n, ((ProtoMessage) v).toByteArray());
        }
    }

    public String toDebugString() {
        return getClass().getSimpleName() + fields;
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    /** Builds one message; a builder given to a setter stands for the message it builds. */
    @SuppressWarnings("unchecked")
    abstract static class Builder<M extends ProtoMessage, B extends Builder<M, B>> {
        final M message;

        Builder(M message) {
            this.message = message;
        }

        B set(int number, Object value) {
            message.set(number, value instanceof Builder ? ((Builder<?, ?>) value).build() : value);
            return (B) this;
        }

        B add(int number, Object value) {
            message.add(number, value instanceof Builder ? ((Builder<?, ?>) value).build() : value);
            return (B) this;
        }

        public M build() {
            return message;
        }
    }
}
