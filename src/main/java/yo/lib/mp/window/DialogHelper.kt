package yo.lib.mp.window

import dialog.MessageDialog

/**
 * Opens the window's native dialogs; each app window provides its own through
 * YoWindow.createDialogHelper(), which shows each dialog in [present].
 */
abstract class DialogHelper {
    /**
     * A new message dialog; its show() hands it to [present].
     */
    fun createDialog(): MessageDialog = MessageDialog { present(it) }

    /**
     * Opens the dialog natively; the native side calls MessageDialog.close() when it closes.
     */
    protected abstract fun present(dialog: MessageDialog)
}
