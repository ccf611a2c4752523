/*
 * Shared factory whose a() builds a c_2 from the container's f_2 set and d_2.a(); c_2.b() installs
 * it for i.
 */
package com.google.firebase.w;

import com.google.firebase.components.e_2;
import com.google.firebase.components.h;

/** {@link h} that creates {@link c_2}. */
final class b_2 implements h {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static h b() {
    return a;
  }

  @Override
  public Object a(e_2 container) {
    return new c_2(container.b(f_2.class), d_2.a());
  }
}
