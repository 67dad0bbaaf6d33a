package rs.lib.mp.pixi

import resource.PathResourceLocator
import rs.core.task.TaskEvent
import rs.core.task.CompositeTask

/**
 * A task that makes one texture; [texture] is set once it has. [getFlags] are the load flags the
 * texture is made with.
 */
open class TextureTask : CompositeTask() {
    var texture: Texture? = null

    /**
     * The load's place among waiting loads, higher first.
     */
    var priority = 0
        private set

    fun setPriority(value: Int) {
        priority = value
    }

    private var flags = 0

    fun getFlags(): Int = flags

    fun setFlags(value: Int) {
        flags = value
    }

    fun requireTexture(): Texture = checkNotNull(texture) { "Texture missing, $this" }

    /**
     * Makes a new task that loads the same texture again.
     */
    abstract class Factory {
        abstract fun create(): TextureTask
    }
}

/**
 * Makes texture tasks.
 */
object TextureTaskFactory {
    /**
     * A task that loads the texture from the image file at the assets path.
     */
    fun createTextureTask(renderer: Renderer, path: String): TextureTask = FileTextureTask(renderer, path)

    /**
     * A task that loads the image file at the path into the texture, when it is a [BitmapTexture],
     * else into a new one.
     */
    fun createBitmapTextureLoadTask(renderer: Renderer, path: String, texture: Texture?): MpBitmapTextureLoadTask =
        MpBitmapTextureLoadTask(renderer, path, texture as? BitmapTexture)

    private class FileTextureTask(private val renderer: Renderer, private val path: String) : TextureTask() {
        private var loadTask: TextureLoadTask? = null

        init {
            name = "TextureTask, path=$path"
        }

        override fun doInit() {
            val task = TextureLoadTask(renderer, PathResourceLocator(path))
            task.setFlags(getFlags())
            loadTask = task
            add(task)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            val task = loadTask ?: return
            if (task.isSuccess) texture = task.getTexture()
        }
    }
}
