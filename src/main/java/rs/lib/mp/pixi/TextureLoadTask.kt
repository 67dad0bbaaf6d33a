/*
 * Loads an image through a resource locator into a BaseTexture. doStart posts the decode to the
 * platform worker thread, then posts the result back to the task's own thread, where the bitmap
 * goes into the texture and the task ends with done or errorFinish. Two factory objects build the
 * same task, and small objects hold the asset folder names and a debug switch.
 */
package rs.lib.mp.pixi

import android.graphics.BitmapFactory
import platform.Platform
import resource.ResourceLocator
import rs.core.RsError
import rs.core.task.Task
import textureconfig.TextureConfig

/**
 * Decodes an image on the worker thread and puts its pixels into a texture on the task's thread.
 * The texture exists from the start, so it can be handed out or disposed before it loads.
 */
open class TextureLoadTask(private val renderer: Renderer, private val locator: ResourceLocator) : Task() {
    /**
     * Made at construction, so texture() and getTexture() return a live object before the task
     * starts.
     */
    private var target: BaseTexture = BaseTexture(renderer)
    var quality = 1
        private set
    var wrapMode = -1
        private set
    var loadFlags = 0
        private set
    var isPremultiplied = false
        private set
    var isRenderReady = false
        private set
    var textureConfig: TextureConfig? = null
        private set

    init {
        name = "TextureLoadTask, $locator"
    }

    fun texture(): Texture = target

    fun getTexture(): BaseTexture = target

    /**
     * Loads into the given texture instead of a new one.
     */
    fun setTexture(texture: Texture?) {
        // Null or any other kind of texture leaves the current target in place.
        if (texture is BaseTexture) target = texture
    }

    fun setQuality(value: Int) {
        quality = value
    }

    fun setWrapMode(value: Int) {
        wrapMode = value
    }

    fun setLoadFlags(value: Int) {
        loadFlags = value
    }

    fun setFlags(value: Int) = setLoadFlags(value)

    fun setPremultiplied(value: Boolean) {
        isPremultiplied = value
    }

    fun setRenderReady(value: Boolean) {
        isRenderReady = value
    }

    fun setTextureConfig(value: TextureConfig?) {
        textureConfig = value
    }

    override fun doStart() {
        // Read on the starting thread so the result is applied there, not on the worker.
        val owner = threadController
        Platform.getWorkerThread().post {
            val bitmap = try {
                locator.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            owner.post {
                // The task may have finished or been cancelled while decoding; then the bitmap is
                // left unused.
                if (isFinished) return@post
                // A read error, data BitmapFactory cannot decode, or a target disposed meanwhile
                // all end the task with an error.
                if (bitmap == null || target.isDisposed) {
                    errorFinish(RsError("error", "image not loaded, $locator"))
                    return@post
                }
                target.name = locator.toString()
                // Sets the size, marks the texture loaded and registers it with the renderer, so
                // it must come before done.
                target.setBitmap(bitmap)
                done()
            }
        }
    }
}

object TaskFactory {
    fun createTextureLoadTask(renderer: Renderer, locator: ResourceLocator): TextureLoadTask =
        TextureLoadTask(renderer, locator)
}

object BitmapTextureLoader {
    fun createLoadTask(renderer: Renderer, locator: ResourceLocator): TextureLoadTask =
        TextureLoadTask(renderer, locator)
}

/**
 * Asset folders by texture quality, smallest first.
 */
object AssetFolders {
    /**
     * The index of a name is the resolution TextureResolution.scale takes.
     */
    private val names = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi")

    fun folderNames(): Array<String> = names
}

object PixiDebug {
    @JvmField
    var enabled = false
}
