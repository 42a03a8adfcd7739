package util;

import android.content.ContentResolver;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import accounts.Account;
import app.contacts.RawContactCollector;

public final class ContactExtras {
  /** The group row ids (data1) of the contact's group membership rows. */
  public static List<Object> getGroupIds(ContentResolver resolver, String contactId) {
    return ColumnQueries.queryColumn(resolver, ContactsContract.Data.CONTENT_URI, "data1", new String[]{"data1"},
            "contact_id = ? AND mimetype = ?", new String[]{contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
  }

  /** The ids (Longs) of the contact's raw contacts in account. */
  public static List<Object> getRawContactIds(ContentResolver resolver, String contactId, Account account) {
    List<Object> ids = new ArrayList<>();
    new RawContactCollector(account, resolver, ids, 4).invoke(List.of(contactId));
    return ids;
  }
}
