/*
 * Shared thread factory that names every thread it creates heartbeat-information-executor; d_2's
 * pool uses it.
 */
package com.google.firebase.t;

import java.util.concurrent.ThreadFactory;

final class c_2 implements ThreadFactory {

  private static final c_2 c = new c_2();

  private c_2() {}

  public static ThreadFactory a() {
    return c;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(runnable, "heartbeat-information-executor");
  }
}
