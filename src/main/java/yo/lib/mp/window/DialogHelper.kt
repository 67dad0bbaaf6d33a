package yo.lib.mp.window

/**
 * Opens the window's native dialogs; each app window provides its own through
 * YoWindow.createDialogHelper().
 */
abstract class DialogHelper
