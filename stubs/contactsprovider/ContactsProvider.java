package contactsprovider;

// Stands in for Android's system contacts provider (authority com.android.contacts), which runs
// outside the app: an in-memory SQLite database with the tables and columns the contacts queries
// read. Tests register it with Robolectric.setupContentProvider and fill it through insert.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    StringBuilder dataColumns = new StringBuilder();
    for (int i = 1; i <= 14; i++) {
      dataColumns.append(", data").append(i).append(" TEXT");
    }
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0,"
            + " photo_thumb_uri TEXT, lookup TEXT, in_visible_group INTEGER DEFAULT 1)");
    db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, sourceid TEXT,"
            + " account_type TEXT, account_name TEXT)");
    db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT" + dataColumns + ", data15 BLOB)");
    // Data rows as the Data URIs show them: with their contact's id and visibility.
    db.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id, in_visible_group FROM data"
            + " JOIN raw_contacts r ON raw_contact_id = r._id JOIN contacts c ON contact_id = c._id");
    return true;
  }

  /** Inserts into the table the first path segment names: contacts, raw_contacts or data. */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
  }

  /**
   * contacts, contacts/filter/<name> (display name contains name), contacts/lookup/<key>,
   * raw_contacts, data, data/phones and data/emails, with the caller's selection and sort.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    List<String> path = uri.getPathSegments();
    String table = path.get(0).equals("data") ? "data_view" : path.get(0);
    String where = null;
    String value = null;
    if (path.size() > 2 && path.get(1).equals("filter")) {
      where = "display_name LIKE ?";
      value = "%" + path.get(2) + "%";
    } else if (path.size() > 2 && path.get(1).equals("lookup")) {
      where = "lookup = ?";
      value = path.get(2);
    } else if (path.size() == 2 && table.equals("data_view")) {
      where = "mimetype = ?";
      value = path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
    }
    if (where != null) {
      selection = selection == null ? where : where + " AND (" + selection + ")";
      List<String> all = new ArrayList<>(List.of(value));
      if (args != null) {
        all.addAll(Arrays.asList(args));
      }
      args = all.toArray(new String[0]);
    }
    return db.query(table, projection, selection, args, null, null, sort);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
