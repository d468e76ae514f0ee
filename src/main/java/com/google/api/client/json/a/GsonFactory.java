/*
 * Builds the client library's streaming JSON parsers and generators on top of Gson's stream reader
 * and writer. Every parser overload ends in the Reader form, which wraps the reader in a new Gson
 * JsonReader and hands it to a GsonParser together with this factory. Generators go the same way
 * through the Writer form into a GsonGenerator. The factory holds no state of its own, so one
 * instance can serve any number of parsers and generators, and each of them owns its own reader or
 * writer.
 */
package com.google.api.client.json.a;

import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.util.Charsets;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

/** JSON factory for creating streaming JSON parsers and serializers. */
public class GsonFactory extends com.google.api.client.json.JsonFactory {

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.JsonParser, good thing here it really is one.
   */
  @Override
  public JsonParser createJsonParser(InputStream in) {
    // Streams given without a charset are decoded with UTF-8, the same as every other stream this
    // factory reads without an explicit charset.
    return createJsonParser(new InputStreamReader(in, Charsets.UTF_8));
  }

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.JsonParser, good thing here it really is one.
   */
  @Override
  public JsonParser createJsonParser(InputStream in, Charset charset) {
    // A null charset falls back to the single-argument overload, so callers may pass null rather
    // than choose a charset.
    return charset == null ? createJsonParser(in) : createJsonParser(new InputStreamReader(in, charset));

  }

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.JsonParser, good thing here it really is one.
   */
  @Override
  public JsonParser createJsonParser(String value) {
    // The string is read through a StringReader, so no charset is involved.
    return createJsonParser(new StringReader(value));
  }

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.JsonParser, good thing here it really is one.
   */
  @Override
  public JsonParser createJsonParser(Reader reader) {
    // Every input form ends here. Each parser wraps its own reader and keeps this factory so that
    // its getFactory() can return it.
    return new GsonParser(this, new com.google.gson.stream.JsonReader(reader));
  }

  @Override
  public JsonGenerator createJsonGenerator(
      OutputStream out, Charset enc) {
    // The bytes are encoded with enc through an OutputStreamWriter and then handled by the Writer
    // overload below.
    return createJsonGenerator(new OutputStreamWriter(out, enc));
  }

  /**
   * Closing the returned generator also closes this writer, because its close() forwards to the
   * Gson writer and that writer closes the one it wraps.
   */
  public JsonGenerator createJsonGenerator(Writer writer) {
    // Each serializer gets a new writer around the given Writer and keeps this factory, as parsers
    // do.
    return new GsonGenerator(this, new com.google.gson.stream.JsonWriter(writer));
  }
}
