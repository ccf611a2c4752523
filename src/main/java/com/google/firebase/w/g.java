/*
 * Factory that reads the Context from the container, applies the stored extractor to it, and
 * passes the stored name and the extracted string to f_2.a; h.b creates one for each registered
 * name.
 */
package com.google.firebase.w;

import android.content.Context;

import com.google.firebase.components.e_2;

final class g implements com.google.firebase.components.h {
  private final String a;
  private final h.a_2 b;

  private g(String name, h.a_2 extractor) {
    this.a = name;
    this.b = extractor;
  }

  public static com.google.firebase.components.h b(String name, h.a_2 extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object a(e_2 container) {
    return f_2.a(a, b.a((Context) container.a(Context.class)));
  }
}
