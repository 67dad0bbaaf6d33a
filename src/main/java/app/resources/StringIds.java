/*
 * Mutable static int identifiers for a title string and a message string.
 */
package app.resources;

public abstract class StringIds {
    public static int titleStringId = 2131558428;
    public static int messageStringId = 2131558819;
}
