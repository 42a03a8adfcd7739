package util;

import java.util.Collections;
import java.util.List;

import u8.c_2;

public final class CollectionFactory {
  public static List<Object> listOf(Object element) {
    return Collections.singletonList(element);
  }

  public static c_2 newListBuilder() {
    return new c_2();
  }

  public static List<Object> build(c_2 builder) {
    return builder;
  }
}
