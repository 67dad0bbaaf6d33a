package yo.lib.mp.window.edit

import yo.lib.mp.window.YoWindow

/**
 * Runs one landscape edit page at a time (horizon, pan, sky edge) in the window. While a page is
 * open the window is in EDIT_LANDSCAPE mode; the back action closes the page and calls its
 * callback with the page and false (not saved).
 */
class EditLandscapeController(val window: YoWindow) {
    class Page(val name: String)

    val horizonPage = Page("horizon")
    val panPage = Page("pan")
    val skyEdgePage = Page("skyEdge")

    private var page: Page? = null
    private var callback: ((Page, Boolean) -> Unit)? = null

    /**
     * The landscape the open page edits; null when none is open or it edits the landscape shown.
     */
    var openedLandscapeId: String? = null
        private set

    fun isRunning(): Boolean = page != null

    fun isOpen(): Boolean = isRunning()

    fun editPage(page: Page, landscapeId: String? = null, callback: (Page, Boolean) -> Unit) {
        check(this.page == null) { "an edit page is already open" }
        this.page = page
        this.callback = callback
        openedLandscapeId = landscapeId
        setMode(YoWindow.Mode.EDIT_LANDSCAPE)
    }

    fun onBackAction() {
        finish(false)
    }

    fun dispose() {
        page = null
        callback = null
        openedLandscapeId = null
    }

    private fun finish(saved: Boolean) {
        val p = page ?: return
        val c = callback
        dispose()
        setMode(YoWindow.Mode.REGULAR)
        c?.invoke(p, saved)
    }

    /**
     * The window's mode is set on its GL thread.
     */
    private fun setMode(mode: YoWindow.Mode) {
        window.glThreadController.post {
            if (!window.disposed) window.mode = mode
        }
    }
}
