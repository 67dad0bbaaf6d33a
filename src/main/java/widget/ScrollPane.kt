package widget

import app.ui.ScrollController
import app.ui.ScrollPanel
import locale.AppFlags

/**
 * A scroll panel whose rows follow the locale's direction: in a right-to-left locale the content
 * runs leftwards from the pane's right edge.
 */
open class ScrollPane : ScrollPanel() {
    fun getScroller(): ScrollController = getScrollController()

    override fun isReversed(): Boolean = AppFlags.isRtl
}
