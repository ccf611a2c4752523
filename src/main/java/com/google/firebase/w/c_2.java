package com.google.firebase.w;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a single string from the names and versions of the libraries registered as components
 * and of those held by the library registry.
 */
public class c_2 implements i {

  // Combined versions of the libraries registered as components.
  private final String a;

  private final d_2 b;

  c_2(Set<f_2> libraryVersions, d_2 libraryRegistry) {
    // Component versions are joined once here; registry entries are read again on each a() call.
    this.a = d(libraryVersions);
    this.b = libraryRegistry;
  }

  /** Registers {@link c_2} with the component system. */
  public static com.google.firebase.components.d_2<i> b() {
    com.google.firebase.components.d_2.b_2 builder =
        com.google.firebase.components.d_2.a(i.class);
    builder.b(q.j(f_2.class));
    builder.e(b_2.b());
    return builder.c();
  }

  private static String d(Set<f_2> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator<f_2> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      f_2 next = iterator.next();

      // add the library name
      builder.append(next.b());

      // Each entry becomes name/version, for example name "lib1" and version "1.2" give
      // "lib1/1.2".
      builder.append('/');

      // add the library version
      builder.append(next.c());

      // Space only between entries, so no trailing space; an empty set yields an empty string.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  /**
   * Combines version information of the registered libraries.
   *
   * <p>Format: "lib1/0.0.0 lib2/0.0.0 lib3/0.0.0". There is a single whitespace between
   * different libraries. The string is empty when no versions are available.
   */
  @Override
  public String a() {
    if (b.b().isEmpty()) {
      return a;
    }
    // Example: a = "lib1/1.2" and registry {lib2/3.0} give "lib1/1.2 lib2/3.0"; order follows set
    // iteration.
    return a + ' ' + d(b.b());
  }
}
