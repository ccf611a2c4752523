/*
 * Holds a Context and passes it to g.a on every get() call; d_2 wraps it in w.
 */
package com.google.firebase.t;

import android.content.Context;

final class a_2 implements com.google.firebase.u.b_2 {
  private final Context a;

  private a_2(Context context) {
    this.a = context;
  }

  public static com.google.firebase.u.b_2 a(Context context) {
    return new a_2(context);
  }

  @Override
  public Object get() {
    return g.a(a);
  }
}
