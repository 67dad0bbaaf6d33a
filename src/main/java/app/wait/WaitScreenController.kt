package app.wait

import menu.Hud
import rs.core.event.EventListener
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Renderer

/**
 * Shows the [screen] while the window waits: after [show], and while a task added with
 * needScreen runs. When the last such task finishes, the screen is hidden. Also holds the
 * window's [hud].
 */
class WaitScreenController(val renderer: Renderer) {
    var tag: String? = null
    val screen = WaitScreen()
    val hud = Hud()

    private val screenTasks = ArrayList<Task>()

    private val finishListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            task.onFinishSignal.remove(this)
            if (screenTasks.remove(task) && screenTasks.isEmpty()) {
                hide()
            }
        }
    }

    fun show() {
        screen.isVisible = true
    }

    fun hide() {
        screen.isVisible = false
    }

    /**
     * Runs the task (if not started yet); one with needScreen shows the screen until it finishes.
     */
    fun addTask(task: Task, needScreen: Boolean) {
        if (needScreen && !task.isFinished && task !in screenTasks) {
            screenTasks.add(task)
            task.onFinishSignal.add(finishListener)
            show()
        }
        // The window hands a location selection over unstarted: it runs here.
        if (!task.isStarted) task.start()
    }
}
