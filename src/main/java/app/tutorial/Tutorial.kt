package app.tutorial

import app.tablet.MainScreen
import platform.Platform

/**
 * One step of a window's tutorial, run by its [host]: [TutorialHost.start] runs it ([onStart]), and
 * [finish] ends it ([onStop], then [onFinish]) and lets the host start the next one. [isFollowUp]
 * marks a step started by another one.
 */
abstract class Tutorial(val host: TutorialHost) {
    var isFollowUp = false

    var isRunning = false
        private set

    var isFinished = false
        private set

    private var startTime = 0L

    /**
     * Running with no native window (dialog, page) open over the window.
     */
    val isIdle: Boolean
        get() = isRunning && !host.getWindow().isNativeWindowOpen

    /**
     * When the step last became active: the time (ms) it started.
     */
    fun lastActivityTime(): Long = startTime

    fun getController(): TutorialHost = host

    /**
     * The screen the step shows its views on.
     */
    fun getHud(): MainScreen = host.getWindow().glView.screen

    internal fun run() {
        check(!isRunning && !isFinished) { "Tutorial started twice" }
        isRunning = true
        startTime = Platform.currentTimeMs()
        onStart()
    }

    /**
     * Ends the step; only while it runs.
     */
    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        onStop()
        onFinish()
        host.onTutorialFinish(this)
    }

    protected open fun onStart() {}

    /**
     * Removes what the step shows.
     */
    protected open fun onStop() {}

    protected open fun onFinish() {}
}
