/*
 * List helpers: listOf gives an immutable one-element list; build returns the builder itself,
 * uncopied.
 */
package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CollectionFactory {
  public static List<Object> listOf(Object element) {
    return Collections.singletonList(element);
  }

  public static List<Object> newListBuilder() {
    return new ArrayList<>();
  }

  public static List<Object> build(List<Object> builder) {
    return builder;
  }
}
