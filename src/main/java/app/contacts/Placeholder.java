/*
 * Adds nothing to Formatter, so every joined value still becomes "?".
 */
package app.contacts;

import details.Formatter;

public class Placeholder extends Formatter {
}
