package rs.lib.mp.pixi

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

/**
 * An image the renderer can draw from. Its size is in pixels; pixelRatio tells how many pixels make
 * one unit of the display tree, and renderScale is the scale an image drawn from it starts with.
 */
open class Texture(val renderer: Renderer) {
    var name: String? = null
    var path: String? = null
        private set
    var key: String? = null
        private set
    var folderIndex = -1
        private set
    var pixelRatio = 1f
    var renderScale = 1f
    var defaultSizeMode = 1
    protected var widthPx = 0
    protected var heightPx = 0

    /**
     * The registry of the renderer's live textures.
     */
    val atlas: TextureManager
        get() = renderer.textureManager

    var isLoaded = false
        protected set

    var isDisposed = false
        private set

    fun isValid(): Boolean = isLoaded && !isDisposed

    fun width(): Float = widthPx.toFloat()

    fun height(): Float = heightPx.toFloat()

    fun getWidth(): Int = widthPx

    fun getHeight(): Int = heightPx

    fun setPath(value: String?) {
        path = value
    }

    fun setKey(value: String?) {
        key = value
    }

    fun setFolderIndex(value: Int) {
        folderIndex = value
    }

    /**
     * The scale of the source image against the display tree's units.
     */
    fun setScale(value: Float) {
        pixelRatio = value
    }

    open fun bind(unit: Int) {}

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        doDispose()
        atlas.unregister(this)
    }

    protected open fun doDispose() {}

    /**
     * Gives the texture up: its owner no longer needs it, so it is disposed.
     */
    fun release() = dispose()

    fun isReleased(): Boolean = isDisposed

    override fun toString(): String = "${javaClass.simpleName}(name=$name, path=$path, ${widthPx}x$heightPx)"
}

/**
 * A texture uploaded from a bitmap. It registers with its renderer once it holds pixels.
 */
open class BaseTexture(renderer: Renderer) : Texture(renderer) {
    var bitmap: Bitmap? = null
        private set
    private var glId = 0

    /**
     * The texture that holds the pixels: this one.
     */
    val baseTexture: BaseTexture
        get() = this

    fun setBitmap(value: Bitmap) {
        bitmap = value
        widthPx = value.width
        heightPx = value.height
        isLoaded = true
        atlas.register(this)
    }

    /**
     * Uploads the pixels on the GL thread on first use.
     */
    override fun bind(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        if (glId == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            glId = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            bitmap?.let { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, it, 0) }
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId)
    }

    override fun doDispose() {
        if (glId != 0) GLES20.glDeleteTextures(1, intArrayOf(glId), 0)
        glId = 0
        bitmap?.recycle()
        bitmap = null
    }
}

/**
 * The textures a renderer holds; an image may only show a texture registered here.
 */
class TextureManager {
    val textures = LinkedHashSet<Texture>()

    fun register(texture: Texture) {
        textures.add(texture)
    }

    fun unregister(texture: Texture) {
        textures.remove(texture)
    }

    fun containsTexture(texture: Texture): Boolean = textures.contains(texture)
}
