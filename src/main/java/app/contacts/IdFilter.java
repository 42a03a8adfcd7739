package app.contacts;

import java.util.List;

/** The contact ids a query keeps; null keeps all. */
public class IdFilter {
  public final List ids;

  public IdFilter(List ids) {
    this.ids = ids;
  }
}
