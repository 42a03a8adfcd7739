/*
 * Immutable pair of an account type and an account name.
 */
package accounts;

public class Account {
  public final String type;
  public final String name;

  public Account(String type, String name) {
    this.type = type;
    this.name = name;
  }
}
