package app.actions

import app.landscape.tasks.AbstractLandscapeTask
import app.landscape.tasks.Landscape
import rs.core.thread.ThreadController
import layout.LayoutProvider
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.RsSpineManager
import sound.SoundManager

/**
 * The place where [ArenaActor]s live: the landscape [host] whose view projects them, the
 * [container] they are drawn in (with coordinates in the host view's picture), the spine manager
 * their skeletons load through ([actorContainer]), the [navigation] spots, the [levelSet] of ground
 * lines and the [soundManager]. Sides: 1 left, 2 right, 3 top, 4 bottom of the viewport.
 * An arena is a part of its landscape: what is not given at construction comes from the part
 * tree it is in.
 */
open class Arena() : AbstractLandscapeTask("arena") {
    private var hostRef: Landscape? = null
    private var actorContainerRef: RsSpineManager? = null
    private var containerRef: DisplayObjectContainer? = null
    private var navigationRef: LayoutProvider? = null
    private var soundManagerRef: SoundManager? = null

    constructor(
        host: Landscape,
        actorContainer: RsSpineManager,
        container: DisplayObjectContainer,
        navigation: LayoutProvider,
        soundManager: SoundManager
    ) : this() {
        hostRef = host
        actorContainerRef = actorContainer
        containerRef = container
        navigationRef = navigation
        soundManagerRef = soundManager
    }

    /**
     * The landscape given at construction, else the landscape of the part tree the arena is in.
     */
    open val host: Landscape
        get() = hostRef ?: landscape

    open val actorContainer: RsSpineManager
        get() = checkNotNull(actorContainerRef) { "Arena has no spine manager" }

    /**
     * The container given at construction, else the part's container ([getContainer]).
     */
    val container: DisplayObjectContainer
        @JvmName("containerValue") get() = getContainer()

    override fun getContainer(): DisplayObjectContainer = containerRef ?: super.getContainer()

    open val navigation: LayoutProvider
        get() = checkNotNull(navigationRef) { "Arena has no navigation" }

    open val soundManager: SoundManager
        get() = checkNotNull(soundManagerRef) { "Arena has no sound manager" }

    val levelSet = LevelSet()

    val settings = Settings()

    /**
     * The screen the arena is shown on.
     */
    val stage: ArenaStage = ArenaStage()
        @JvmName("arenaStageValue") get

    inner class ArenaStage {
        /**
         * The host view's size in pixels.
         */
        val screen: Rectangle
            get() = Rectangle(0f, 0f, host.viewWidth.toFloat(), host.viewHeight.toFloat())

        /**
         * The thread the host landscape lives on.
         */
        val threadController: ThreadController
            get() = host.threadController
    }

    /**
     * The x of the viewport's side 1 (left) or 2 (right), in [container] coordinates.
     */
    fun getEdgeX(side: Int): Float {
        require(side == 1 || side == 2) { "side must be 1 or 2, side=$side" }
        val screenX = if (side == 1) 0f else host.viewWidth.toFloat()
        return container.globalToLocal(screenX, 0f)[0]
    }

    /**
     * The y of the viewport's side 3 (top) or 4 (bottom), in [container] coordinates.
     */
    fun getEdgeY(side: Int): Float {
        require(side == 3 || side == 4) { "side must be 3 or 4, side=$side" }
        val screenY = if (side == 3) 0f else host.viewHeight.toFloat()
        return container.globalToLocal(0f, screenY)[1]
    }

    /**
     * The levels of the arena, as [levelSet].
     */
    val levels: LevelSet
        get() = levelSet

    /**
     * The colour (0xRRGGBB) actors' shadows are painted in: a dark blue-grey lit by the host's
     * light colour.
     */
    val shadowColor: Int
        @JvmName("shadowColorValue") get() = color.ColorUtils.multiply(SHADOW_COLOR, host.context.state.color)

    fun getShadowColor(): Int = shadowColor

    /**
     * The world x that the viewport's side 1 or 2 shows at depth [z].
     */
    fun getViewportSideWorldX(side: Int, z: Float): Float = host.view.getProjector().toWorldX(getEdgeX(side), z)

    fun sideWorldXAt(side: Int, z: Float): Float = getViewportSideWorldX(side, z)

    /**
     * The arena's scale: the pixels its projector draws per world unit.
     */
    val scale: Float
        get() = host.view.getProjector().scale

    private companion object {
        const val SHADOW_COLOR = 0x3a4250
    }
}
