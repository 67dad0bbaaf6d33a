package yo.lib.mp.window

import app.ui.scheme.BaseScreen
import game.GameTile

/**
 * The window's active game tile, shown on top of its screen. Setting a tile adds it to the
 * screen; when the tile closes, or another is set, the controller lets go of it.
 */
class GameController(val view: BaseScreen) {
    /**
     * Only the shown tile is listened to, so a close is always the shown tile's.
     */
    private val closeListener: () -> Unit = { tile = null }

    var tile: GameTile? = null
        set(value) {
            val old = field
            if (old === value) return
            field = value
            if (old != null) {
                old.onClose.remove(closeListener)
                old.parent?.removeChild(old)
            }
            if (value != null) {
                value.onClose.add(closeListener)
                view.screen.addChild(value)
            }
        }
}
