package util;

import android.content.ContentResolver;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import accounts.Account;
import androidx.camera.camera2.adapter.j_2;

public final class ContactExtras {
  /** The group row ids (data1) of the contact's group membership rows. */
  public static List<Object> getGroupIds(ContentResolver resolver, String contactId) {
    return ColumnQueries.queryColumn(resolver, ContactsContract.Data.CONTENT_URI, "data1", new String[]{"data1"},
            "contact_id = ? AND mimetype = ?", new String[]{contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
  }

  /** The ids (Longs) of the contact's raw contacts in account. */
  public static List<Object> getRawContactIds(ContentResolver resolver, String contactId, Account account) {
    List<Object> ids = new ArrayList<>();
    new j_2(account, resolver, ids, 4).invoke(List.of(contactId));
    return ids;
  }
}
