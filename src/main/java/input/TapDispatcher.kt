/*
 * Keeps tap listeners in the order added and calls each one on dispatch.
 */
package input

import rs.lib.mp.pixi.TapEvent

/**
 * Tells its listeners of taps.
 */
class TapDispatcher {
    abstract class Listener {
        abstract fun onTap(e: TapEvent)
    }

    private val listeners = ArrayList<Listener>()

    fun add(listener: Listener) {
        listeners.add(listener)
    }

    fun dispatch(e: TapEvent) {
        // A copy is iterated, so a listener added during a dispatch hears only later taps.
        for (l in listeners.toList()) l.onTap(e)
    }

    /**
     * Drops every listener.
     */
    fun dispose() {
        listeners.clear()
    }
}
