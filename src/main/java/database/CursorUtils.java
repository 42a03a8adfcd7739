package database;

import android.database.Cursor;

/** Column reads that give null for a missing column or a null value. */
public final class CursorUtils {
  public static String getString(Cursor cursor, String column) {
    int i = cursor.getColumnIndex(column);
    return i < 0 || cursor.isNull(i) ? null : cursor.getString(i);
  }

  public static Long getLong(Cursor cursor, String column) {
    int i = cursor.getColumnIndex(column);
    return i < 0 || cursor.isNull(i) ? null : cursor.getLong(i);
  }
}
