package app.script

import rs.lib.mp.pixi.Ticker
import script.Script

/**
 * A script that only waits: it finishes [delayMs] ms of ticker time after it is attached to a
 * ticker and started.
 */
class ScriptRun(private val delayMs: Long) : Script() {
    private var ticker: Ticker? = null
    private var lastMs = -1L
    private var elapsedMs = 0L

    private val tickListener: (Any?) -> Unit = { value -> onTick(value as Long) }

    init {
        autoFinish = false
    }

    /**
     * Counts time on [ticker] from now on.
     */
    fun attach(ticker: Ticker) {
        detach()
        this.ticker = ticker
        lastMs = -1L
        ticker.onTick.add(tickListener)
    }

    /**
     * Counts time on [ticker], as [attach].
     */
    fun setTicker(ticker: Ticker) = attach(ticker)

    private fun detach() {
        ticker?.onTick?.remove(tickListener)
        ticker = null
    }

    private fun onTick(timeMs: Long) {
        val last = lastMs
        lastMs = timeMs
        if (last < 0 || !isRunning) return
        elapsedMs += timeMs - last
        if (elapsedMs >= delayMs) finish()
    }

    override fun doFinish() {
        detach()
    }
}
