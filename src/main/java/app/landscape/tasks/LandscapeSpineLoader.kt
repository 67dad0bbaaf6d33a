/*
 * Landscape task that loads a Spine object from the task's location path, the atlas path and the
 * skeleton paths. The load task is built only when the deferred task runs on the landscape's
 * thread controller, and spineObject is set only by a successful, uncancelled load; otherwise it
 * stays null.
 */
package app.landscape.tasks

import rs.core.task.DeferredTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask

open class LandscapeSpineLoader(
  landscape: Landscape,
  val spineManager: RsSpineManager,
  private val atlasPath: String,
  private val skelPaths: Array<String>,
  fileName: String,
  progress: Int
) : LandscapeTask(landscape, fileName, progress) {

  var spineObject: SpineObject? = null

  override fun addChildTasks() {
    add(DeferredTask(landscape.threadController, object : TaskBuilder {
      override fun build(): Task? {
        val loadTask = SpineObjectLoadTask(spineManager, getLocation().getPath(), atlasPath, skelPaths)
        loadTask.setOnFinishCallbackFun { e: TaskEvent ->
          val task = (e.getTask() as SpineObjectLoadTask)
          if (task.isSuccess && !task.isCancelled) {
            spineObject = task.spineObject
          }
        }
        return loadTask
      }
    }))
  }
}
