package util;

import java.io.Closeable;

public final class Closeables {
  /** Closes closeable after cause was thrown; a failure to close is added to cause as suppressed. */
  public static void closeFinally(Closeable closeable, Throwable cause) {
    try {
      closeable.close();
    } catch (Throwable closeFailure) {
      cause.addSuppressed(closeFailure);
    }
  }
}
