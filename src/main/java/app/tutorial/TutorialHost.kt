package app.tutorial

import yo.lib.mp.window.YoWindow

/**
 * Runs a window's tutorials one step at a time; each app window provides its own through
 * YoWindow.createLocationHelper(). [currentStep] is the step running now, or null.
 */
abstract class TutorialHost(private val window: YoWindow) {
    fun getWindow(): YoWindow = window

    abstract fun currentStep(): Any?
}
