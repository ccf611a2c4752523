/*
 * Offers two ways to register an f_2 component: a() wraps a fixed name and version as a ready
 * value, while b() defers the second string to an extractor that g applies to the Context when the
 * component is created.
 */
package com.google.firebase.w;

import android.content.Context;

import com.google.firebase.components.q;

public class h {
  public interface a_2<T> {
    String a(T t);
  }

  public static com.google.firebase.components.d_2<?> a(String libraryName, String version) {
    return com.google.firebase.components.d_2.g(f_2.a(libraryName, version), f_2.class);
  }

  public static com.google.firebase.components.d_2<?> b(String name, a_2<Context> extractor) {
    com.google.firebase.components.d_2.b_2 builder =
        com.google.firebase.components.d_2.h(f_2.class);
    builder.b(q.i(Context.class));
    builder.e(g.b(name, extractor));
    return builder.c();
  }
}
