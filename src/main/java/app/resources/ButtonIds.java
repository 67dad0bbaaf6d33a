/*
 * Mutable static int identifiers for four buttons.
 */
package app.resources;

public abstract class ButtonIds {
    public static int primaryButtonId = 2131361812;
    public static int secondaryButtonId = 2131362066;
    /**
     * Holds the same number as listViewId in ViewIds.
     */
    public static int cancelButtonId = 2131362987;
    public static int closeButtonId = 2131363090;
}
