package androidx.camera.camera2.adapter;

import details.Formatter;

public class c_2 extends Formatter {
  public c_2(int kind) {
    super(kind);
  }
}
