package arena

import app.actions.Arena
import app.landscape.tasks.AbstractLandscapeTask
import app.landscape.tasks.LandscapeController
import asset.AssetLoader
import layout.LayoutProvider
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.RsSpineManager
import sound.SoundController
import sound.SoundManager
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * An [Arena] that is a scene of its landscape: its display container ([createContainer]) stands in
 * the parent part's container while attached, and its subsystems ([addSubsystem]) are its child
 * parts. The landscape's life reaches a scene through the on* hooks: [onPostLoad] on init,
 * [onAttach]/[onDetach], [onAppear]/[onDisappear] on resume and pause, [onInfoChanged],
 * [onPlayChanged], [canHandleAction] and [onDispose].
 */
abstract class ArenaScene : Arena() {
    abstract val soundController: SoundController

    /**
     * The scene's navigation spots.
     */
    abstract val layoutProvider: LayoutProvider

    override val navigation: LayoutProvider
        get() = layoutProvider

    fun getPathGraph(): LayoutProvider = layoutProvider

    /**
     * The skeleton loader of the scene's actors; set in [onPostLoad].
     */
    lateinit var spineManager: RsSpineManager

    override val actorContainer: RsSpineManager
        get() = spineManager

    private var ownSoundManager: SoundManager? = null

    /**
     * The landscape context's sound manager, else one of the scene's own.
     */
    override val soundManager: SoundManager
        get() = landscape.context.soundManager ?: ownSoundManager ?: SoundManager().also { ownSoundManager = it }

    val arenaInfo: LandscapeInfo
        get() = landscape.requireInfo()

    /**
     * The view the scene's actors are projected by.
     */
    val landscapeView: LandscapeController
        get() = landscape.view

    /**
     * The scene's files, under the landscape's folder.
     */
    val audioManager: AssetLoader by lazy { AssetLoader { landscape.getAssetsUrl() } }

    val ambientSounds: AmbientSounds by lazy { AmbientSounds(this) }

    val sceneRouter = SceneRouter()

    private val touchController = TouchController(sceneRouter)

    fun getTouchController(): TouchController = touchController

    val model = ArenaModel(this)

    /**
     * Whether the scene is enabled, as the part's [isEnabled] function tells.
     */
    val isEnabled: Boolean
        @JvmName("isEnabledValue") get() = isEnabled()

    /**
     * Whether the scene is attached and not disposed, so it takes actions.
     */
    val isActive: Boolean
        get() = isAttached && !isDisposed

    private var sceneContainer: DisplayObjectContainer? = null

    /**
     * Makes the scene's display container, once, on first use.
     */
    open fun createContainer(): DisplayObject = DisplayObjectContainer()

    override fun getContainer(): DisplayObjectContainer =
        sceneContainer ?: (createContainer() as DisplayObjectContainer).also { sceneContainer = it }

    var interactive: Boolean
        get() = getContainer().interactive
        set(value) {
            getContainer().interactive = value
        }

    fun addSubsystem(part: AbstractLandscapeTask) {
        add(part)
    }

    open fun onPostLoad() {}

    open fun onAttach() {}

    open fun onDetach() {}

    open fun onAppear() {}

    open fun onDisappear() {}

    open fun onInfoChanged(delta: LandscapeInfoDelta) {}

    open fun onPlayChanged(isPlay: Boolean) {}

    /**
     * True when the scene took the action.
     */
    open fun canHandleAction(action: String?): Boolean = false

    /**
     * Frees the scene's sounds and container; runs while [isDisposed] is still false.
     */
    open fun onDispose() {
        ambientSounds.stopAll()
        ambientSounds.clear()
        ownSoundManager?.dispose()
        ownSoundManager = null
        sceneContainer?.dispose()
    }

    override fun doInit() {
        onPostLoad()
    }

    override fun doAttach() {
        val container = getContainer()
        if (container.parent == null) {
            parent?.getContainer()?.addChild(container)
        }
        onAttach()
    }

    override fun doDetach() {
        onDetach()
        sceneContainer?.let { it.parent?.removeChild(it) }
    }

    override fun doResume() {
        onAppear()
    }

    override fun doPause() {
        onDisappear()
    }

    override fun doInfoChange(delta: LandscapeInfoDelta) {
        onInfoChanged(delta)
    }

    override fun doPlay(value: Boolean) {
        onPlayChanged(value)
    }

    override fun doAction(action: String?): Boolean = canHandleAction(action)

    override fun doBeforeDispose() {
        onDispose()
    }
}
