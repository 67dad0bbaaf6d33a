package debug

import platform.Platform
import rs.core.log
import yo.lib.mp.window.YoWindow

/**
 * Logs the window's state every [PERIOD_MS] on the main thread once started, until the window is
 * disposed.
 */
class Diagnostics(val window: YoWindow) {
    var isStarted = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        schedule()
    }

    private fun schedule() {
        Platform.mainThread().schedule({ tick() }, PERIOD_MS)
    }

    private fun tick() {
        if (window.disposed) return
        log(
            "Diagnostics: mode=${window.mode}, stopped=${window.stopped}, paused=${window.paused}, " +
                "preloaded=${window.preloaded}, nativeWindows=${window.nativeWindowCounter}, " +
                "size=${window.width}x${window.height}"
        )
        schedule()
    }

    companion object {
        const val PERIOD_MS = 10000L
    }
}
