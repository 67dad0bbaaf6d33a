/*
 * Mutable static int identifiers for ten views, held in one abstract holder class.
 */
package app.activity;

public abstract class ViewIds {
    public static int rootViewId = 2131362103;
    public static int sceneViewId = 2131362258;
    public static int titleViewId = 2131362474;
    public static int buttonViewId = 2131362491;
    public static int iconViewId = 2131362634;
    public static int panelViewId = 2131362745;
    public static int headerViewId = 2131362853;
    public static int footerViewId = 2131362854;
    public static int overlayViewId = 2131362855;
    /**
     * listViewId holds the same number as cancelButtonId in ButtonIds.
     */
    public static int listViewId = 2131362987;
}
