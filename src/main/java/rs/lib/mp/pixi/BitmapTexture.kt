package rs.lib.mp.pixi

/**
 * A texture loaded from a bitmap file; it keeps the factory of the task that can load it again.
 */
class BitmapTexture(renderer: Renderer) : BaseTexture(renderer) {
    private var taskFactory: TextureTask.Factory? = null

    fun getTaskFactory(): TextureTask.Factory? = taskFactory

    fun setTaskFactory(value: TextureTask.Factory?) {
        taskFactory = value
    }
}
