/*
 * Shared factory that builds a d_2 from the container's Context and its e_2 set; d_2.b() installs
 * it.
 */
package com.google.firebase.t;

import android.content.Context;

import com.google.firebase.components.h;

final class b_2 implements h {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static h b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    return new d_2(container.a(Context.class), container.b(e_2.class));
  }
}
