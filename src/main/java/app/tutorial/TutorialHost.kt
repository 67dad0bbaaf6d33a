package app.tutorial

import rs.core.thread.ThreadController
import yo.lib.mp.window.YoWindow

/**
 * Runs a window's tutorials one step at a time; each app window provides its own through
 * YoWindow.createLocationHelper(). [currentStep] is the step running now, or null; tutorials
 * started meanwhile wait their turn and start in order as each finishes.
 */
open class TutorialHost(private val window: YoWindow) {
    private var current: Tutorial? = null
    private val queue = ArrayDeque<Tutorial>()

    fun getWindow(): YoWindow = window

    fun currentStep(): Tutorial? = current

    /**
     * The thread tutorials show their views on: the window's GL thread.
     */
    fun getThread(): ThreadController = window.glThreadController

    fun getTutorials(): TutorialHost = this

    /**
     * Starts the tutorial now when none runs, else after the ones already waiting.
     */
    fun start(tutorial: Tutorial) {
        if (current != null) {
            queue.addLast(tutorial)
            return
        }
        current = tutorial
        tutorial.run()
    }

    internal fun onTutorialFinish(tutorial: Tutorial) {
        queue.remove(tutorial)
        if (current !== tutorial) return
        current = null
        queue.removeFirstOrNull()?.let { start(it) }
    }
}
