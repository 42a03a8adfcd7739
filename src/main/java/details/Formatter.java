package details;

import kotlin.jvm.functions.Function1;

/** Gives the "?" placeholder of each bound value, whichever call site the int names. */
public class Formatter implements Function1<Object, CharSequence> {
  public Formatter(int kind) {
  }

  @Override
  public CharSequence invoke(Object value) {
    return "?";
  }
}
