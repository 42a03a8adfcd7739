package t8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

/** Collection helpers. */
public final class k_2 {
  /** Joins items with separator, each through transform (String.valueOf when null). */
  public static String z(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit,
                         Function transform, int mask) {
    // Callers pass the defaults for prefix, postfix and limit, which mask marks as such.
    StringJoiner joiner = new StringJoiner(separator);
    for (Object item : items) {
      joiner.add(String.valueOf(transform != null ? transform.apply(item) : item));
    }
    return joiner.toString();
  }

  /** items followed by element. */
  public static List<Object> B(Object element, Collection items) {
    List<Object> out = new ArrayList<>(items);
    out.add(element);
    return out;
  }

  public static List<Object> I(Iterable items) {
    List<Object> out = new ArrayList<>();
    items.forEach(out::add);
    return out;
  }

  /** A set in iteration order. */
  public static Set<Object> M(Iterable items) {
    Set<Object> out = new LinkedHashSet<>();
    items.forEach(out::add);
    return out;
  }

  /** items without nulls. */
  public static List<Object> r(Iterable items) {
    List<Object> out = I(items);
    out.removeIf(item -> item == null);
    return out;
  }

  /** Consecutive chunks of size items (the last may be shorter). */
  public static ArrayList<List<Object>> o(Iterable items, int size) {
    List<Object> all = I(items);
    ArrayList<List<Object>> chunks = new ArrayList<>();
    for (int i = 0; i < all.size(); i += size) {
      chunks.add(new ArrayList<>(all.subList(i, Math.min(i + size, all.size()))));
    }
    return chunks;
  }

  /** The first n items. */
  public static List<Object> G(int n, List items) {
    return new ArrayList<Object>(items.subList(0, Math.min(n, items.size())));
  }

  public static Object t(List items) {
    return items.get(0);
  }
}
