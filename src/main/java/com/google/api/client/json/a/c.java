package com.google.api.client.json.a;

import com.google.api.client.c.aa;
import com.google.api.client.json.f;
import com.google.api.client.json.i;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

class c extends f {

  private final a b;

  private final com.google.a.b.a a;

  /**
   * One entry per open container, holding that level's current field name. An entry is null inside
   * arrays, and inside an object until its first name is read.
   */
  private List<String> c_3 = new ArrayList<String>();

  private i d;

  private String e;

  c(a factory, com.google.a.b.a reader) {
    this.b = factory;
    this.a = reader;
    reader.a(true);
  }

  @Override
  public void b() throws IOException {
    a.close();
  }

  @Override
  public String e() {
    // Null at top level, inside an array, and before an object's first field name.
    return c_3.isEmpty() ? null : c_3.get(c_3.size() - 1);
  }

  @Override
  public i d() {
    return d;
  }

  @Override
  public com.google.api.client.json.c a() {
    return b;
  }

  @Override
  public byte h() {
    p();
    return Byte.valueOf(e);
  }

  @Override
  public short i() {
    p();
    return Short.valueOf(e);
  }

  @Override
  public int j() {
    p();
    return Integer.valueOf(e);
  }

  @Override
  public float k() {
    p();
    return Float.valueOf(e);
  }

  @Override
  public BigInteger n() {
    p();
    return new BigInteger(e);
  }

  @Override
  public BigDecimal o() {
    p();
    return new BigDecimal(e);
  }

  @Override
  public double m() {
    p();
    return Double.valueOf(e);
  }

  @Override
  public long l() {
    p();
    return Long.valueOf(e);
  }

  /**
   * Number getters require a number token. The text is parsed only on request, so out-of-range
   * text throws here. For example, "300" read through h() fails because a byte holds -128..127.
   */
  private void p() {
    aa.a(
        d == i.VALUE_NUMBER_INT || d == i.VALUE_NUMBER_FLOAT);
  }

  @Override
  public String g() {
    return e;
  }

  /**
   * Containers are entered lazily. A START token is only reported, and the reader steps into it on
   * the next call, which lets f() skip the container instead.
   */
  @Override
  public i c() throws IOException {
    if (d != null) {
      switch (d) {
        case START_OBJECT:
          a.c();
          c_3.add(null);
          break;
        case START_ARRAY:
          a.a();
          c_3.add(null);
          break;
        default:
          break;
      }
    }
    com.google.a.b.c peek;
    try {
      peek = a.e();
    } catch (EOFException ex) {
      peek = com.google.a.b.c.END_DOCUMENT;
    }
    switch (peek) {
      case BEGIN_ARRAY:
        e = "[";
        d = i.START_ARRAY;
        break;
      case END_ARRAY:
        e = "]";
        d = i.END_ARRAY;
        // The closing token drops this level's name entry before the bracket is consumed.
        c_3.remove(c_3.size() - 1);
        a.b();
        break;
      case BEGIN_OBJECT:
        e = "{";
        d = i.START_OBJECT;
        break;
      case END_OBJECT:
        e = "}";
        d = i.END_OBJECT;
        c_3.remove(c_3.size() - 1);
        a.d();
        break;
      case BOOLEAN:
        if (a.h()) {
          e = "true";
          d = i.VALUE_TRUE;
        } else {
          e = "false";
          d = i.VALUE_FALSE;
        }
        break;
      case NULL:
        e = "null";
        d = i.VALUE_NULL;
        a.i();
        break;
      case NUMBER:
        e = a.g();
        // Only a '.' makes a float, so "1.5" is VALUE_NUMBER_FLOAT while "2" and "1e5" are
        // VALUE_NUMBER_INT.
        d = e.indexOf('.') == -1 ? i.VALUE_NUMBER_INT
            : i.VALUE_NUMBER_FLOAT;
        break;
      case STRING:
        e = a.g();
        d = i.VALUE_STRING;
        break;
      case NAME:
        e = a.f();
        d = i.FIELD_NAME;
        // Replaces the innermost level's entry so that e() reports the field whose value comes
        // next.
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
  public f f() throws IOException {
    if (d != null) {
      switch (d) {
        case START_OBJECT:
          // Only a START token that has not been entered can be skipped. It is then reported as
          // the matching end, so the next c() continues after the container without touching the
          // name stack. Other tokens are left unchanged.
          a.j();
          e = "}";
          d = i.END_OBJECT;
          break;
        case START_ARRAY:
          a.j();
          e = "]";
          d = i.END_ARRAY;
          break;
        default:
          break;
      }
    }
    return this;
  }
}
