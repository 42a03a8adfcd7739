package androidx.camera.camera2.adapter;

public final class g_2 {
  public static String k(String a, String b, String c) {
    return a + b + c;
  }
}
