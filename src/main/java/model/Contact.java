/*
 * Collects one contact's values as ContactBinder fills them from cursor rows, then turns them into
 * a ContactDetails map. Multi-valued properties are lists created empty, so binding appends
 * without null checks, while single values start null. toContactDetails writes every key and then
 * drops those not requested, always keeping id and displayName.
 */
package model;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import details.ContactDetails;
import details.RawContact;
import fields.Name;
import fields.Photo;

public class Contact {
  public final String id;
  public String displayName;
  public Photo photo;
  public Name name;
  public final List<Object> events = new ArrayList<>();
  public final List<Object> websites = new ArrayList<>();
  public final List<Object> notes = new ArrayList<>();
  public final List<Object> organizations = new ArrayList<>();
  public final List<Object> phones = new ArrayList<>();
  public final List<Object> emails = new ArrayList<>();
  public final List<Object> relations = new ArrayList<>();
  public final List<Object> imProtocols = new ArrayList<>();
  public final List<Object> addresses = new ArrayList<>();
  public Boolean starred;
  public String nickname;
  public Boolean deleted;
  public Long lastUpdated;
  public List<Object> groupIds = new ArrayList<>();
  /**
   * Each entry becomes one map in "identifiers", with null account fields when its account is
   * null.
   */
  public final List<RawContact> rawContacts = new ArrayList<>();

  public Contact(String id) {
    this.id = id;
  }

  /** The contact as maps and lists: "id", "displayName" and each requested property. */
  public ContactDetails toContactDetails(Set properties, ContentResolver resolver) {
    // Example: properties {"phones"} leaves id, displayName and phones, in insertion order, since
    // removal keeps the LinkedHashMap order.
    ContactDetails details = new ContactDetails();
    details.put("id", id);
    details.put("displayName", displayName);
    // n stays null when no name row was bound, so "name" maps to null rather than an empty map.
    Map<String, Object> n = null;
    if (name != null) {
      n = new LinkedHashMap<>();
      // keys and parts must stay in the same order; index i pairs a key with its Name field.
      String[] keys = {"prefix", "given", "middle", "family", "suffix", "phoneticGiven", "phoneticMiddle", "phoneticFamily", "formatted", "style"};
      String[] parts = {name.prefix, name.given, name.middle, name.family, name.suffix, name.phoneticGiven, name.phoneticMiddle, name.phoneticFamily, name.formatted, name.style};
      for (int i = 0; i < keys.length; i++) {
        n.put(keys[i], parts[i]);
      }
    }
    List<Object> identifiers = new ArrayList<>();
    for (RawContact raw : rawContacts) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", raw.id);
      m.put("sourceId", raw.sourceId);
      m.put("accountType", raw.account != null ? raw.account.type : null);
      m.put("accountName", raw.account != null ? raw.account.name : null);
      identifiers.add(m);
    }
    details.put("name", n);
    // Lists go in by reference, so later changes to this contact's lists show in the details.
    details.put("phones", phones);
    details.put("emails", emails);
    details.put("addresses", addresses);
    details.put("organizations", organizations);
    details.put("websites", websites);
    details.put("imProtocols", imProtocols);
    details.put("events", events);
    details.put("notes", notes);
    details.put("relations", relations);
    details.put("nickname", nickname);
    details.put("starred", starred);
    details.put("groupIds", groupIds);
    // Only the thumbnail goes out; the full image bytes are dropped.
    details.put("photo", photo != null ? photo.thumbnail : null);
    details.put("identifiers", identifiers);
    // Everything was loaded before this call: resolver is not read here.
    details.keySet().removeIf(key -> !key.equals("id") && !key.equals("displayName") && !properties.contains(key));
    return details;
  }
}
