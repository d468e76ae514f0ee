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
class b extends JsonGenerator {

  private final a b;

  private final com.google.gson.stream.JsonWriter a;

  b(a factory, com.google.gson.stream.JsonWriter writer) {
    this.b = factory;
    this.a = writer;
    // This is applied once, when the generator is built, so every generator from this factory
    // starts with the same writer setting.
    writer.setLenient(true);
  }

  @Override
  public void flush() throws IOException {
    a.flush();
  }

  @Override
  public void writeBoolean(boolean state) throws IOException {
    a.value(state);
  }

  @Override
  public void writeEndArray() throws IOException {
    a.endArray();
  }

  @Override
  public void writeEndObject() throws IOException {
    a.endObject();
  }

  @Override
  public void writeString(String text) throws IOException {
    a.value(text);
  }

  @Override
  public void writeNull() throws IOException {
    a.nullValue();
  }

  @Override
  public void writeNumber(int v) throws IOException {
    a.value(v);
  }

  @Override
  public void writeNumber(long v) throws IOException {
    a.value(v);
  }

  @Override
  public void writeNumber(BigInteger value) throws IOException {
    a.value(value);
  }

  @Override
  public void writeNumber(double d) throws IOException {
    a.value(d);
  }

  @Override
  public void writeNumber(float f) throws IOException {
    a.value(f);
  }

  @Override
  public void writeNumber(BigDecimal dec) throws IOException {
    a.value(dec);
  }

  @Override
  public void writeStartArray() throws IOException {
    a.beginArray();
  }

  @Override
  public void writeStartObject() throws IOException {
    a.beginObject();
  }

  @Override
  public void writeFieldName(String name) throws IOException {
    a.name(name);
  }

  @Override
  public void enablePrettyPrint() {
    // Pretty printing indents two spaces per nesting level.
    a.setIndent("  ");
  }

  @Override
  public JsonFactory getFactory() {
    return b;
  }

  @Override
  public void close() throws IOException {
    a.close();
  }

  @Override
  public void writeNumber(String encodedValue) throws IOException {
    // The text is written as it is, unquoted, so the number keeps its exact digits.
    a.jsonValue(encodedValue);
  }
}
