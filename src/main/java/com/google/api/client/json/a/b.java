package com.google.api.client.json.a;

import com.google.api.client.json.d;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Generator that forwards each call one-to-one to the wrapped writer. Its only state is the
 * factory and the writer.
 */
class b extends d {

  private final a b;

  private final com.google.a.b.d a;

  b(a factory, com.google.a.b.d writer) {
    this.b = factory;
    this.a = writer;
    // This is applied once, when the generator is built, so every generator from this factory
    // starts with the same writer setting.
    writer.a(true);
  }

  @Override
  public void a() throws IOException {
    a.f();
  }

  @Override
  public void a(boolean state) throws IOException {
    a.b(state);
  }

  @Override
  public void c() throws IOException {
    a.b();
  }

  @Override
  public void e() throws IOException {
    a.d();
  }

  @Override
  public void a(String text) {
    a.b(text);
  }

  @Override
  public void f() throws IOException {
    a.e();
  }

  @Override
  public void a(int v) throws IOException {
    a.a(v);
  }

  @Override
  public void a(long v) throws IOException {
    a.a(v);
  }

  @Override
  public void a(BigInteger value) throws IOException {
    a.a(value);
  }

  @Override
  public void a(double d) throws IOException {
    a.a(d);
  }

  @Override
  public void a(float f) throws IOException {
    a.a(f);
  }

  @Override
  public void a(BigDecimal dec) throws IOException {
    a.a(dec);
  }

  @Override
  public void b() throws IOException {
    a.a();
  }

  @Override
  public void d() throws IOException {
    a.c();
  }

  @Override
  public void b(String name) throws IOException {
    a.c(name);
  }

  @Override
  public void g() {
    // Pretty printing indents two spaces per nesting level.
    a.a("  ");
  }
}
