package app.actions

import app.actions.Level.LevelId
import platform.BuildFlags
import app.Directions as Direction
import base.Range
import layout.LayoutProvider
import geom.Vector2 as Vec2
import rs.core.event.Signal
import rs.core.severe
import rs.lib.mp.pixi.Rectangle
import spine.actor.SpineActor
import view.ViewContext
import zones.ZoneFinder
import kotlin.math.sign
import kotlin.random.Random

/**
 * Actor placed in an arena and positioned by its side edges. Side ids 1 and 2 are the x sides, and
 * 3 and 4 the y sides. A level id equal to LevelId.default() means no level, and then worldZ is
 * not taken from a level.
 */
open class ArenaActor(private val arena: Arena) : SpineActor(arena.host.view, arena.actorContainer) {
    private val soundPlayer = ArenaSoundPlayer(this)
    private val levelChangedEvent = Signal()

    private var levelId = LevelId.default()
    private val screenBounds: Rectangle = ReadOnlyBounds(this)
    private var finished: Boolean = false

    override fun isInteractive(): Boolean = interactive

    open fun isFinished(): Boolean = finished

    /**
     * Check if this actor is beyond the viewport
     * @param viewDirection direction of the actor's view (x, y)
     * @return true if the actor is beyond the viewport
     */
    fun isBeyondViewport(viewDirection: Vec2): Boolean {
        val xSide = Direction.fromSignX(sign(viewDirection.data[0]))
        val actorX = if (xSide == 1) {
            x + screenBounds.left + screenBounds.width
        } else {
            x + screenBounds.left
        }

        // When fromSignX gives 0 the x axis is skipped. The edge tested is the bound edge picked
        // by xSide, and a positive distance along viewDirection means it lies past the arena edge.
        if (xSide != 0) {
            val arenaX = getEdgeX(xSide)
            val dist: Float = (actorX - arenaX) * sign(viewDirection.data[0])
            if (dist > 0f) {
                return true
            }
        }

        val ySide = Direction.fromSignY(sign(viewDirection.data[1]))
        val actorY = if (ySide == 3) {
            y + screenBounds.top + screenBounds.height
        } else {
            y + screenBounds.top
        }

        if (ySide != 0) {
            val arenaY = getEdgeY(ySide)
            val dist: Float = (actorY - arenaY) * sign(viewDirection.data[1])
            if (dist > 0f) {
                return true
            }
        }
        return false
    }

    fun isFarOffViewport(): Boolean {
        val side = direction
        val bX = getOffViewportWorldX(side)
        // Distance past the off-viewport point along the facing direction. The actor counts as far
        // off only beyond offscreenDistance.
        val dX = (worldX - bX) * Direction.sign(side)
        val aw = offscreenDistance
        return dX > aw
    }

    fun getArena(): Arena = arena

    fun getLevel(): Level {
        return levelSet.getLevel(levelId)
    }

    val levelSet: LevelSet
        get() = arena.levelSet

    val viewContext: ViewContext
        get() = landscape.context.viewManager.viewContext

    val settings: Settings
        get() = arena.settings


    fun getLevelId(): LevelId = levelId

    val navigation: LayoutProvider
        get() = arena.navigation

    /**
     * invisible point X for the side
     * @param side left or right
     */
    fun getOffViewportWorldX(side: Int = 0, z: Float = Float.NaN): Float {
        // Side 0 falls back to the side opposite the current direction, so by default this is the
        // edge behind the actor.
        val side = if (side == 0) Direction.opposite(this.direction) else side

        val actorW = screenBounds.width
        // A NaN or infinite width would carry into the projected x, so it throws here instead.
        if (actorW.isNaN() || actorW.isInfinite()) {
            throw IllegalStateException("screenBounds.width is invalid, $name")
        }

        val edgeX = getEdgeX(side) - screenBounds.left

        // For side 1 the width is subtracted so the right bound edge sits on the arena edge,
        // otherwise the left bound edge does. Example: edge 0, bounds left -20, width 40 gives
        // arenaX -20, and the bounds span -40..0.
        val leftOffset = if (side == 1) -actorW else 0f
        val arenaX = edgeX + leftOffset

        // Depth order: an explicit z, then the level's z at this x, then the current worldZ.
        val resolvedZ = if (!z.isNaN()) z else if (levelId != LevelId.default()) {
            levelSet.getLevel(levelId).zAt(arenaX)
        } else {
            worldZ
        }

        val result = requireProjector().toWorldX(arenaX, resolvedZ)
        if (result.isNaN()) {
            throw IllegalStateException("result is NaN")
        }
        return result
    }

