/*
 * Adapts Gson's JsonReader to the client library's pull-parser interface, handing out one token
 * per nextToken() call. After each call, currentToken and currentText describe the token just
 * read, and currentNameStack tracks the field name at each nesting level for getCurrentName().
 * Values are consumed from the reader as soon as they are reported, but a container start is
 * consumed one call later, which is what lets skipChildren() discard a whole object or array. The
 * number getters parse currentText on demand, so the same token can be read as any numeric type
 * its text fits.
 */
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

class GsonParser extends JsonParser {

  /**
   * Returned by getFactory().
   */
  private final GsonFactory factory;

  /**
   * Lenient from construction. close() closes it together with the Reader beneath it.
   */
  private final com.google.gson.stream.JsonReader reader;

  /**
   * One entry per open container, holding that level's current field name. An entry is null inside
   * arrays, and inside an object until its first name is read.
   */
  private List<String> currentNameStack = new ArrayList<String>();

  /**
   * Null before the first nextToken() and again once the end of the document is reached.
   */
  private JsonToken currentToken;

  /**
   * Raw text of the current token: the bracket or brace for containers, the literal for booleans
   * and null, and the exact digits for numbers.
   */
  private String currentText;

  GsonParser(GsonFactory factory, com.google.gson.stream.JsonReader reader) {
    this.factory = factory;
    this.reader = reader;
    // Lenient mode lets the reader accept input that strict JSON forbids, such as unquoted names
    // and several top-level values.
    reader.setLenient(true);
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }

  @Override
  public String getCurrentName() {
    // Null at top level, inside an array, and before an object's first field name.
    return currentNameStack.isEmpty() ? null : currentNameStack.get(currentNameStack.size() - 1);
  }

  @Override
  public JsonToken getCurrentToken() {
    return currentToken;
  }

  @Override
  public JsonFactory getFactory() {
    return factory;
  }

  @Override
  public byte getByteValue() {
    checkNumber();
    // Byte.valueOf parses base 10 and throws NumberFormatException for fractional text such as
    // "1.5".
    return Byte.valueOf(currentText);
  }

  @Override
  public short getShortValue() {
    checkNumber();
    // Text outside -32768..32767 throws NumberFormatException.
    return Short.valueOf(currentText);
  }

  @Override
  public int getIntValue() {
    checkNumber();
    // A float token such as "2.0" throws NumberFormatException here; getDoubleValue() or
    // getDecimalValue() read it.
    return Integer.valueOf(currentText);
  }

  @Override
  public float getFloatValue() {
    checkNumber();
    return Float.valueOf(currentText);
  }

  @Override
  public BigInteger getBigIntegerValue() {
    checkNumber();
    // BigInteger takes any number of digits, so "123456789012345678901234567890" parses here where
    // getLongValue() would throw.
    return new BigInteger(currentText);
  }

  @Override
  public BigDecimal getDecimalValue() {
    checkNumber();
    // BigDecimal keeps the exact decimal digits, so "0.1" stays 0.1 instead of becoming the
    // nearest double.
    return new BigDecimal(currentText);
  }

  @Override
  public double getDoubleValue() {
    checkNumber();
    // Double.valueOf also accepts exponent forms, so "1e5" gives 100000.0.
    return Double.valueOf(currentText);
  }

  @Override
  public long getLongValue() {
    checkNumber();
    // Long.valueOf rejects exponent text, so "1e5", although reported as an INT token, throws
    // here.
    return Long.valueOf(currentText);
  }

  /**
   * Number getters require a number token. The text is parsed only on request, so out-of-range
   * text throws here. For example, "300" read through getByteValue() fails because a byte holds -128..127.
   */
  private void checkNumber() {
    // Any other token fails with IllegalArgumentException, including the null token before the
    // first nextToken().
    Preconditions.checkArgument(
        currentToken == JsonToken.VALUE_NUMBER_INT || currentToken == JsonToken.VALUE_NUMBER_FLOAT);
  }

  @Override
  public String getText() {
    return currentText;
  }

