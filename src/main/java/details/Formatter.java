package details;

import kotlin.jvm.functions.Function1;

/** Gives the "?" placeholder of each bound value. */
public class Formatter implements Function1<Object, CharSequence> {
  @Override
  public CharSequence invoke(Object value) {
    return "?";
  }
}
