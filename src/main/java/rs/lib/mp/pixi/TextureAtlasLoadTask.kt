/*
 * Loads a texture atlas as a composite task. A bitmap texture task and a flat-buffer structure
 * task run as children of an inner mainTask. When mainTask finishes without cancellation or error,
 * a manual child task is added, and the atlas is built on the renderer's thread, which then marks
 * it done. Input is either a base path, from which ".png" and ".bin" names are derived, or a pair
 * of resource locators. Settings such as folderIndex, scale and wrapMode are read in doInit and
 * buildAtlas, so they must be set before the task starts.
 */
package rs.lib.mp.pixi

import fb.FbLoadTask
import fb.FbLoader
import fb.MpFbTextureAtlas
import resource.PathResourceLocator
import resource.ResourceLocator
import rs.core.logMessage
import rs.core.task.CompositeTask as CompoundTask
import rs.core.task.ManualTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import textureconfig.TextureConfig

open class TextureAtlasLoadTask private constructor(private val renderer: Renderer) : CompoundTask() {
    var premultiplied: Boolean = false
    private var quality: Int = 1
    @JvmField
    var folderIndex: Int = -1
    @JvmField
    var scale: Float = 1f
    @JvmField
    var wrapMode: Int = -1
    private var extension: String = "png"
    /**
     * Base path without extension; changing it through setPath also renames the task.
     */
    var path: String? = null
        private set
    private var pngPath: String? = null
    private var options: Texture? = null
    private var textureConfig: TextureConfig? = null

    /**
     * Created only in doInit, and only when a path or locator exists and the renderer is not
     * disposed.
     */
    private lateinit var mainTask: CompoundTask
    var atlas: TextureAtlas? = null
        private set
    /**
     * In path mode this is assigned only when pngPath is set, which the isInitialized check in
     * doDispose allows for.
     */
    private lateinit var textureTask: TextureLoadTask
    private lateinit var binLoadTask: FbLoadTask

    private var pngLocator: ResourceLocator? = null
    private var binLocator: ResourceLocator? = null

    constructor(renderer: Renderer, path: String, quality: Int) : this(renderer) {
        this.name = "TextureAtlasLoadTask, path=" + path
        this.quality = quality
        this.setPath(path)
    }

    constructor(renderer: Renderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, quality: Int) : this(renderer) {
        this.pngLocator = pngResourceLocator
        this.binLocator = binResourceLocator
        this.quality = quality
    }

    fun setPath(path: String?) {
        this.path = path
        name = "TextureAtlasLoadTask, path=$path"
    }

    /**
     * Needs a finished texture task. Stamps folder index, scale and path onto the texture, then
     * passes frameMinSize, or 0 without a config, which shifts every frame's y.
     */
    private fun buildAtlas(structure: MpFbTextureAtlas): TextureAtlas {
        val texture: Texture = this.textureTask.texture()
        texture.setFolderIndex(this.folderIndex)
        texture.setScale(this.scale)
        texture.setPath(this.path)
        this.textureConfig?.let {
            return createAtlas(texture, structure, it.frameMinSize())
        }
        return createAtlas(texture, structure, 0)
    }

    /**
     * Subclasses can override this to return their own TextureAtlas type.
     */
    protected open fun createAtlas(texture: Texture, structure: MpFbTextureAtlas, minSize: Int): TextureAtlas {
        return TextureAtlas(texture, structure, minSize)
    }

    fun requireAtlas(): TextureAtlas {
        val value = this.atlas
        if (value == null) {
            error("Required value was null.")
        } else {
            return value
        }
    }

    fun requestAtlas(callback: Callback) {
        this.deliverAtlas(callback)
    }

    /**
     * On overall success the stored atlas is passed on. If both children succeeded but the
     * renderer-thread step has not run, the atlas is built now on the calling thread. Any other
     * state reports null.
     */
    private fun deliverAtlas(callback: Callback) {
        if (this.isSuccess) {
            callback.onReady(this.atlas)
        } else if (this.binLoadTask.isSuccess) {
            if (this.textureTask.isSuccess) {
                this.atlas = this.buildAtlas(this.binLoadTask.result() as MpFbTextureAtlas)
                this.remove(this.binLoadTask)
                callback.onReady(this.atlas)
            } else {
                callback.onReady(null)
            }
        } else {
            callback.onReady(null)
        }
    }

