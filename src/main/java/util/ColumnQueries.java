/*
 * Runs one ContentResolver query and reads a single column of each row as a string.
 */
package util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import database.CursorUtils;

public final class ColumnQueries {
  /** The values of column in every row the query returns, in cursor order. */
  public static List<Object> queryColumn(ContentResolver resolver, Uri uri, String column, String[] projection, String selection, String[] args) {
    List<Object> values = new ArrayList<>();
    // A null cursor gives an empty list; the cursor closes even if reading throws.
    try (Cursor cursor = resolver.query(uri, projection, selection, args, null)) {
      while (cursor != null && cursor.moveToNext()) {
        // A missing column or null value adds null, keeping one entry per row.
        values.add(CursorUtils.getString(cursor, column));
      }
    }
    return values;
  }
}
