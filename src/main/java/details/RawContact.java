/*
 * One raw contact row: its id, source id and owning account, set once.
 */
package details;

import accounts.Account;

public class RawContact {
  public final String id;
  public final String sourceId;
  public final Account account;

  public RawContact(String id, String sourceId, Account account) {
    this.id = id;
    this.sourceId = sourceId;
    this.account = account;
  }
}
