/*
 * Connects a window's lifecycle and native-window events to its banner controller. start() pushes
 * the window's current state into the controller: the portrait flag from isBackgroundAllowed, the
 * stopped flag, whether contentMode permits opening a window, and extra visibility. It then starts
 * the controller and subscribes listener fields to window events so later changes are forwarded.
 * Ad clicks from the controller are re-dispatched as the window's adClickEvent. dispose() removes
 * the same listener instances and disposes the controller, but only after start() has run.
 */
package banner

import yo.lib.mp.window.YoWindow as AppWindow
import yo.lib.mp.model.ad.BannerController

class BannerWindowBinder(private val win: AppWindow) {
    /**
     * Read only inside start(), so calling setExtraHidden after start has no effect until start
     * runs again.
     */
    private var extraHidden: Boolean = false
    private var refreshPending: Boolean = false
    private var started: Boolean = false
    private val bannerController: BannerController = win.bannerController
    /**
     * Listeners are stored as fields so dispose() can remove the exact lambda instances that
     * start() added; a newly built lambda would not match.
     */
    private val adClickListener: () -> Unit =
        { notifyAdClicked() }
    private val stopListener: () -> Unit =
        { stopWindow() }
    private val resumeListener: () -> Unit =
        { resumeWindow() }
    private val pauseListener: () -> Unit =
        { updatePausedOnResume() }
    private val orientationPauseListener: () -> Unit =
        { updatePaused() }
    private val orientationListener: () -> Unit =
        { updateOrientation() }

    fun dispose() {
        this.refreshPending = true
        // The guard makes dispose() before start(), or a second dispose(), skip the removals and
        // the controller dispose.
        if (this.started) {
            this.started = false
            bannerController.onAdClicked.remove(this.adClickListener)
            bannerController.dispose()
            this.win.startEvent.remove(this.resumeListener)
            this.win.stopEvent.remove(this.stopListener)
            this.win.nativeWindowOpenEvent.remove(this.pauseListener)
            this.win.nativeWindowCloseEvent.remove(this.orientationPauseListener)
            this.win.shakeEvent.remove(this.orientationListener)
            this.refreshPending = true
        }
    }

    fun setExtraHidden(hidden: Boolean) {
        this.extraHidden = hidden
    }

    fun start() {
        this.started = true
        // The portrait flag is taken from isBackgroundAllowed and is recomputed on every
        // shakeEvent through updateOrientation.
        bannerController.setPortraitOrientation(this.win.isBackgroundAllowed)
        bannerController.onAdClicked.add(this.adClickListener)
        bannerController.setWindowStopped(this.win.stopped)
        // Opening a window is allowed for every contentMode except 2.
        bannerController.setCanOpenWindow(this.win.contentMode != 2)
        bannerController.setVisibleExtra(!this.extraHidden)
        bannerController.start()
        this.win.startEvent.add(this.resumeListener)
        this.win.stopEvent.add(this.stopListener)
        this.win.nativeWindowOpenEvent.add(this.pauseListener)
        this.win.nativeWindowCloseEvent.add(this.orientationPauseListener)
        this.win.shakeEvent.add(this.orientationListener)
        // Sets the initial paused state; the native-window open and close listeners both refresh
        // it afterwards.
        updateWindowPaused()
    }

    private fun notifyAdClicked() {
        this.win.adClickEvent.dispatch()
    }

    private fun resumeWindow() {
        bannerController.setWindowStopped(false)
    }

    private fun stopWindow() {
        bannerController.setWindowStopped(true)
    }

    private fun updateOrientation() {
        bannerController.setPortraitOrientation(this.win.isBackgroundAllowed)
    }

    private fun updatePaused() {
        updateWindowPaused()
    }

    private fun updatePausedOnResume() {
        updateWindowPaused()
    }

    /**
     * The controller counts as paused whenever the window reports any native windows, so one open
     * and one close event are enough to keep it current.
     */
    private fun updateWindowPaused() {
        bannerController.setWindowPaused(this.win.hasNativeWindows())
    }
}
