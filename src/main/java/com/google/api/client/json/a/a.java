package com.google.api.client.json.a;

import com.google.api.client.c.h;
import com.google.api.client.json.d;
import com.google.api.client.json.f;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

/** JSON factory for creating streaming JSON parsers and serializers. */
public class a extends com.google.api.client.json.c {

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.f, good thing here it really is one.
   */
  @Override
  public f a(InputStream in) {
    // Streams given without a charset are decoded with h.a, the same as every other stream this
    // factory reads without an explicit charset.
    return a(new InputStreamReader(in, h.a));
  }

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.f, good thing here it really is one.
   */
  @Override
  public f a(InputStream in, Charset charset) {
    // A null charset falls back to the single-argument overload, so callers may pass null rather
    // than choose a charset.
    return charset == null ? a(in) : a(new InputStreamReader(in, charset));

  }

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.f, good thing here it really is one.
   */
  @Override
  public f a(String value) {
    return a(new StringReader(value));
  }

  /**
   * @exclude we're overriding a contract that states we must return an instance of
   *      com.google.api.client.json.f, good thing here it really is one.
   */
  @Override
  public f a(Reader reader) {
    // Every input form ends here. Each parser wraps its own reader and keeps this factory so that
    // its a() can return it.
    return new c(this, new com.google.a.b.a(reader));
  }

  @Override
  public d a(
      OutputStream out, Charset enc) {
    return a(new OutputStreamWriter(out, enc));
  }

  public d a(Writer writer) {
    // Each serializer gets a new writer around the given Writer and keeps this factory, as parsers
    // do.
    return new b(this, new com.google.a.b.d(writer));
  }
}
