package u8;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** A set builder in insertion order, backed by the map d. */
public class l extends AbstractSet<Object> {
  public final LinkedHashMap<Object, Boolean> d = new LinkedHashMap<>();

  public int e() {
    return d.size();
  }

  @Override
  public int size() {
    return e();
  }

  @Override
  public boolean add(Object element) {
    return d.put(element, Boolean.TRUE) == null;
  }

  @Override
  public Iterator<Object> iterator() {
    return d.keySet().iterator();
  }
}
