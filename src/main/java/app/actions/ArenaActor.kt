package app.actions

import app.actions.Level.LevelId
import platform.BuildFlags
import app.Directions as Direction
import base.Range
import game.actor.ActorConfig
import script.Script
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
    /**
     * A prop actor in the same arena as [owner] (H13).
     */
    constructor(owner: yo.lib.mp.gl.landscape.actor.LandscapeActor?) : this((owner as ArenaActor).getArena())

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

    /**
     * Runs [callback] once the skeleton is loaded (at once when it already is); skipped when the
     * actor is disposed by then.
     */
    fun queueCallback(callback: () -> Unit) {
        loadAsync {
            if (!isDisposed) callback()
        }
    }

    /**
     * Finishes the script the actor runs now, if any.
     */
    fun finishCurrentScript() {
        script?.finish()
    }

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

    fun getSoundPlayer(): ArenaSoundPlayer = soundPlayer

    fun getEdgeX(side: Int): Float {
        return arena.getEdgeX(side)
    }

    fun getEdgeY(side: Int): Float {
        return arena.getEdgeY(side)
    }

    fun getViewportSideWorldX(side: Int, z: Float = Float.NaN): Float {
        return arena.getViewportSideWorldX(side, if (!z.isNaN()) z else worldZ)
    }

    private var walkRange: Range? = null

    /**
     * The x range the actor walks in, in place of the viewport's.
     */
    fun setWalkRange(value: Range) {
        walkRange = value
    }

    /**
     * A copy of the walk range, which the caller may narrow ([Range.expand]).
     */
    fun getWalkRange(): Range = walkRange?.let { Range(it.min, it.max) } ?: getViewportWorldXRange()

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

    /**
     * The asset folder (skeleton archive) of this actor, e.g. "moroz".
     */
    var parentName: String = ""
        set(value) {
            field = value
            setAssetName(value)
        }

    /**
     * The atlas name prefix of the actor's textures.
     */
    var prefix: String = ""
        set(value) {
            field = value
            setAtlasName(value)
        }

    /**
     * Skeleton files loaded from the asset folder.
     */
    var skeletonFiles: Array<String> = emptyArray()
        set(value) {
            field = value
            setExtraPaths(value)
        }

    /**
     * The looping animation the actor is posed with.
     */
    var baseAnimation: String? = null
        set(value) {
            field = value
            setLoopAnimation(value)
        }

    /**
     * Whether the actor's z order follows its depth.
     */
    var isZOrderUpdateEnabled = false

    /**
     * The render layer index the actor is drawn in.
     */
    var renderLayer = 0

    /**
     * The actor's config: the override config when set.
     */
    var config: ActorConfig
        get() = getOverrideConfig() ?: ActorConfig().also { setOverrideConfig(it) }
        set(value) {
            setOverrideConfig(value)
        }

    init {
        getActivateTrigger().add { _: Any? -> onShow() }
    }

    /**
     * Called when the actor's skeleton has loaded and it may be shown.
     */
    protected open fun onShow() {}

    private var spinePath = ""

    /**
     * The folder of the actor's skeleton archive.
     */
    fun setSpinePath(value: String) {
        spinePath = value
        setAssetName(value)
    }

    fun getSpinePath(): String = spinePath

    fun setAtlasPath(value: String) = setAtlasName(value)

    fun setSkeletonNames(value: Array<String>) = setExtraPaths(value)

    /**
     * The world x just off the viewport on [side] (1 left, 2 right).
     */
    fun getOffscreenX(side: Int): Float = getOffViewportWorldX(side)

    /**
     * The world x span in the middle third of the viewport, where an actor passing through may
     * stop.
     */
    fun getStopRange(): Range {
        val range = getViewportWorldXRange()
        val third = (range.max - range.min) / 3f
        return Range(range.min + third, range.max - third)
    }

    /**
     * The sign of the actor's direction: -1 facing left, 1 facing right.
     */
    val directionSign: Float
        get() = Direction.sign(direction)

    /**
     * A script that loads the actor's skeleton when needed and finishes once it is loaded.
     */
    open fun createScript(): Script = object : Script() {
        init {
            autoFinish = false
        }

        override fun doStart() {
            load {
                if (!isFinished) finish()
            }
        }
    }

    /**
     * Adds the actor to the arena's container.
     */
    open fun attachToScene() {
        arena.container.addChild(this)
    }

    /**
     * Adds the actor to the scene; a prop may add itself to another layer (H13).
     */
    open fun addToScene() {
        attachToScene()
    }

    /**
     * Called when the actor enters the arena: it adds itself to the scene (H13).
     */
    open fun onEnterArena() {
        addToScene()
    }

    /**
     * Reapplies the landscape light to the actor's slots; called when the pose is reset.
     */
    open fun refreshSlots() {
        applyColorTransform()
        updateShadow()
    }

    /**
     * Recolours the actor's shadow slots by the arena's shadow colour.
     */
    open fun updateShadow() {}

    /**
     * Builds and shows the actor's skin; called once the skeleton has loaded.
     */
    protected open fun onSkinUpdate() {}

    init {
        getActivateTrigger().add { _: Any? -> onSkinUpdate() }
    }

    // Driving: while moving, the actor speeds up by acceleration (world units per second squared,
    // 0 for at once) up to maxSpeed * speedFactor and drives in its direction through vx; when it
    // stops moving it slows down the same way.
    private var maxSpeed = 0f
    private var acceleration = 0f
    private var speedFactor = 1f
    private var depthFactor = 1f
    private var pathFactor = 1f
    private var moving = false
    private var speed = 0f

    // The drive setters keep JVM names of their own, so subclasses may have properties of the same
    // names (e.g. an animal's maxSpeed).
    @JvmName("setDriveMaxSpeed")
    fun setMaxSpeed(value: Float) {
        maxSpeed = value
    }

    @JvmName("setDriveAcceleration")
    fun setAcceleration(value: Float) {
        acceleration = value
    }

    @JvmName("setDriveSpeedFactor")
    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    /**
     * How much the actor's depth follows its path; 1 fully.
     */
    @JvmName("setDriveDepthFactor")
    fun setDepthFactor(value: Float) {
        depthFactor = value
    }

    @JvmName("getDriveDepthFactor")
    fun getDepthFactor(): Float = depthFactor

    /**
     * How far along its path the actor goes per world unit driven.
     */
    @JvmName("setDrivePathFactor")
    fun setPathFactor(value: Float) {
        pathFactor = value
    }

    @JvmName("getDrivePathFactor")
    fun getPathFactor(): Float = pathFactor

    @JvmName("setDriveMoving")
    fun setMoving(value: Boolean) {
        moving = value
    }

    @JvmName("isDriveMoving")
    fun isMoving(): Boolean = moving

    /**
     * Advances the drive by [seconds]: the speed goes toward its target and sets vx.
     */
    fun updateDrive(seconds: Float) {
        val target = if (moving) maxSpeed * speedFactor else 0f
        speed = if (acceleration <= 0f) {
            target
        } else if (speed < target) {
            minOf(target, speed + acceleration * seconds)
        } else {
            maxOf(target, speed - acceleration * seconds)
        }
        vx = speed * pathFactor * app.Directions.toSign(direction)
    }

    override fun onPoseReset() {
        super.onPoseReset()
        refreshSlots()
    }

    /**
     * Called once per [startLoad] when the skeleton has loaded.
     */
    protected open fun doLoad() {}

    /**
     * Loads the skeleton and then calls [doLoad]; the load task, or null when already loaded.
     */
    fun startLoad(): rs.core.task.Task? = loadAsync { doLoad() }

    /**
     * Handles a tap on the actor.
     */
    protected open fun doTap(e: rs.lib.mp.pixi.TapEvent) {}

    /**
     * Passes a tap on the actor to [doTap].
     */
    fun tap(e: rs.lib.mp.pixi.TapEvent) = doTap(e)

    /**
     * A touch that ends on the actor taps it.
     */
    override fun doMotion(e: rs.lib.mp.pixi.MotionEvent) {
        if (e.isUp()) doTap(e)
    }

    /**
     * An actor ([name]) a script wants to be told of when it comes near, with its [priority]; the
     * [target] is the actor once it came. (H12)
     */
    class ApproachData(val name: String, val priority: Float = 0f) {
        var target: ArenaActor? = null
    }

    /**
     * Stops what the actor does: its script is cancelled and its state reset ([resetScript]).
     */
    fun clear() = resetScript()

    /**
     * Brings the actor back fresh: its state reset ([resetState]) and the actor active again.
     */
    fun reset() {
        resetState()
        activateActor()
    }

    /**
     * Puts the actor's picture back in its rest pose.
     */
    fun resetView() = resetPose()

    /**
     * Puts the actor on the place [id], a level of the arena.
     */
    fun setLocation(id: LevelId) = setLevelId(id)

    fun playScript(s: Script) = runScript(s)

    /**
     * The interaction (a scene of two actors) the actor has joined ([startInteraction]), by name.
     */
    private var interactionName: String? = null

    private var interaction: Any? = null

    fun startInteraction(name: String) {
        interactionName = name
    }

    fun setInteraction(value: Any?) {
        interaction = value
    }

    /**
     * Whether the actor may take part in the interaction [name]: it is in no other one.
     */
    fun canInteract(name: String): Boolean = interactionName == null || interactionName == name

    fun endInteraction() {
        interactionName = null
        interaction = null
    }

    override fun resetState() {
        super.resetState()
        // Dispatches levelChangedEvent only when the id was not already the default.
        setLevelId(LevelId.default())
    }
}
