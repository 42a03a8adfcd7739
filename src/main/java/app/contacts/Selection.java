/*
 * A where clause with its bound args; both null means no filtering.
 */
package app.contacts;

public class Selection {
  public final String selection;
  public final String[] args;

  public Selection(String selection, String[] args) {
    this.selection = selection;
    this.args = args;
  }
}
