package yo.lib.mp.gl.landscape.core

import rs.core.event.Signal

/**
 * The landscape pan mode, in which the user drags the landscape view. [onChange] fires when it is
 * entered or left.
 */
class PanController {
    val onChange = Signal()
    private var active = false

    fun isActive(): Boolean = active

    fun enter() {
        if (active) return
        active = true
        onChange.dispatch(this)
    }

    fun exit() {
        if (!active) return
        active = false
        onChange.dispatch(this)
    }
}
