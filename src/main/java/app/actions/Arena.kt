package app.actions

import app.landscape.tasks.Landscape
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
 */
open class Arena(
    val host: Landscape,
    val actorContainer: RsSpineManager,
    val container: DisplayObjectContainer,
    val navigation: LayoutProvider,
    val soundManager: SoundManager
) {
    val levelSet = LevelSet()

    val settings = Settings()

    /**
     * The screen the arena is shown on.
     */
    val stage = ArenaStage()

    inner class ArenaStage {
        /**
         * The host view's size in pixels.
         */
        val screen: Rectangle
            get() = Rectangle(0f, 0f, host.viewWidth.toFloat(), host.viewHeight.toFloat())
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
     * The world x that the viewport's side 1 or 2 shows at depth [z].
     */
    fun getViewportSideWorldX(side: Int, z: Float): Float = host.view.getProjector().toWorldX(getEdgeX(side), z)
}
