/*
 * Mutable static int identifiers for four layouts, held in one holder class.
 */
package app.activity;

public abstract class LayoutIds {
    public static int dialogLayout = 2131558657;
    public static int listItemLayout = 2131558677;
    public static int settingsLayout = 2131558798;
    public static int toolbarLayout = 2131558877;
}
