/*
 * Copies all remaining input bytes to the output stream, returning the count.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return in.transferTo(out);
  }
}
