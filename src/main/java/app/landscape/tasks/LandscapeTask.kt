package app.landscape.tasks

import rs.core.task.CompositeTask

/**
 * Loads the file [fileName] of a [landscape]: its steps are added by [addChildTasks] when it
 * starts. [progress] is the share of the landscape's load it stands for.
 */
abstract class LandscapeTask(val landscape: Landscape, val fileName: String, val progress: Int) : CompositeTask() {
    init {
        setName("LandscapeTask($fileName)")
    }

    protected abstract fun addChildTasks()

    override fun doInit() {
        addChildTasks()
    }

    /**
     * Where the file is: in the landscape's folder.
     */
    fun getLocation(): LandscapeFileLocation = LandscapeFileLocation(landscape.baseUrl + "/" + fileName)
}

/**
 * The place of a landscape's file, such as "assets://landscape/village/cat.zip".
 */
class LandscapeFileLocation(private val path: String) {
    fun getPath(): String = path

    override fun toString(): String = path
}
