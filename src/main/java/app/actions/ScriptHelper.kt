package app.actions

import script.Script

/**
 * Named tasks a script holds while it runs, e.g. "beware_road" while a vehicle drives.
 */
object ScriptHelper {
    /**
     * The task [name] held by [script]; a [sticky] one stays until cancelled by name.
     */
    class Task(val name: String, val script: Script, val sticky: Boolean = false)

    /**
     * The tasks a script holds, by name.
     */
    class TaskSet {
        private val tasks = LinkedHashMap<String, Task>()

        fun addTask(task: Task) {
            tasks[task.name] = task
        }

        /**
         * Drops the task [name]; false when there is none.
         */
        fun cancel(name: String): Boolean = tasks.remove(name) != null

        fun has(name: String): Boolean = tasks.containsKey(name)

        /**
         * Drops the tasks that are not sticky.
         */
        fun clearTransient() {
            tasks.values.removeAll { !it.sticky }
        }
    }
}
