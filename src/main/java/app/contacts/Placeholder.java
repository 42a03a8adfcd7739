package app.contacts;

import details.Formatter;

public class Placeholder extends Formatter {
  public Placeholder(int kind) {
    super(kind);
  }
}
