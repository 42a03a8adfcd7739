/*
 * Runs ContactQueries against a real ContactsProvider that Robolectric serves under the contacts
 * authority. setUp seeds three contacts. Bob has raw contacts in accounts (work, a) and (home, b),
 * with name, phone, email and group rows. Alice has one raw contact in (home, b) holding an email.
 * Carol has a raw contact in (work, a) with no data rows. The insert helper returns each new row
 * id as a string, and later rows use that id as their foreign key. The names and values helpers
 * pull displayName and each item's "value" out of the returned maps.
 */
package app.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import accounts.Account;
import contactsprovider.ContactsProvider;
import fields.Name;
import fields.Photo;
import model.Contact;

@RunWith(RobolectricTestRunner.class)
public class ContactQueriesTest {
  private ContentResolver resolver;
  private String bob;
  private String alice;
  private String carol;

  @Before
  public void setUp() {
    // Must run before any insert, because the resolver reaches the provider only through this
    // authority.
    Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // The lookup key lets getContactByLookupKeyAndMissingOnes find Bob without knowing his
    // generated id.
    bob = insert("contacts", "display_name", "Bob", "lookup", "key-bob");
    String work = insert("raw_contacts", "contact_id", bob, "account_type", "work", "account_name", "a");
    insert("data", "raw_contact_id", work, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Bob Stone", "data2", "Bob");
    insert("data", "raw_contact_id", work, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "555-1234");
    insert("data", "raw_contact_id", work, "mimetype", Email.CONTENT_ITEM_TYPE, "data1", "bob@x.org");
    // The group row id "7" is what the group filter matches and what groupIds returns, unchanged,
    // as a string.
    insert("data", "raw_contact_id", work, "mimetype", GroupMembership.CONTENT_ITEM_TYPE, "data1", "7");
    String home = insert("raw_contacts", "contact_id", bob, "account_type", "home", "account_name", "b");
    insert("data", "raw_contact_id", home, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "999");
    alice = insert("contacts", "display_name", "Alice");
    home = insert("raw_contacts", "contact_id", alice, "account_type", "home", "account_name", "b");
    insert("data", "raw_contact_id", home, "mimetype", Email.CONTENT_ITEM_TYPE, "data1", "alice@y.org");
    carol = insert("contacts", "display_name", "Carol");
    // Carol shares Bob's account but has no data rows, so she shows up in account-filtered results
    // only through her raw contact.
    insert("raw_contacts", "contact_id", carol, "account_type", "work", "account_name", "a");
  }

  @Test
  public void getContactsListsContactsByName() {
    // With no filter, account or limit, all three come back sorted by display name, so index 1 is
    // Bob. His phones from both raw contacts are merged, and the test compares them as a set.
    List<?> out = ContactQueries.getContacts(resolver, Set.of("phones"), null, null, null);
    assertEquals(List.of("Alice", "Bob", "Carol"), names(out));
    assertEquals(Set.of("555-1234", "999"), Set.copyOf(values(out.get(1), "phones")));
  }

  @Test
  public void getContactReadsDetails() {
    // Bob has two raw contacts, and the identifiers list is expected to hold two entries.
    Map<?, ?> details = ContactQueries.getContact(resolver, bob, Set.of("name", "emails", "groupIds", "identifiers"), null, null, false);
    assertEquals("Bob", details.get("displayName"));
    assertEquals("Bob", ((Map<?, ?>) details.get("name")).get("given"));
    assertEquals(List.of("bob@x.org"), values(details, "emails"));
    assertEquals(List.of("7"), details.get("groupIds"));
    assertEquals(2, ((List<?>) details.get("identifiers")).size());
  }

  @Test
  public void firstNonNullFilterWins() {
    // A list of ids selects each listed contact, and the result is sorted by name rather than in
    // list order.
    assertEquals(List.of("Alice", "Carol"), find(Map.of("id", List.of(carol, alice))));
    // A single id that is not wrapped in a list does not narrow the result, so all three contacts
    // come back.
    assertEquals(3, find(Map.of("id", carol)).size());
    // Name matching is by substring: "lic" selects only Alice.
    assertEquals(List.of("Alice"), find(Map.of("name", "lic")));
    assertEquals(List.of("Bob"), find(Map.of("phone", "1234")));
    assertEquals(List.of("Alice"), find(Map.of("email", "y.org")));
    assertEquals(List.of("Bob"), find(Map.of("group", "7")));
    // The filters are checked in a fixed order, so name wins over phone. Here Alice is returned
    // even though the phone filter "1234" would select only Bob.
    assertEquals(List.of("Alice"), find(Map.of("name", "Alice", "phone", "1234")));
    assertEquals(List.of(), find(Map.of("name", "Nobody")));
    // A filter value of the wrong type fails with a cast error instead of being ignored.
    assertThrows(ClassCastException.class, () -> find(Map.of("name", 5)));
  }

  @Test
  public void limitCountsAfterAccountFilter() {
    // Ordered by name with no account, a limit of 1 would give Alice. Filtering to (work, a) first
    // leaves Bob and Carol, and the limit then keeps Bob.
    List<?> out = ContactQueries.getContacts(resolver, Set.of("phones"), null, new Account("work", "a"), 1);
    assertEquals(List.of("Bob"), names(out));
    // Only the data of Bob's raw contact in the account.
    assertEquals(List.of("555-1234"), values(out.get(0), "phones"));
  }

  @Test
  public void mergeKeepsFirstScalarsAndCombinesLists() {
    LinkedHashMap<String, Contact> into = new LinkedHashMap<>();
    // getOrCreateContact stores the new contact under key "1", so the later merge finds this same
    // object and updates it in place.
    Contact first = ContactQueries.getOrCreateContact(into, "1");
    first.displayName = "A";
    first.phones.add("p1");
    first.name = new Name("Dr", null, null, null, null, null, null, null, null, null);
    first.photo = new Photo(6, new byte[]{7}, null);
    Contact second = new Contact("1");
    second.displayName = "B";
    second.nickname = "nick";
    second.phones.add("p2");
    second.groupIds.add("g");
    second.name = new Name("Mr", "Bo", null, null, null, null, null, null, null, null);
    second.photo = new Photo(6, new byte[]{8}, new byte[]{9});
    LinkedHashMap<String, Contact> other = new LinkedHashMap<>();
    other.put("2", new Contact("2"));
    other.put("1", second);
    // A contact under the empty key is expected to be skipped by the merge.
    other.put("", new Contact(""));
    ContactQueries.mergeContacts(into, other);
    // The existing key keeps its position, new key "2" is appended after it, and the empty key is
    // absent.
    assertEquals(List.of("1", "2"), new ArrayList<>(into.keySet()));
    assertEquals("A", first.displayName);
    assertEquals("nick", first.nickname);
    // Name fields merge one by one: the first contact's prefix stays, and its missing given name
    // is taken from the second.
    assertEquals("Dr", first.name.prefix);
    assertEquals("Bo", first.name.given);
    // The photo merges per part too: the existing thumbnail {7} stays, and the missing full image
    // is filled with {9}.
    assertArrayEquals(new byte[]{7}, first.photo.thumbnail);
    assertArrayEquals(new byte[]{9}, first.photo.full);
    // Lists are concatenated with the existing entries first, not replaced.
    assertEquals(List.of("p1", "p2"), first.phones);
    assertEquals(List.of("g"), first.groupIds);
  }

  @Test
  public void getContactByLookupKeyAndMissingOnes() {
    // With the last argument true, the string is read as a lookup key, and the result's "id" is
    // Bob's row id.
    assertEquals(bob, ContactQueries.getContact(resolver, "key-bob", Set.of(), null, null, true).get("id"));
    assertNull(ContactQueries.getContact(resolver, "no-such-key", Set.of(), null, null, true));
    // With false, "999" is read as a contact id; no such contact exists, so the result is null.
    assertNull(ContactQueries.getContact(resolver, "999", Set.of(), null, null, false));
  }

  @Test
  public void loadPhotoReadsThumbnailUri() throws Exception {
    File file = File.createTempFile("thumb", ".jpg");
    byte[] bytes = {1, 2, 3};
    Files.write(file.toPath(), bytes);
    String uri = Uri.fromFile(file).toString();
    // Dan's contact row points its thumbnail URI at the temporary file holding bytes {1, 2, 3}.
    insert("contacts", "display_name", "Dan", "photo_thumb_uri", uri);
    List<?> out = ContactQueries.getContacts(resolver, Set.of("photo"), Map.of("name", "Dan"), null, null);
    // Requesting "photo" yields the bytes read from the thumbnail URI.
    assertArrayEquals(bytes, (byte[]) ((Map<?, ?>) out.get(0)).get("photo"));

    Contact contact = new Contact("1");
    contact.photo = new Photo(6, null, new byte[]{9});
    // loadPhoto fills only the thumbnail from the URI and leaves the existing full image {9} in
    // place.
    ContactQueries.loadPhoto(contact, resolver, uri);
    assertArrayEquals(bytes, contact.photo.thumbnail);
    assertArrayEquals(new byte[]{9}, contact.photo.full);
    Photo kept = contact.photo;
    // A null URI, an empty URI and a URI to a missing file each leave the very same Photo object
    // in place.
    for (String bad : Arrays.asList(null, "", "file:///no/such/file")) {
      ContactQueries.loadPhoto(contact, resolver, bad);
      assertSame(kept, contact.photo);
    }
  }

  private String insert(String table, String... pairs) {
    ContentValues values = new ContentValues();
    // The arguments alternate column and value, so an odd count would index past the end of the
    // array.
    for (int i = 0; i < pairs.length; i += 2) {
      values.put(pairs[i], pairs[i + 1]);
    }
    // The provider's insert returns a row URI whose last segment is the new id.
    return String.valueOf(ContentUris.parseId(resolver.insert(Uri.parse("content://com.android.contacts/" + table), values)));
  }

  private List<?> find(Map<String, Object> query) {
    // The empty field set requests no details, so only the filter decides the result.
    return names(ContactQueries.getContacts(resolver, Set.of(), query, null, null));
  }

  private static List<?> names(List<?> details) {
    return details.stream().map(d -> ((Map<?, ?>) d).get("displayName")).toList();
  }

  private static List<?> values(Object details, String property) {
    return ((List<?>) ((Map<?, ?>) details).get(property)).stream().map(i -> ((Map<?, ?>) i).get("value")).toList();
  }
}
