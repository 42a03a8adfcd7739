package details;

import java.util.function.Function;

/** Gives the "?" placeholder of each bound value, whichever call site the int names. */
public class Formatter implements Function<Object, String> {
  public Formatter(int kind) {
  }

  @Override
  public String apply(Object value) {
    return "?";
  }
}
