/*
 * Adapts the client library's JsonGenerator calls onto a Gson JsonWriter, one writer call per
 * method. Calls reach the writer in the order they are made, so callers must issue them in valid
 * JSON order: start object, field name, value, end object, and so on. The Gson writer throws when
 * the nesting is wrong. The writer is lenient from construction on, and enablePrettyPrint() can
 * later switch on indentation.
 */
package com.google.api.client.json.a;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Generator that forwards each call one-to-one to the wrapped writer. Its only state is the
 * factory and the writer.
 */
class GsonGenerator extends JsonGenerator {

  /**
   * Returned by getFactory() and never changed after construction.
   */
  private final GsonFactory factory;

  /**
   * Owned by this generator: flush() and close() act on it directly.
   */
  private final com.google.gson.stream.JsonWriter writer;

  GsonGenerator(GsonFactory factory, com.google.gson.stream.JsonWriter writer) {
    this.factory = factory;
    this.writer = writer;
    // This is applied once, when the generator is built, so every generator from this factory
    // starts with the same writer setting.
    writer.setLenient(true);
  }

  @Override
  public void flush() throws IOException {
    writer.flush();
  }

  @Override
  public void writeBoolean(boolean state) throws IOException {
    writer.value(state);
  }

  @Override
  public void writeEndArray() throws IOException {
    writer.endArray();
  }

  @Override
  public void writeEndObject() throws IOException {
    writer.endObject();
  }

  @Override
  public void writeString(String text) throws IOException {
    writer.value(text);
  }

  @Override
  public void writeNull() throws IOException {
    writer.nullValue();
  }

  @Override
  public void writeNumber(int v) throws IOException {
    writer.value(v);
  }

  @Override
  public void writeNumber(long v) throws IOException {
    writer.value(v);
  }

  @Override
  public void writeNumber(BigInteger value) throws IOException {
    writer.value(value);
  }

  @Override
  public void writeNumber(double d) throws IOException {
    // In lenient mode the writer accepts NaN and the infinities, which a strict writer refuses.
    writer.value(d);
  }

  @Override
  public void writeNumber(float f) throws IOException {
    writer.value(f);
  }

  @Override
  public void writeNumber(BigDecimal dec) throws IOException {
    writer.value(dec);
  }

  @Override
  public void writeStartArray() throws IOException {
    writer.beginArray();
  }

  @Override
  public void writeStartObject() throws IOException {
    writer.beginObject();
  }

  @Override
  public void writeFieldName(String name) throws IOException {
    // A name must be followed by a value before the next name or the end of the object.
    writer.name(name);
  }

  /**
   * Indentation applies only to output written after this call.
   */
  @Override
  public void enablePrettyPrint() {
    // Pretty printing indents two spaces per nesting level.
    writer.setIndent("  ");
  }

  @Override
  public JsonFactory getFactory() {
    return factory;
  }

  @Override
  public void close() throws IOException {
    writer.close();
  }

  @Override
  public void writeNumber(String encodedValue) throws IOException {
    // The text is written as it is, unquoted, so the number keeps its exact digits.
    writer.jsonValue(encodedValue);
  }
}
