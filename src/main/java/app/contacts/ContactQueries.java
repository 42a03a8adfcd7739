/*
 * Reads contacts from the Android contacts provider and builds Contact objects keyed by their id
 * string in LinkedHashMaps, so the order of the first query is kept. getContacts turns a query map
 * into candidate ids, reads matching Contacts rows sorted by display name, and may narrow them to
 * one account and to a limit. It then passes the ids in chunks of 900 to BatchLoader, together
 * with the list it returns. getContact reads one contact through queryContacts and fills its data
 * rows through loadDataInParallel. That method runs queryData per group of mime types on the
 * shared executor and folds the results in with mergeContacts.
 */
package app.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import accounts.Account;
import database.CursorUtils;
import details.ContactDetails;
import details.Formatter;
import details.RawContact;
import fields.Name;
import fields.Photo;
import model.Contact;
import util.Closeables;
import util.CollectionFactory;
import util.ColumnQueries;
import util.ContactBinder;
import util.ContactExtras;
import util.Streams;

import kotlin.collections.CollectionsKt;

/**
 * Holds only static members and shared state, so no instance is needed.
 */
public abstract class ContactQueries {

  /**
   * Shared by every call of loadDataInParallel. Four threads matches that method's cap of four
   * mime-type groups, so all groups of one call can run at once.
   */
  public static final ExecutorService executor = Executors.newFixedThreadPool(4);