    override fun doDispose() {
        // On success the atlas disposes the texture. Otherwise the texture task's texture is
        // disposed directly, since no atlas holds it.
        if (this.isSuccess) {
            this.requireAtlas().dispose()
        }
        if (this::textureTask.isInitialized) {
            var task = this.textureTask
            if (!task.isFinished) {
                task.cancel()
            }
            if (!this.isSuccess) {
                task = this.textureTask
                val texture: Texture = task.texture()
                texture.dispose()
            }
        }
        if (this::binLoadTask.isInitialized && !this.binLoadTask.isFinished) {
            this.binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (PixiDebug.enabled) {
            logMessage("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + this.name)
        }
    }

    override fun doInit() {
        this.pngPath = null
        var currentPath = this.path
        val locator = this.pngLocator
        // With neither a path nor a locator, no children are added.
        if (currentPath == null && locator == null) {
            return
        }
        if (this.renderer.isDisposed()) {
            this.cancel()
            return
        }
        this.mainTask = CompoundTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"
        // Example: "a/b/atlas" with folder name F becomes "a/b/F/atlas", and "atlas" alone becomes
        // "F/atlas". folderIndex must be a valid index into the folder names.
        if (this.folderIndex != -1) {
            val pathValue = currentPath ?: throw IllegalStateException("Required value was null.")
            var index = pathValue.lastIndexOf("/")
            var prefix: String? = null
            if (index != -1) {
                prefix = pathValue.substring(0, index)
                val startIndex = index + 1
                currentPath = pathValue.substring(startIndex)
            }

            // The folder name goes right before the file name
            currentPath = AssetFolders.folderNames()[this.folderIndex] + "/" + currentPath

            if (prefix != null) {
                currentPath = prefix + "/" + currentPath
            }
        }

        if (currentPath != null) {
            val path = currentPath
            // pngPath is set only for the png extension. Without it, path mode creates no texture
            // task.
            if ("png" == this.extension) {
                this.pngPath = "$path.png"
            }

            val pngPath = this.pngPath
            if (pngPath != null) {
                val textureTask = BitmapTextureLoader.createLoadTask(this.renderer, PathResourceLocator(pngPath))
                textureTask.setQuality(this.quality)
                textureTask.setWrapMode(this.wrapMode)
                textureTask.setTexture(this.options)
                textureTask.setTextureConfig(this.textureConfig)
                this.textureTask = textureTask
                this.mainTask.add(textureTask)
            }

            // The structure file shares the base path, e.g. "a/b/F/atlas.bin".
            val binPath = "$path.bin"
            val binLoadTask = FbLoader.createLoadTask(PathResourceLocator(binPath), "FbTextureAtlas")
            this.mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else if (locator != null) {
            name = "TextureAtlasLoadTask, pngResourceId=$locator"
            val textureTask = BitmapTextureLoader.createLoadTask(this.renderer, locator)
            textureTask.setQuality(this.quality)
            textureTask.setWrapMode(this.wrapMode)
            textureTask.setTexture(this.options)
            textureTask.setTextureConfig(this.textureConfig)
            // premultiplied is applied only in locator mode.
            textureTask.setPremultiplied(this.premultiplied)
            this.textureTask = textureTask
            this.mainTask.add(textureTask)

            val binLoadTask = FbLoader.createLoadTask(binLocator
                    ?: throw IllegalStateException("Required value was null."), "FbTextureAtlas")
            this.mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        }

        // The listener is attached before mainTask is added so that its finish cannot be missed.
        this.mainTask.onFinishCallback = this.finishListener
        this.add(this.mainTask)
    }

    /**
     * A cancelled or failed mainTask adds no glTask; a failure is only logged.
     */
    private val finishListener: Task.FinishCallback = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (mainTask.isCancelled) {
                return
            }

            if (mainTask.error != null) {
                val error = mainTask.error
                val path = path
                logMessage("TextureAtlasLoadTask error=$error, path=$path")
                return
            }

            // glTask keeps this composite from finishing until the posted block calls done().
            val glTask = ManualTask()
            val resolvedTask = glTask
            val name = "TextureAtlasLoadTask, glTask"
            resolvedTask.name = name
            add(resolvedTask)

            // The atlas is built on the renderer's thread
            val threadController = renderer.threadController()
            threadController.post {
                // If the task was cancelled or disposed after posting, the atlas is not built and
                // glTask is not completed.
                if (isCancelled) {
                    return@post
                }

                if (isDisposed) {
                    return@post
                }

                val structure = binLoadTask.result() as MpFbTextureAtlas
                atlas = buildAtlas(structure)
                glTask.done()
            }
        }
    }

    /**
     * Receives null whenever the atlas cannot be supplied yet.
     */
    interface Callback {
        fun onReady(atlas: TextureAtlas?)
    }

    companion object
}
