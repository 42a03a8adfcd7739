/*
 * Holds the parts of a structured name as nullable strings, fixed at construction.
 */
package fields;

public class Name {
  public final String prefix;
  public final String given;
  public final String middle;
  public final String family;
  public final String suffix;
  public final String phoneticGiven;
  public final String phoneticMiddle;
  public final String phoneticFamily;
  public final String formatted;
  public final String style;

  /**
   * Arguments follow field order; ContactBinder passes data4, data2, data5, data3, data6, then
   * data7 to data9, data1 as formatted and data10 as style.
   */
  public Name(String prefix, String given, String middle, String family, String suffix,
              String phoneticGiven, String phoneticMiddle, String phoneticFamily, String formatted, String style) {
    this.prefix = prefix;
    this.given = given;
    this.middle = middle;
    this.family = family;
    this.suffix = suffix;
    this.phoneticGiven = phoneticGiven;
    this.phoneticMiddle = phoneticMiddle;
    this.phoneticFamily = phoneticFamily;
    this.formatted = formatted;
    this.style = style;
  }
}
