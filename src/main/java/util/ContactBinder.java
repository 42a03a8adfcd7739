/*
 * Copies cursor rows into a Contact: bindContact reads the Contacts row, bindData one Data row at
 * a time, choosing the target field from the part of the mimetype after the slash.
 */
package util;

import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import database.CursorUtils;
import fields.Name;
import fields.Photo;
import model.Contact;

public final class ContactBinder {
  /** Binds a Contacts row: the display name, and starred when it was asked for. */
  public static void bindContact(Cursor cursor, Set properties, Contact contact) {
    contact.displayName = CursorUtils.getString(cursor, "display_name");
    if (properties.contains("starred")) {
      Long starred = CursorUtils.getLong(cursor, "starred");
      // starred 0 becomes false, any other number true, and a missing column leaves it null.
      contact.starred = starred != null ? starred != 0 : null;
    }
  }

  /**
   * Binds one Data row by its mimetype, vnd.android.cursor.item/<kind>. The query already kept
   * only the mimetypes asked for.
   */
  public static void bindData(Cursor cursor, Set properties, Contact contact) {
    // A null mimetype becomes the string "null", which matches no case and is skipped.
    String mimeType = String.valueOf(CursorUtils.getString(cursor, "mimetype"));
    String value = data(cursor, 1);
    switch (mimeType.substring(mimeType.indexOf('/') + 1)) {
      case "name" -> {
        // Only the first name row is kept; later ones for the same contact are ignored.
        if (contact.name == null) {
          contact.name = new Name(data(cursor, 4), data(cursor, 2), data(cursor, 5), data(cursor, 3), data(cursor, 6),
                  data(cursor, 7), data(cursor, 8), data(cursor, 9), value, data(cursor, 10));
        }
      }
      case "phone_v2" -> contact.phones.add(item(cursor));
      case "email_v2" -> contact.emails.add(item(cursor));
      case "postal-address_v2" -> contact.addresses.add(item(cursor));
      case "organization" -> contact.organizations.add(item(cursor));
      case "website" -> contact.websites.add(item(cursor));
      case "im" -> contact.imProtocols.add(item(cursor));
      case "contact_event" -> contact.events.add(item(cursor));
      // Notes and group memberships store just data1, not an item map.
      case "note" -> contact.notes.add(value);
      case "relation" -> contact.relations.add(item(cursor));
      // The first nickname wins, as with name.
      case "nickname" -> contact.nickname = contact.nickname != null ? contact.nickname : value;
      case "group_membership" -> contact.groupIds.add(value);
      // A photo row without data15 bytes changes nothing; otherwise the blob becomes the
      // thumbnail, and parts already set on an existing photo win in merge.
      case "photo" -> {
        int i = cursor.getColumnIndex("data15");
        if (i >= 0 && !cursor.isNull(i)) {
          Photo photo = new Photo(6, cursor.getBlob(i), null);
          contact.photo = contact.photo != null ? contact.photo.merge(photo) : photo;
        }
      }
      default -> { }
    }
  }

  private static String data(Cursor cursor, int index) {
    return CursorUtils.getString(cursor, "data" + index);
  }

  // A multi-valued item: {value: data1, type: data2, label: data3}.
  private static Map<String, Object> item(Cursor cursor) {
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("value", data(cursor, 1));
    // type is read as a Long while value and label stay strings; a null data2 gives null.
    item.put("type", CursorUtils.getLong(cursor, "data2"));
    item.put("label", data(cursor, 3));
    return item;
  }
}
