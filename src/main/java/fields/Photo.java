package fields;

public class Photo {
  public final int kind;
  public final byte[] thumbnail;
  public final byte[] full;

  public Photo(int kind, byte[] thumbnail, byte[] full) {
    this.kind = kind;
    this.thumbnail = thumbnail;
    this.full = full;
  }

  /** Keeps this photo's non-null parts and takes the rest from other. */
  public Photo merge(Photo other) {
    return new Photo(kind, thumbnail != null ? thumbnail : other.thumbnail, full != null ? full : other.full);
  }
}
