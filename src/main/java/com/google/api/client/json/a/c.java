package com.google.api.client.json.a;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.api.client.util.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

class c extends JsonParser {

  private final a b;

  private final com.google.gson.stream.JsonReader a;

  /**
   * One entry per open container, holding that level's current field name. An entry is null inside
   * arrays, and inside an object until its first name is read.
   */
  private List<String> c_3 = new ArrayList<String>();

  private JsonToken d;

  private String e;

  c(a factory, com.google.gson.stream.JsonReader reader) {
    this.b = factory;
    this.a = reader;
    reader.setLenient(true);
  }

  @Override
  public void close() throws IOException {
    a.close();
  }

  @Override
  public String getCurrentName() {
    // Null at top level, inside an array, and before an object's first field name.
    return c_3.isEmpty() ? null : c_3.get(c_3.size() - 1);
  }

  @Override
  public JsonToken getCurrentToken() {
    return d;
  }

  @Override
  public JsonFactory getFactory() {
    return b;
  }

  @Override
  public byte getByteValue() {
    p();
    return Byte.valueOf(e);
  }

  @Override
  public short getShortValue() {
    p();
    return Short.valueOf(e);
  }

  @Override
  public int getIntValue() {
    p();
    return Integer.valueOf(e);
  }

  @Override
  public float getFloatValue() {
    p();
    return Float.valueOf(e);
  }

  @Override
  public BigInteger getBigIntegerValue() {
    p();
    return new BigInteger(e);
  }

  @Override
  public BigDecimal getDecimalValue() {
    p();
    return new BigDecimal(e);
  }

  @Override
  public double getDoubleValue() {
    p();
    return Double.valueOf(e);
  }

  @Override
  public long getLongValue() {
    p();
    return Long.valueOf(e);
  }

  /**
   * Number getters require a number token. The text is parsed only on request, so out-of-range
   * text throws here. For example, "300" read through getByteValue() fails because a byte holds -128..127.
   */
  private void p() {
    Preconditions.checkArgument(
        d == JsonToken.VALUE_NUMBER_INT || d == JsonToken.VALUE_NUMBER_FLOAT);
  }

  @Override
  public String getText() {
    return e;
  }

  /**
   * Containers are entered lazily. A START token is only reported, and the reader steps into it on
   * the next call, which lets skipChildren() skip the container instead.
   */
  @Override
  public JsonToken nextToken() throws IOException {
    if (d != null) {
      switch (d) {
        case START_OBJECT:
          a.beginObject();
          c_3.add(null);
          break;
        case START_ARRAY:
          a.beginArray();
          c_3.add(null);
          break;
        default:
          break;
      }
    }
    com.google.gson.stream.JsonToken peek;
    try {
      peek = a.peek();
    } catch (EOFException ex) {
      peek = com.google.gson.stream.JsonToken.END_DOCUMENT;
    }
    switch (peek) {
      case BEGIN_ARRAY:
        e = "[";
        d = JsonToken.START_ARRAY;
        break;
      case END_ARRAY:
        e = "]";
        d = JsonToken.END_ARRAY;
        // The closing token drops this level's name entry before the bracket is consumed.
        c_3.remove(c_3.size() - 1);
        a.endArray();
        break;
      case BEGIN_OBJECT:
        e = "{";
        d = JsonToken.START_OBJECT;
        break;
      case END_OBJECT:
        e = "}";
        d = JsonToken.END_OBJECT;
        c_3.remove(c_3.size() - 1);
        a.endObject();
        break;
      case BOOLEAN:
        if (a.nextBoolean()) {
          e = "true";
          d = JsonToken.VALUE_TRUE;
        } else {
          e = "false";
          d = JsonToken.VALUE_FALSE;
        }
        break;
      case NULL:
        e = "null";
        d = JsonToken.VALUE_NULL;
        a.nextNull();
        break;
      case NUMBER:
        e = a.nextString();
        // Only a '.' makes a float, so "1.5" is VALUE_NUMBER_FLOAT while "2" and "1e5" are
        // VALUE_NUMBER_INT.
        d = e.indexOf('.') == -1 ? JsonToken.VALUE_NUMBER_INT
            : JsonToken.VALUE_NUMBER_FLOAT;
        break;
      case STRING:
        e = a.nextString();
        d = JsonToken.VALUE_STRING;
        break;
      case NAME:
        e = a.nextName();
        d = JsonToken.FIELD_NAME;
        // Replaces the innermost level's entry so that getCurrentName() reports the field whose
        // value comes next.
        c_3.set(c_3.size() - 1, e);
        break;
      default:
        // Both are cleared, so callers see a null token at the end of the document.
        e = null;
        d = null;
      }
    return d;
  }

  @Override
  public JsonParser skipChildren() throws IOException {
    if (d != null) {
      switch (d) {
        case START_OBJECT:
          // Only a START token that has not been entered can be skipped. It is then reported as
          // the matching end, so the next nextToken() continues after the container without touching the
          // name stack. Other tokens are left unchanged.
          a.skipValue();
          e = "}";
          d = JsonToken.END_OBJECT;
          break;
        case START_ARRAY:
          a.skipValue();
          e = "]";
          d = JsonToken.END_ARRAY;
          break;
        default:
          break;
      }
    }
    return this;
  }
}
