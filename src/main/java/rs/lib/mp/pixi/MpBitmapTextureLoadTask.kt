package rs.lib.mp.pixi

import android.graphics.BitmapFactory
import platform.Platform
import rs.core.RsError
import rs.core.task.Task
import java.io.File

/**
 * Decodes the image file at [path] on the worker thread and puts its pixels into a [BitmapTexture]
 * (the given one, or a new one) on the thread that started the task.
 */
class MpBitmapTextureLoadTask(
    private val renderer: Renderer,
    private val path: String,
    texture: BitmapTexture?,
) : Task() {
    private val target: BitmapTexture = texture ?: BitmapTexture(renderer)

    private var flags = 0

    init {
        name = "MpBitmapTextureLoadTask, path=$path"
    }

    fun getFlags(): Int = flags

    fun setFlags(value: Int) {
        flags = value
    }

    /**
     * The texture, once the task succeeded.
     */
    fun requireTexture(): BitmapTexture {
        check(isSuccess) { "Texture not loaded, $this" }
        return target
    }

    override fun doStart() {
        val owner = threadController
        Platform.getWorkerThread().post {
            val bitmap = try {
                File(path).inputStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            owner.post {
                if (isFinished) return@post
                if (bitmap == null || target.isDisposed || renderer.isDisposed) {
                    errorFinish(RsError("error", "bitmap not loaded, path=$path"))
                    return@post
                }
                target.name = path
                target.setPath(path)
                target.setBitmap(bitmap)
                done()
            }
        }
    }
}
