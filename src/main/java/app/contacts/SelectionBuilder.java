package app.contacts;

import java.util.Collections;
import java.util.List;

public final class SelectionBuilder {
  /** Null ids select every contact; otherwise "_id IN (?,..)" with the ids bound. */
  public static Selection build(List ids) {
    if (ids == null) {
      return new Selection(null, null);
    }
    String[] args = new String[ids.size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = String.valueOf(ids.get(i));
    }
    return new Selection("_id IN (" + String.join(",", Collections.nCopies(args.length, "?")) + ")", args);
  }
}
