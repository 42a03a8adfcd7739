package t8;

import java.util.Collection;

public final class m_2 {
  /** The size of items when it is a Collection, else def. */
  public static int i(Iterable items, int def) {
    return items instanceof Collection ? ((Collection) items).size() : def;
  }
}