  /**
   * Reads the whole stream behind photoUri into memory and stores it as a Photo. If the contact
   * already has a photo, the new one is merged into it. A null or empty URI leaves the contact
   * unchanged.
   */
  public static void loadPhoto(Contact contact, ContentResolver resolver, String photoUri) {
    Photo data = null;
    if (photoUri != null) {
      // An empty URI is treated the same as a null one.
      if (photoUri.length() <= 0) {
        photoUri = null;
      }
      if (photoUri != null) {
        byte[] copyToByteArray = null;
        try {
          InputStream openInputStream = resolver.openInputStream(Uri.parse(photoUri));
          if (openInputStream != null) {
            try {
              // The capacity is only a starting size, because the copy grows the buffer.
              // available() is an estimate, so at least 8192 bytes are reserved.
              ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, openInputStream.available()));
              Streams.copy(openInputStream, byteArrayOutputStream);
              copyToByteArray = byteArrayOutputStream.toByteArray();
            } catch (Throwable th) {
              try {
                throw th;
              } catch (Throwable th2) {
                Closeables.closeFinally(openInputStream, th);
                throw th2;
              }
            }
            // Reached only after a successful copy, so the stream is closed exactly once on either
            // path.
            openInputStream.close();
          }
        } catch (Exception e) {
          // An unreadable photo is skipped.
          copyToByteArray = null;
        }
        // A non-null byte array of any length, even zero, becomes a Photo. A failed read gives
        // null and leaves contact.photo untouched below.
        data = copyToByteArray != null ? new Photo(6, copyToByteArray, null) : null;
      }
      if (data != null) {
        Photo photo = contact.photo;
        if (photo != null) {
          // The existing photo is the receiver and the newly read one is the argument.
          data = photo.merge(data);
        }
        contact.photo = data;
      }
    }
  }

  /**
   * Returns contacts keyed by _id in cursor order. With withPhoto set, each row also reads its
   * thumbnail, which costs one stream read per contact.
   */
  public static LinkedHashMap queryContacts(ContentResolver resolver, List contactIds, Set properties, boolean withPhoto) {
    try {
      LinkedHashMap map = new LinkedHashMap();
      // The ids become the WHERE clause and its bound arguments for the Contacts query.
      Selection selection = SelectionBuilder.build(contactIds);
      Cursor query = resolver.query(ContactsContract.Contacts.CONTENT_URI, ContactFilters.projection(properties, withPhoto), selection.selection, selection.args, null);
      if (query != null) {
        try {
          if (query.moveToFirst()) {
            do {
              // A row with a null _id is mapped to "", which getOrCreateContact rejects, so such
              // rows are skipped. Repeated _id values bind into the same Contact.
              String string = CursorUtils.getString(query, "_id");
              if (string == null) {
                string = "";
              }
              Contact contact = getOrCreateContact(map, string);
              if (contact != null) {
                ContactBinder.bindContact(query, properties, contact);
                if (withPhoto) {
                  loadPhoto(contact, resolver, CursorUtils.getString(query, "photo_thumb_uri"));
                }
              }
            } while (query.moveToNext());
          }
        } catch (Throwable th) {
          // Same pattern as in loadPhoto: the cursor is closed along with the failure, which is
          // then rethrown.
          try {
            throw th;
          } catch (Throwable th2) {
            Closeables.closeFinally(query, th);
            throw th2;
          }
        }
        query.close();
      }
      return map;
    } catch (Throwable undeclared) {
      // Checked exceptions leave through sneakyThrow, so this method needs no throws clause.
      // Runtime exceptions pass through unchanged.
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Appends one RawContact per raw contact row to contacts already present in map. Rows whose
   * contact_id is not in map are ignored.
   */
  public static void loadIdentifiers(ContentResolver resolver, List contactIds, LinkedHashMap map) {
    try {
      // Returning early avoids sending an empty IN () clause to the provider.
      if (contactIds.isEmpty()) return;
      // The ids are also passed as selection arguments, in list order. The provider binds them in
      // that order to the placeholders of the joined clause.
      Cursor query = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id", "_id", "sourceid", "account_type", "account_name"}, "contact_id IN (" + CollectionsKt.joinToString(contactIds, ",", "", "", -1, "...", new Formatter()) + ")", (String[]) contactIds.toArray(new String[0]), null);
      if (query != null) {
        try {
          if (query.moveToFirst()) {
            do {
              String string = CursorUtils.getString(query, "contact_id");
              if (string != null) {
                Object obj = map.get(string);
                if (obj != null) {
                  Contact contact = (Contact) obj;
                  Long rowId = CursorUtils.getLong(query, "_id");
                  // The numeric _id is carried on as its decimal string, for example 12 becomes
                  // "12".
                  String rawContactId = rowId != null ? String.valueOf(rowId.longValue()) : null;
                  String sourceId = CursorUtils.getString(query, "sourceid");
                  String accountType = CursorUtils.getString(query, "account_type");
                  String accountName = CursorUtils.getString(query, "account_name");
                  Account account = null;
                  // Both type and name must be non-empty. Otherwise the raw contact gets no
                  // Account.
                  if (accountType != null && accountType.length() != 0 && accountName != null && accountName.length() != 0) {
                    account = new Account(accountType, accountName);
                  }
                  // A row with at least one identifier is kept. A raw contact with _id 12 and no
                  // source or account still yields RawContact("12", null, null).
                  if (rawContactId != null || sourceId != null || account != null) {
                    contact.rawContacts.add(new RawContact(rawContactId, sourceId, account));
                  }
                }
              }
            } while (query.moveToNext());
          }
        } catch (Throwable th) {
          try {
            throw th;
          } catch (Throwable th2) {
            Closeables.closeFinally(query, th);
            throw th2;
          }
        }
        query.close();
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * The query keys are tested in the order id, name, phone, email, group, and only the first
   * non-null key is used. For example, {"name": "Ann", "phone": "555"} searches by name alone.
   */
  public static List getContacts(ContentResolver resolver, Set properties, Map query, Account account, Integer limit) {
    try {
      List accountContactIds = null;
      IdFilter idFilter;
      if (query == null) {
        idFilter = new IdFilter(null);
      } else {
        List ids;
        if (query.get("id") != null) {
          Object id = query.get("id");
          // An "id" value that is not a List leaves ids null, the same as when no key matches.
          ids = id instanceof List ? (List) id : null;
        } else if (query.get("name") != null) {
          String name = (String) query.get("name");
          // Uri.encode keeps characters such as '/' in the name from splitting the path. Only
          // contacts in visible groups are returned.
          Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));
          ids = ColumnQueries.queryColumn(resolver, uri, "_id", new String[]{"_id"}, "in_visible_group = 1", null);
        } else if (query.get("phone") != null) {
          String phone = (String) query.get("phone");
          String[] args = new String[2];
          // The phone text is matched as a substring of both the number (data1) and the normalized
          // number (data4). For example, "555" becomes "%555%", which matches "+1 555 0100".
          args[0] = "%" + phone + "%";
          args[1] = "%" + phone + "%";
          ids = ColumnQueries.queryColumn(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", new String[]{"contact_id"}, "data1 LIKE ? OR data4 LIKE ?", args);
        } else if (query.get("email") != null) {
          String email = (String) query.get("email");
          String[] args = new String[1];
          args[0] = "%" + email + "%";
          // For email rows, data1 is the address, also matched as a substring.
          ids = ColumnQueries.queryColumn(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, "contact_id", new String[]{"contact_id"}, "data1 LIKE ?", args);
        } else if (query.get("group") != null) {
          // data1 of a group membership row is the group's row id. The mimetype argument is
          // appended after the group ids, matching the placeholder order in the WHERE clause.
          List groupIds = CollectionFactory.listOf((String) query.get("group"));
          String placeholders = CollectionsKt.joinToString(groupIds, ",", "", "", -1, "...", new Formatter());
          ArrayList selection = new ArrayList();
          ArrayList selectionArgs = new ArrayList();
          selection.add("data1 IN (" + placeholders + ")");
          selectionArgs.addAll(groupIds);
          String where = CollectionsKt.joinToString(selection, " AND ", "", "", -1, "...", null).concat(" AND mimetype = ?");
          String[] args = (String[]) CollectionsKt.plus(selectionArgs, "vnd.android.cursor.item/group_membership").toArray(new String[0]);
          ids = ColumnQueries.queryColumn(resolver, ContactsContract.Data.CONTENT_URI, "contact_id", new String[]{"contact_id"}, where, args);
        } else {
          ids = null;
        }
        idFilter = new IdFilter(ids);
      }
      Selection selection = SelectionBuilder.build(idFilter.ids);
      Set mimeFilter = ContactFilters.mimeTypes(properties);
      // With photo as the only requested type, thumbnails come from the Contacts row's
      // photo_thumb_uri and no data rows are read.
      boolean photoOnly = isPhotoOnly(mimeFilter);
      List dataColumns = ContactFilters.dataProjection(properties);
      // contactIds collects ids in cursor order. filteredIds starts as the same list and is
      // replaced once filtering happens.
      ArrayList contactIds = new ArrayList();
      List filteredIds = contactIds;
      LinkedHashMap map = new LinkedHashMap();
      // Unicode collation gives the display-name order that every later list keeps.
      Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, ContactFilters.projection(properties, photoOnly), selection.selection, selection.args, "display_name COLLATE UNICODE ASC");
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            do {
              String string = CursorUtils.getString(cursor, "_id");
              if (string == null) {
                string = "";
              }
              Contact contact = getOrCreateContact(map, string);
              if (contact != null) {
                ContactBinder.bindContact(cursor, properties, contact);
                if (photoOnly) {
                  loadPhoto(contact, resolver, CursorUtils.getString(cursor, "photo_thumb_uri"));
                }
                // Rows skipped for an empty _id never reach this list.
                contactIds.add(contact.id);
              }
            } while (cursor.moveToNext());
          }
        } catch (Throwable th) {
          try {
            throw th;
          } catch (Throwable th2) {
            Closeables.closeFinally(cursor, th);
            throw th2;
          }
        }
        cursor.close();
      }
      List emptyList = CollectionsKt.emptyList();
      if (account != null) {
        LinkedHashSet matchingIds = new LinkedHashSet();
        if (contactIds.isEmpty()) {
          Cursor rawCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id"}, "account_type = ? AND account_name = ?", new String[]{account.type, account.name}, null);
          if (rawCursor != null) {
            try {
              Collection collection;
              if (!rawCursor.moveToFirst()) {
                collection = emptyList;
              } else {
                List builder = CollectionFactory.newListBuilder();
                do {
                  builder.add(CursorUtils.getString(rawCursor, "contact_id"));
                } while (rawCursor.moveToNext());
                collection = CollectionFactory.build(builder);
              }
              accountContactIds = CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.filterNotNull(collection)));
            } catch (Throwable th) {
              try {
                throw th;
              } catch (Throwable th2) {
                Closeables.closeFinally(rawCursor, th);
                throw th2;
              }
            }
            rawCursor.close();
          }
          if (accountContactIds == null) {
            accountContactIds = emptyList;
          }
        } else {
          RawContactCollector collector = new RawContactCollector(account, resolver, matchingIds, 3);
          if (!contactIds.isEmpty()) {
            // Chunks of 900 keep the bound arguments of each query below SQLite's default limit of
            // 999 variables. Here filteredIds is still the same list as contactIds.
            for (Object chunk : CollectionsKt.chunked(filteredIds, 900)) {
              collector.invoke(chunk);
            }
          }
          accountContactIds = CollectionsKt.toList(matchingIds);
        }
        // Keeps only the contacts that have a raw contact in the given account.
        Set accountIdSet = CollectionsKt.toSet(accountContactIds);
        // The result keeps display-name order from contactIds, not the order of the account's raw
        // contacts.
        ArrayList retained = new ArrayList();
        for (Object id : contactIds) {
          if (accountIdSet.contains((String) id)) {
            retained.add(id);
          }
        }
        filteredIds = retained;
      }
      if (limit != null) {
        // The limit applies after account filtering. With an account and limit 10, the result is
        // the first ten of that account's contacts by name. A negative limit makes take throw.
        filteredIds = CollectionsKt.take(filteredIds, limit.intValue());
      }
      if (filteredIds.isEmpty()) {
        // The result is an immutable empty list, so callers cannot add to it.
        return emptyList;
      }
      ArrayList outFinalContacts = new ArrayList();
      // The loader receives the map filled above and appends its results to outFinalContacts for
      // each chunk of up to 900 ids.
      BatchLoader loader = new BatchLoader(mimeFilter, photoOnly, resolver, account, properties, dataColumns, map, outFinalContacts);
      if (!filteredIds.isEmpty()) {
        for (Object chunk : CollectionsKt.chunked(filteredIds, 900)) {
          loader.invoke(chunk);
        }
      }
      return outFinalContacts;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * With isLookupKey set, id is a lookup key. The last path segment of the resolved contact URI is
   * the numeric contact id used from here on. Returns null when the lookup or the contact row is
   * missing.
   */
  public static ContactDetails getContact(ContentResolver resolver, String id, Set properties, Account account, List rawContactIds, boolean isLookupKey) {
    if (isLookupKey) {
      Uri lookupContact = ContactsContract.Contacts.lookupContact(resolver, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id));
      if (lookupContact == null) return null;
      id = lookupContact.getLastPathSegment();
      if (id == null) return null;
    }
    Set mimeFilter = ContactFilters.mimeTypes(properties);
    boolean photoOnly = isPhotoOnly(mimeFilter);
    // The thumbnail is read here only in the photo-only case, the same choice getContacts makes.
    LinkedHashMap map = queryContacts(resolver, CollectionFactory.listOf(id), properties, photoOnly);
    Contact contact = (Contact) map.get(id);
    if (contact != null) {
      List dataColumns = ContactFilters.dataProjection(properties);
      // Data rows are loaded only when some mime type was requested and the request is not
      // photo-only. With a null id list, queryData filters by this single contact id.
      if (!mimeFilter.isEmpty() && !photoOnly) {
        loadDataInParallel(resolver, id, null, rawContactIds, account, properties, dataColumns, mimeFilter, map);
      }
      // Assigned after the data merge, so these group ids replace any that mergeContacts copied
      // in.
      contact.groupIds = ContactExtras.getGroupIds(resolver, id);
      if (properties.contains("identifiers")) {
        loadIdentifiers(resolver, CollectionFactory.listOf(id), map);
      }
      return contact.toContactDetails(properties, resolver);
    }
    return null;
  }

  /**
   * Returns the contact for str, creating and storing one on first use. An empty key yields null
   * and adds nothing. str itself must not be null, since its length is read first.
   */
  public static Contact getOrCreateContact(LinkedHashMap map, String str) {
    if (str.length() <= 0) {
      str = null;
    }
    if (str != null) {
      Contact contact = (Contact) map.get(str);
      if (contact == null) {
        contact = new Contact(str);
        map.put(str, contact);
      }
      return contact;
    }
    return null;
  }

  /**
   * Folds each contact of map2 into map. Scalar fields keep the value already in map and take
   * map2's value only where it is null. Lists are appended.
   */
  public static void mergeContacts(LinkedHashMap map, Map map2) {
    for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
      Contact other = (Contact) entry.getValue();
      Contact contact = getOrCreateContact(map, (String) entry.getKey());
      if (contact != null) {
        String str = contact.displayName;
        if (str == null) {
          str = other.displayName;
        }
        contact.displayName = str;

        Photo photo = contact.photo;
        Photo photo2 = other.photo;
        if (photo == null) {
          photo = photo2;
        } else if (photo2 != null) {
          photo = photo.merge(photo2);
        }
        contact.photo = photo;

        Name name = contact.name;
        Name other_name = other.name;
        if (name == null) {
          name = other_name;
        } else if (other_name != null) {
          // Merged field by field. If the current name has given "Ann" and no family name, and the
          // other has family "Lee", the result has given "Ann" and family "Lee".
          name = new Name(
                  name.prefix != null ? name.prefix : other_name.prefix,
                  name.given != null ? name.given : other_name.given,
                  name.middle != null ? name.middle : other_name.middle,
                  name.family != null ? name.family : other_name.family,
                  name.suffix != null ? name.suffix : other_name.suffix,
                  name.phoneticGiven != null ? name.phoneticGiven : other_name.phoneticGiven,
                  name.phoneticMiddle != null ? name.phoneticMiddle : other_name.phoneticMiddle,
                  name.phoneticFamily != null ? name.phoneticFamily : other_name.phoneticFamily,
                  name.formatted != null ? name.formatted : other_name.formatted,
                  name.style != null ? name.style : other_name.style
          );
        }
        contact.name = name;

        // Lists are concatenated without removing duplicates. Each data row has one mimetype, and
        // loadDataInParallel's groups do not overlap, so each row arrives from only one group.
        contact.events.addAll(other.events);
        contact.websites.addAll(other.websites);
        contact.notes.addAll(other.notes);
        contact.organizations.addAll(other.organizations);
        contact.phones.addAll(other.phones);
        contact.emails.addAll(other.emails);
        contact.relations.addAll(other.relations);
        contact.imProtocols.addAll(other.imProtocols);
        contact.addresses.addAll(other.addresses);

        Boolean starred = contact.starred;
        if (starred == null) {
          starred = other.starred;
        }
        contact.starred = starred;

        String nickname = contact.nickname;
        if (nickname == null) {
          nickname = other.nickname;
        }
        contact.nickname = nickname;
        Boolean deleted = contact.deleted;
        if (deleted == null) {
          deleted = other.deleted;
        }
        contact.deleted = deleted;
        Long lastUpdated = contact.lastUpdated;
        if (lastUpdated == null) {
          lastUpdated = other.lastUpdated;
        }
        contact.lastUpdated = lastUpdated;
        // The other contact's list object is assigned, not copied.
        if (contact.groupIds.isEmpty()) {
          contact.groupIds = other.groupIds;
        }
      }
    }
  }

  public static void loadDataInParallel(
          ContentResolver resolver,
          String contactId,
          List contactIds,
          List rawContactIds,
          Account account,
          Set properties,
          List dataColumns,
          Set mimeFilter,
          LinkedHashMap map) {
    try {
      // Splits the requested mime types into at most four groups that are queried concurrently.
      List groups;
      if (mimeFilter.isEmpty()) {
        groups = CollectionsKt.emptyList();
      } else {
        List list1 = CollectionsKt.toList(mimeFilter);
        // Groups have size ceil(n / min(4, n)). With 6 types, min is 4 and the size is 2, giving
        // three groups. With 9 types the size is 3, again three groups. With 3 types, three groups
        // of one.
        int min = Math.min(4, list1.size());
        List chunks = CollectionsKt.chunked(list1, (list1.size() + min - 1) / min);
        ArrayList arrayList1 = new ArrayList(CollectionsKt.collectionSizeOrDefault(chunks, 10));
        for (Object chunk : chunks) {
          arrayList1.add(CollectionsKt.toSet((List) chunk));
        }
        groups = arrayList1;
      }
      if (!groups.isEmpty()) {
        // A single group runs on the calling thread without using the executor.
        if (groups.size() == 1) {
          mergeContacts(map, queryData(resolver, contactId, contactIds, rawContactIds, account, properties, dataColumns, (Set) CollectionsKt.first(groups)));
          return;
        }
        ArrayList futures = new ArrayList(CollectionsKt.collectionSizeOrDefault(groups, 10));
        for (Set requested : (List<Set>) groups) {
          // Each task builds and returns its own map, so the worker threads never touch the shared
          // map.
          Callable callable = () -> queryData(resolver, contactId, contactIds, rawContactIds, account, properties, dataColumns, requested);
          futures.add(executor.submit(callable));
        }
        // Results are merged on the calling thread in submission order, so earlier groups win for
        // scalar fields. get blocks until each task ends, and a failed task's ExecutionException
        // is rethrown below.
        for (Object future : futures) {
          mergeContacts(map, (Map) ((Future) future).get());
        }
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Builds one Data query from clauses joined with AND, then groups the returned rows by
   * contact_id into new Contact objects.
   */
  public static LinkedHashMap queryData(
          ContentResolver resolver,
          String contactId,
          List contactIds,
          List rawContactIds,
          Account account,
          Set properties,
          List dataColumns,
          Set requestedMimeTypes) throws IOException {
    LinkedHashMap map = new LinkedHashMap();
    ArrayList<String> selection = new ArrayList<>();
    ArrayList<String> selectionArgs = new ArrayList<>();
    // A single contactId takes precedence over the contactIds list.
    if (contactId != null) {
      selection.add("contact_id = ?");
      selectionArgs.add(contactId);
    } else if (contactIds != null && !contactIds.isEmpty()) {
      selection.add("contact_id IN (" + CollectionsKt.joinToString(contactIds, ",", "", "", -1, "...", new Placeholder()) + ")");
      selectionArgs.addAll(contactIds);
    }

    // Every query is limited to rows in visible groups.
    selection.add("in_visible_group = 1");
    if (requestedMimeTypes != null && !requestedMimeTypes.isEmpty()) {
      selection.add("mimetype IN (" + CollectionsKt.joinToString(requestedMimeTypes, ",", "", "", -1, "...", new Placeholder()) + ")");
      selectionArgs.addAll(requestedMimeTypes);
    }

    List rawContacts;
    // Explicit raw contact ids are used as given, and the account is not consulted.
    if (rawContactIds != null) {
      rawContacts = rawContactIds;
    } else if (account != null) {
      if (contactIds != null && !contactIds.isEmpty()) {
        if (contactIds.isEmpty()) {
          rawContacts = CollectionsKt.emptyList();
        } else {
          rawContacts = new ArrayList();
          // Collects the account's raw contact ids for the listed contacts, querying in chunks of
          // at most 900 ids.
          RawContactCollector collector = new RawContactCollector(account, resolver, rawContacts, 4);
          if (!contactIds.isEmpty()) {
            for (Object chunk : CollectionsKt.chunked(contactIds, 900)) {
              collector.invoke(chunk);
            }
          }
        }
      } else if (contactId == null) {
        // With an account but no contact ids, no raw contact filter is added.
        rawContacts = null;
      } else {
        rawContacts = ContactExtras.getRawContactIds(resolver, contactId, account);
      }
      // No raw contact in the account means no data rows, not rows from every account.
      if (rawContacts != null && rawContacts.isEmpty()) return map;
    } else {
      rawContacts = null;
    }

    if (rawContacts != null && !rawContacts.isEmpty()) {
      String string = CollectionsKt.joinToString(rawContacts, ",", "", "", -1, "...", new Placeholder());
      selection.add("raw_contact_id IN (" + string + ")");
      ArrayList arrayList1 = new ArrayList(CollectionsKt.collectionSizeOrDefault(rawContacts, 10));
      // Each element must be a Number and is bound as its decimal string.
      for (Number number : (Iterable<Number>) rawContacts) {
        arrayList1.add(String.valueOf(number.longValue()));
      }
      selectionArgs.addAll(arrayList1);
    }

    String selectionString = CollectionsKt.joinToString(selection, " AND ", "", "", -1, "...", null);
    String[] selectionArgsarray = null;
    // With nothing to bind, null is passed instead of an empty array.
    if (!selectionArgs.isEmpty()) {
      selectionArgsarray = (String[]) selectionArgs.toArray(new String[0]);
    }

    // No sort order is given, so rows arrive in provider order. The projection is whatever
    // dataColumns lists.
    Cursor cursor = resolver.query(
            ContactsContract.Data.CONTENT_URI,
            (String[]) dataColumns.toArray(new String[0]),
            selectionString,
            selectionArgsarray,
            null);

    // A null cursor yields an empty map, the same as no matching rows.
    if (cursor == null) {
      return map;
    } else {
      try {
        if (cursor.moveToFirst()) do {
          String idString = CursorUtils.getString(cursor, "contact_id");
          if (idString == null) idString = "";
          // As in queryContacts, rows with a null contact_id map to "" and are dropped. Each
          // remaining row is bound onto its contact.
          Contact contact = getOrCreateContact(map, idString);
          if (contact != null) ContactBinder.bindData(cursor, properties, contact);
        } while (cursor.moveToNext());
      } catch (Throwable throwable) {
        try {
          throw throwable;
        } catch (Throwable resource) {
          Closeables.closeFinally(cursor, throwable);
          throw resource;
        }
      }
      cursor.close();
      return map;
    }
  }

  public static boolean isPhotoOnly(Set mimeFilter) {
    // {photo} gives true, while {photo, phone} and an empty set give false.
    return mimeFilter.size() == 1 && mimeFilter.contains("vnd.android.cursor.item/photo");
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown unchanged. Callers
    // write "throw sneakyThrow(...)" so the compiler sees the path end.
    throw (T) thrown;
  }
}