  /**
   * Containers are entered lazily. A START token is only reported, and the reader steps into it on
   * the next call, which lets skipChildren() skip the container instead.
   */
  @Override
  public JsonToken nextToken() throws IOException {
    // First the container reported by the previous call is entered. The new level gets a null name
    // until a field name is read.
    if (currentToken != null) {
      switch (currentToken) {
        case START_OBJECT:
          reader.beginObject();
          currentNameStack.add(null);
          break;
        case START_ARRAY:
          reader.beginArray();
          currentNameStack.add(null);
          break;
        default:
          break;
      }
    }
    com.google.gson.stream.JsonToken peek;
    try {
      // peek() looks at the next token without consuming it. Each case below consumes its token
      // itself, except container starts, which wait for the next call.
      peek = reader.peek();
    } catch (EOFException ex) {
      // Input that ends early, or empty input, is treated as the end of the document, not as an
      // error.
      peek = com.google.gson.stream.JsonToken.END_DOCUMENT;
    }
    switch (peek) {
      case BEGIN_ARRAY:
        currentText = "[";
        currentToken = JsonToken.START_ARRAY;
        break;
      case END_ARRAY:
        currentText = "]";
        currentToken = JsonToken.END_ARRAY;
        // The closing token drops this level's name entry before the bracket is consumed.
        currentNameStack.remove(currentNameStack.size() - 1);
        reader.endArray();
        break;
      case BEGIN_OBJECT:
        currentText = "{";
        currentToken = JsonToken.START_OBJECT;
        break;
      case END_OBJECT:
        currentText = "}";
        currentToken = JsonToken.END_OBJECT;
        currentNameStack.remove(currentNameStack.size() - 1);
        reader.endObject();
        break;
      case BOOLEAN:
        // nextBoolean() consumes the value, so only the resulting text and token remain.
        if (reader.nextBoolean()) {
          currentText = "true";
          currentToken = JsonToken.VALUE_TRUE;
        } else {
          currentText = "false";
          currentToken = JsonToken.VALUE_FALSE;
        }
        break;
      case NULL:
        currentText = "null";
        currentToken = JsonToken.VALUE_NULL;
        // The null literal must be consumed here, because peek() alone leaves it in the reader.
        reader.nextNull();
        break;
      case NUMBER:
        // nextString() returns a number's text unchanged, so every digit is kept for the getters
        // to parse later.
        currentText = reader.nextString();
        // Only a '.' makes a float, so "1.5" is VALUE_NUMBER_FLOAT while "2" and "1e5" are
        // VALUE_NUMBER_INT.
        currentToken = currentText.indexOf('.') == -1 ? JsonToken.VALUE_NUMBER_INT
            : JsonToken.VALUE_NUMBER_FLOAT;
        break;
      case STRING:
        currentText = reader.nextString();
        currentToken = JsonToken.VALUE_STRING;
        break;
      case NAME:
        currentText = reader.nextName();
        currentToken = JsonToken.FIELD_NAME;
        // Replaces the innermost level's entry so that getCurrentName() reports the field whose
        // value comes next.
        currentNameStack.set(currentNameStack.size() - 1, currentText);
        break;
      default:
        // Both are cleared, so callers see a null token at the end of the document.
        currentText = null;
        currentToken = null;
      }
    // Trace for {"a":[1]}: START_OBJECT; FIELD_NAME "a" with stack [a]; START_ARRAY;
    // VALUE_NUMBER_INT "1" with stack [a, null]; END_ARRAY with stack [a]; END_OBJECT with stack
    // []; then null.
    return currentToken;
  }

  @Override
  public JsonParser skipChildren() throws IOException {
    if (currentToken != null) {
      switch (currentToken) {
        case START_OBJECT:
          // Only a START token that has not been entered can be skipped. It is then reported as
          // the matching end, so the next nextToken() continues after the container without touching the
          // name stack. Other tokens are left unchanged.
          reader.skipValue();
          currentText = "}";
          currentToken = JsonToken.END_OBJECT;
          break;
        case START_ARRAY:
          reader.skipValue();
          currentText = "]";
          currentToken = JsonToken.END_ARRAY;
          break;
        default:
          break;
      }
    }
    return this;
  }
}
