package app.contacts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ContactFilters {
  // Pairs of a property read from Data rows and the <kind> of their mimetype,
  // vnd.android.cursor.item/<kind>. "starred" comes from the contact row, "identifiers" from raw
  // contacts.
  private static final String[] KINDS = {"name", "name", "phones", "phone_v2", "emails", "email_v2",
          "addresses", "postal-address_v2", "organizations", "organization", "websites", "website",
          "imProtocols", "im", "events", "contact_event", "notes", "note", "relations", "relation",
          "nickname", "nickname", "groupIds", "group_membership", "photo", "photo"};

  /** Contacts columns: id and display name, starred when asked, the thumbnail URI when withPhoto is set. */
  public static String[] projection(Set properties, boolean withPhoto) {
    List<String> columns = new ArrayList<>(List.of("_id", "display_name"));
    if (properties.contains("starred")) {
      columns.add("starred");
    }
    if (withPhoto) {
      columns.add("photo_thumb_uri");
    }
    return columns.toArray(new String[0]);
  }

  /** The Data mimetypes of the requested properties. */
  public static Set<String> mimeTypes(Set properties) {
    Set<String> mimeTypes = new LinkedHashSet<>();
    for (int i = 0; i < KINDS.length; i += 2) {
      if (properties.contains(KINDS[i])) {
        mimeTypes.add("vnd.android.cursor.item/" + KINDS[i + 1]);
      }
    }
    return mimeTypes;
  }

  /** Data columns to read: contact_id, mimetype, data1..data10, and data15 for the photo. */
  public static List<String> dataProjection(Set properties) {
    List<String> columns = new ArrayList<>();
    columns.add("contact_id");
    columns.add("mimetype");
    for (int i = 1; i <= 10; i++) {
      columns.add("data" + i);
    }
    if (properties.contains("photo")) {
      columns.add("data15");
    }
    return columns;
  }
}