    fun getOffViewportWorldY(side: Int, z: Float = Float.NaN): Float {
        require(side == 3 || side == 4)
        val edgeY = getEdgeY(side) - screenBounds.top
        // Side 3 subtracts the height so the bottom bound edge sits on the edge, mirroring the x
        // case.
        val offsetY = edgeY + (if (side == 3) -screenBounds.height else 0f)
        return requireProjector().toWorldY(offsetY, if (!z.isNaN()) z else worldZ)
    }

    val soundPlayerImpl: ArenaSoundPlayer
        get() = soundPlayer

    fun getEdgeX(side: Int): Float {
        return arena.getEdgeX(side)
    }

    fun getEdgeY(side: Int): Float {
        return arena.getEdgeY(side)
    }

    fun getViewportSideWorldX(side: Int, z: Float = Float.NaN): Float {
        return arena.getViewportSideWorldX(side, if (!z.isNaN()) z else worldZ)
    }

    fun getViewportWorldXRange(z: Float = Float.NaN): Range {
        return Range(getViewportSideWorldX(1, z), getViewportSideWorldX(2, z))
    }

    fun hasStartAnimation(): Boolean {
        return spineObject.state.hasAnimation(buildAnimationName("start_${Direction.toName(1)}"))
    }

    fun snapToEntry() {
        worldX = getOffViewportWorldX(Direction.opposite(this.direction))
        if (levelId != LevelId.default()) {
            worldZ = getLevel().zAt(worldX)
        }
    }

    fun enterArena() {
        if (!isActivated()) {
            activateActor()
        }
        direction = Direction.random()
        // Direction must be set before snapping, because snapToEntry places the actor on the side
        // opposite that direction.
        snapToEntry()
    }

    /**
     * Spawn range picked from the level's free zones for the actor's width,
     * then from all level zones, then the whole viewport range
     */
    fun findSpawnPoint(): Range {
        val spawnSafeZone = ZoneFinder.pickRange(getLevel().findFreeZones(bounds.width))
        if (spawnSafeZone == null) {
            val spawnFallback = ZoneFinder.pickRange(getLevel().findZones())
            return spawnFallback ?: getViewportWorldXRange(worldZ)
        }

        return spawnSafeZone
    }

    fun placeAtRandomEntrance() {
        if (!isActivated()) {
            activateActor()
        }
        direction = if (Random.nextBoolean()) 1 else 2
        // X comes from the viewport range at the current worldZ. Z then follows the level when one
        // is set.
        worldX = getViewportWorldXRange().random()
        if (levelId != LevelId.default()) {
            worldZ = getLevel().zAt(worldX)
        }
    }

    fun setLevelId(value: LevelId) {

        // Returning on an unchanged id avoids a second dispatch. The default id still dispatches
        // but keeps worldZ and colour as they are.
        if (levelId == value) return
        if ((name == "cat") && BuildFlags.isDebug()) {
            severe("levelId change for cat value=$value")
        }
        levelId = value

        if (value != LevelId.default()) {
            worldZ = levelSet.getLevel(value).z

            applyColorTransform()
        }
        levelChangedEvent.dispatch(value)
    }

    fun getSafeViewportRange(): Range {
        check(worldZ > 0f) {
            "worldZ is less 0f, ${worldZ}"
        }
        // Each side is inset by 50. Example: sides 0 and 1000 give 50..950. worldZ must be
        // positive first.
        val left = getViewportSideWorldX(1) + 50.0f
        val right = getViewportSideWorldX(2) - 50.0f
        return Range(left, right)
    }

    override fun resetState() {
        super.resetState()
        // Dispatches levelChangedEvent only when the id was not already the default.
        setLevelId(LevelId.default())
    }
}
