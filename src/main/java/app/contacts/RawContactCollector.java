package app.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import accounts.Account;
import database.CursorUtils;

import kotlin.collections.CollectionsKt;

/**
 * Finds the raw contacts of account among a chunk of contact ids. Kind 3 adds their contact ids
 * (Strings) to out, kind 4 their raw contact ids (Longs).
 */
public record RawContactCollector(Account account, ContentResolver resolver, Collection out, int kind) {
  public void invoke(Object chunk) {
    List ids = (List) chunk;
    List<String> args = new ArrayList<>(List.of(account.type, account.name));
    for (Object id : ids) {
      args.add(String.valueOf(id));
    }
    String where = "account_type = ? AND account_name = ? AND contact_id IN (" + CollectionsKt.joinToString(ids, ",", "", "", -1, "...", new Placeholder()) + ")";
    try (Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id", "_id"}, where, args.toArray(new String[0]), null)) {
      while (cursor != null && cursor.moveToNext()) {
        out.add(kind == 3 ? CursorUtils.getString(cursor, "contact_id") : CursorUtils.getLong(cursor, "_id"));
      }
    }
  }
}
