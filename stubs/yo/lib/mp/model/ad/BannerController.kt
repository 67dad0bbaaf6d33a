// Stand-in for the ad SDK's banner controller (outside code): it keeps the window state it is
// told and never shows an ad, so onAdClicked never fires.
package yo.lib.mp.model.ad

import rs.core.event.Signal

/**
 * Banner ads of a window. This stand-in shows no ad.
 */
open class BannerController {
    val onAdClicked = Signal()

    var isStarted = false
        private set
    private var portrait = false
    private var windowStopped = false
    private var windowPaused = false
    private var canOpenWindow = true
    private var visibleExtra = true

    val isPortraitOrientation: Boolean
        get() = portrait
    val isWindowStopped: Boolean
        get() = windowStopped
    val isWindowPaused: Boolean
        get() = windowPaused
    val isWindowOpenAllowed: Boolean
        get() = canOpenWindow
    val isVisibleExtra: Boolean
        get() = visibleExtra

    fun start() {
        isStarted = true
    }

    fun setPortraitOrientation(value: Boolean) {
        portrait = value
    }

    fun setWindowStopped(value: Boolean) {
        windowStopped = value
    }

    fun setWindowPaused(value: Boolean) {
        windowPaused = value
    }

    fun setCanOpenWindow(value: Boolean) {
        canOpenWindow = value
    }

    fun setVisibleExtra(value: Boolean) {
        visibleExtra = value
    }

    fun dispose() {
        isStarted = false
        onAdClicked.removeAll()
    }
}
