/*
 * Completes the contacts of one chunk of ids in the shared map, then appends each one's details to
 * out in chunk order.
 */
package app.contacts;

import android.content.ContentResolver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import accounts.Account;
import model.Contact;

/** Does for a chunk of contact ids what getContact does for one, adding the results to out. */
public record BatchLoader(Set mimeFilter, boolean photoOnly, ContentResolver resolver, Account account, Set properties,
                          List dataColumns, LinkedHashMap map, List out) {
  public void invoke(Object chunk) {
    List ids = (List) chunk;
    // Data rows load only when some mimetype was requested and the request is not photo-only.
    if (!mimeFilter.isEmpty() && !photoOnly) {
      ContactQueries.loadDataInParallel(resolver, null, ids, null, account, properties, dataColumns, mimeFilter, map);
    }
    if (properties.contains("identifiers")) {
      ContactQueries.loadIdentifiers(resolver, ids, map);
    }
    for (Object id : ids) {
      // The map must already hold a Contact for every id in the chunk, or this cast-and-call
      // throws.
      out.add(((Contact) map.get(id)).toContactDetails(properties, resolver));
    }
  }
}
