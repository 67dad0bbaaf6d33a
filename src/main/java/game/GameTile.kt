package game

import app.ui.scheme.BaseScreen
import rs.core.event.SimpleSignal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A game shown over the landscape of a window's screen. [close] ends it: [onClose] is dispatched
 * once and the tile leaves the display tree.
 */
open class GameTile(val view: BaseScreen) : DisplayObjectContainer() {
    val onClose = SimpleSignal()

    var isClosed = false
        private set

    fun close() {
        if (isClosed) return
        isClosed = true
        parent?.removeChild(this)
        onClose.dispatch()
    }
}
