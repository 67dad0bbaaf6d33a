/*
 * Slides the host's flag view from the host's scaled height toward its scaled offset, one step per
 * engine tick, and then unsubscribes itself. start() places the view and subscribes the listener,
 * tick() moves it, and cancelIfRunning() lets the host stop it early. The running flag keeps the
 * listener from being removed twice.
 */
package app.flag

import rs.core.event.EventListener

class FlagDropAnimation(private val host: LocationFlag) {
    companion object {
    }
    private var running: Boolean = false
    private var currentY: Float = 0f
    private val  listener = EventListener<Long> {
        val deltaMs = it
        tick(deltaMs)
    }

    fun start() {
        running = true
        currentY = host.getScaledHeight().toFloat()
        val m = host.getFlagView() ?: error("Required value was null.")
        m.setY(host.getScaledHeight().toFloat())
        host.getContext().engine.ticker.onTick.add(listener)
    }

    fun cancelIfRunning() {
        if (running) unsubscribe()
    }

    private fun unsubscribe() {
        running = false
        host.getContext().engine.ticker.onTick.remove(listener)
    }

    // moves the flag up until it reaches the scaled offset
    private fun tick(deltaMs: Long) {
        val gravity = host.getContext().engine.ticker.deltaMs
        val m = host.getFlagView() ?: error("Required value was null.")
        // The step grows with elapsed milliseconds and scale: 16 ms at scale 2 gives 16/1000*50*2
        // = 1.6 px.
        val dy = gravity / 1000f * 50f * host.getScale()
        currentY = currentY - dy
        val stop = (currentY < host.getScaledOffsetY())
        if (stop) {
            currentY = host.getScaledOffsetY().toFloat()
        }
        m.setY(currentY)
        if (stop) unsubscribe()
    }
}
