/*
 * Chooses which heartbeat kind to report for a user agent. It asks the object supplied by a twice,
 * through d with the user agent and through c, both at one timestamp, and maps the two booleans to
 * an f_2.a_2 value. The package-private Context constructor wraps a_2's provider in w, and b()
 * describes the f_2 component: it depends on a Context and an e_2 set and uses b_2 as its factory.
 */
package com.google.firebase.t;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {

  private static final ThreadFactory b = c_2.a();

  private com.google.firebase.u.b_2<g> a;

  d_2(Context context, Set<e_2> heartBeatInfos) {
    // The pool has no core threads, at most one thread and an unbounded queue, so tasks run one at
    // a time, and the thread ends after 30 idle seconds.
    this(
        // Qualified: the simple name a_2 here resolves to the nested type inherited from f_2.
        new w(com.google.firebase.t.a_2.a(context)),
        heartBeatInfos,
        new ThreadPoolExecutor(
            0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), b));
  }

  public static com.google.firebase.components.d_2<f_2> b() {
    com.google.firebase.components.d_2.b_2 builder =
        com.google.firebase.components.d_2.a(f_2.class);
    builder.b(q.i(Context.class));
    builder.b(q.j(e_2.class));
    builder.e(b_2.b());
    return builder.c();
  }

  d_2(
      final com.google.firebase.u.b_2<g> storageProvider,
      Set<e_2> heartBeatInfos,
      Executor executor) {
    a = storageProvider;
  }

  @Override
  public f_2.a_2 a(String userAgent) {
    // One timestamp is shared by both checks, so they judge the same moment.
    long now = System.currentTimeMillis();
    boolean shouldSendSDKBeat = a.get().d(userAgent, now);
    boolean shouldSendGlobalBeat = a.get().c(now);

    // Both true gives COMBINED, only the c result gives GLOBAL, only the d result gives SDK, and
    // neither gives NONE.
    if (shouldSendSDKBeat && shouldSendGlobalBeat) {
      return f_2.a_2.COMBINED;
    }
    if (shouldSendGlobalBeat) {
      return f_2.a_2.GLOBAL;
    }
    if (shouldSendSDKBeat) {
      return f_2.a_2.SDK;
    }
    return f_2.a_2.NONE;
  }
}
