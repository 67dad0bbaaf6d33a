/*
 * Describes where an arena actor should stand and which way it should face. The place comes from a
 * navigation node id plus offsets, a fixed x and z, a level, or a snap to the actor's viewport
 * entry point. computePositionAndDirection picks x and facing, and resolveZForActor or resolveZ
 * picks depth. applyToActor writes the level, position and direction onto the actor in that order.
 * Subclasses override the availability, default node and activate/deactivate hooks, while callers
 * read waypoints, the script factory and flags.
 */
package app.actions

import app.actions.Level.LevelId
import app.Directions as Direction
import game.actor.RenderOrder
import layout.LayoutProvider
import logging.AppLogger
import geom.Vector2 as Vec2
import script.Script as Projector
import kotlin.math.abs

/**
 * Unset fields use sentinels: nodeId -1 means no node, NaN x or z means no coordinate, and
 * LevelId.default() means no level; every resolve method branches on these.
 */
open class ArenaTarget() {
    /**
     * When not -1, the node's position wins over targetX in every x and z lookup.
     */
    private var nodeId: Int = -1
    private var nodeProvider: (() -> Projector?)? = null
    /**
     * Only the no-arg and node-id constructors leave this NaN, since setTargetX throws on NaN.
     */
    private var targetX: Float = Float.NaN
    private var targetZ: Float = Float.NaN
    private var levelId: LevelId = LevelId.default()
    /**
     * Added to the node x only when a node is set (resolveBaseX, computeTargetX); resolveX does
     * not add it.
     */
    private var offsetX: Float = 0f
    private var offsetZ: Float = 0f
    /**
     * 0 lets computePositionAndDirection choose the facing from where the actor stands; a non-zero
     * value forces that facing.
     */
    var direction: Int = 0
        set(direction) {
            field = direction
        }
    var isEnabled: Boolean = true
        private set
    var isSnap: Boolean = false
        set(snap) {
            field = snap
        }
    /**
     * Two x offsets from the resolved x, read by getDirectionOffset at index opposite(direction) -
     * 1 and by computePositionAndDirection as [0] and [1].
     */
    var directionOffsets: Array<Float>? = null
        set(directionOffsets) {
            field = directionOffsets
        }
    private var waypoints: Array<Waypoint> = emptyArray()
    var isInverted: Boolean = false
        set(inverted) {
            field = inverted
        }
    var isIgnoreBounds: Boolean = false
        set(ignoreBounds) {
            field = ignoreBounds
        }
    val renderOrder: RenderOrder = RenderOrder.AFTER_DST
    var label: String? = null
        protected set
    var isFixedZ: Boolean = false
        set(fixedZ) {
            field = fixedZ
        }
    var isPinned: Boolean = false
        protected set(pinned) {
            field = pinned
        }

    constructor(nodeId: Int) : this() {
        this.nodeId = nodeId
    }

    constructor(targetX: Float, targetZ: Float) : this() {
        setTargetX(targetX)
        this.targetZ = targetZ
    }

    constructor(targetX: Float) : this() {
        setTargetX(targetX)
    }

    constructor(targetX: Float, levelId: LevelId) : this() {
        setTargetX(targetX)
        this.levelId = levelId
    }

    protected open fun isAvailable(): Boolean {
        return true
    }

    fun canResolve(): Boolean {
        return isAvailable()
    }

    protected open fun isAvailableToActor(): Boolean {
        return isAvailable()
    }

    fun canApply(): Boolean {
        return isAvailableToActor()
    }

    /**
     * Throws when no z source exists: no z, no level, no node and not a snap target.
     */
    fun validateZ() {
        val cannotResolveZ = this.targetZ.isNaN()
                && levelId == LevelId.default()
                && nodeId == -1
                && !this.isSnap
        check(!cannotResolveZ) { "No way to resolve z" }
    }

    /**
     * Pins the target (H12).
     */
    @JvmName("applyPinned")
    fun setPinned(value: Boolean) {
        isPinned = value
    }

    /**
     * The scene the target belongs to, if any. (H14)
     */
    open fun getHost(): Any? = null

    /**
     * The scene run at the target, if any. (H14)
     */
    open fun getScene(): script.Script? = null

    /**
     * The script the target's place is given by, if any (H12).
     */
    open fun getNodeProvider(): script.Script? = null

    protected open fun createDefaultNode(): Projector? {
        return null
    }

    /**
     * The provider's result comes first; createDefaultNode is used when there is no provider or it
     * returns null.
     */
    fun resolveNode(): Projector? {
        return nodeProvider?.invoke()
            ?: createDefaultNode()
    }

    fun getLevelId(): LevelId = levelId

    fun setLevelId(levelId: LevelId) {
        this.levelId = levelId
    }

    fun getNodeId(): Int = nodeId

    fun setNodeId(nodeId: Int) {
        this.nodeId = nodeId
    }

    fun getTargetX(): Float = targetX

    fun setTargetX(targetX: Float) {
        // The value is stored before the checks, so the toString logged for an out-of-range x,
        // e.g. 25000, already shows it.
        this.targetX = targetX
        if (abs(targetX) > 20000f) {
            AppLogger.putValue("toString", toString())
            error("ArenaTarget.x is out of bounds")
        }
        if (targetX.isNaN()) {
            error("ArenaTarget.x is NaN")
        }
    }

    fun setTargetZ(targetZ: Float) {
        this.targetZ = targetZ
    }

    /**
     * The target x, as [getTargetX] / [setTargetX].
     */
    var x: Float
        get() = targetX
        set(value) = setTargetX(value)

    /**
     * The target z, as set by [setTargetZ].
     */
    var z: Float
        get() = targetZ
        set(value) = setTargetZ(value)

    /**
     * Same as [isIgnoreBounds].
     */
    var ignoreBounds: Boolean
        /**
         * JVM names of their own, since the setter would otherwise clash with isIgnoreBounds's
         * setIgnoreBounds.
         */
        @JvmName("ignoreBoundsValue") get() = isIgnoreBounds
        @JvmName("setIgnoreBoundsValue") set(value) {
            isIgnoreBounds = value
        }

    fun setOffset(offset: Vec2) {
        // The vector's second component is taken as the z offset.
        offsetX = offset.data[0]
        offsetZ = offset.data[1]
    }

    fun getXOffset(): Float = offsetX

    fun setXOffset(offsetX: Float) {
        this.offsetX = offsetX
    }

    fun getZOffset(): Float = offsetZ

    fun setZOffset(offsetZ: Float) {

        this.offsetZ = offsetZ
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun setWaypoints(waypoints: Array<Waypoint>) {
        this.waypoints = waypoints
    }

    fun getWaypoints(): Array<Waypoint> {
        return this.waypoints
    }

    // Node position plus x offset, or the plain target x when no node is set
    private fun resolveBaseX(navigation: LayoutProvider): Float {
        val nodeId = this.nodeId
        if (nodeId == -1) {
            return this.targetX
        }
        return navigation.getNode(nodeId).position.data[0] + offsetX
    }

    /**
     * Example with direction 0, offsets [-30, 40], resolved x 100 and the actor at x 50: left 70,
     * right 140; 50 is 20 from 70 and 90 from 140, so the result is (70, 2). Without offsets, the
     * actor at 50 < 100 gives (100, 2).
     */
    fun computePositionAndDirection(arenaActor: ArenaActor): Pair<Float, Int> {
        val startX = arenaActor.worldX
        val dirOffset = this.directionOffsets
        val navigation = arenaActor.getArena().navigation
        val resolvedX = resolveBaseX(navigation)
        if (resolvedX.isNaN()) {
            error("resolvedX is NaN")
        }

        val direction = this.direction
        if (direction != 0) {
            // A forced direction always wins; the x is shifted by that direction's offset.
            return Pair(resolvedX + getDirectionOffset(direction), this.direction)
        }

        if (dirOffset == null) {
            return Pair(resolvedX, if (startX < resolvedX) 2 else 1)
        }

        val leftX = resolvedX + dirOffset[0]
        val rightX = resolvedX + dirOffset[1]
        return if (abs(startX - leftX) < abs(startX - rightX)) {
            Pair(leftX, 2)
        } else {
            Pair(rightX, 1)
        }
    }

    fun getPositionAndDirection(arenaActor: ArenaActor): Pair<Vec2, Int> {
        val result = computePositionAndDirection(arenaActor)
        val x = result.first
        val direction = result.second
        // The z may be NaN when only a level is known; applyToActor then keeps the z the level
        // set.
        val z = (resolveZForActor(arenaActor))
        return Pair(Vec2(x, z), direction)
    }

    fun getPosition(arenaActor: ArenaActor): Vec2 {
        return getPositionAndDirection(arenaActor).first
    }

    fun applyToActor(arenaActor: ArenaActor) {
        // The level is set first because setLevelId moves worldZ to the level's z, which a
        // resolved z below may then override.
        if (levelId != LevelId.default()) {
            arenaActor.setLevelId(levelId)
        }
        if (hasPosition()) {
            val result = getPositionAndDirection(arenaActor)
            val position = result.first
            arenaActor.worldX = position.data[0]
            if (!position.data[1].isNaN()) {
                arenaActor.worldZ = (position.data[1])
            }
            arenaActor.direction = (result.second)
        } else {
            // A snap target has no position: it puts the actor at its viewport entry point and
            // applies only a set z.
            if (direction != 0) arenaActor.direction = direction
            if (isSnap) {
                arenaActor.snapToEntry()
                if (!targetZ.isNaN()) arenaActor.worldZ = (targetZ)
            }
        }
    }

    fun hasPosition(): Boolean {
        // Snap targets never report a position, even with x, z or a node set.
        return !isSnap && (nodeId != -1 || !this.targetX.isNaN() || !this.targetZ.isNaN() || levelId != LevelId.default())
    }

    fun getDirectionOffset(direction: Int): Float {
        val dirOffset = this.directionOffsets ?: return 0f
        // A direction that doesn't match a forced one falls back to the forced direction; with
        // direction 0 every direction matches.
        return dirOffset[Direction.opposite(if (matchesDirection(direction)) direction else this.direction) - 1]
    }

    fun matchesDirection(direction: Int): Boolean {
        return if (this.direction == 0) {
            true
        } else {
            direction == this.direction
        }
    }

    fun deactivate() {
        onDeactivate()
    }

    private var scriptFactory: (() -> script.Script)? = null

    /**
     * Sets how the script an actor runs at this target is made; each call of the factory makes a
     * fresh one.
     */
    fun setScriptFactory(factory: (() -> script.Script)?) {
        scriptFactory = factory
    }

    /**
     * A new script for an actor reaching this target, null when the target has no factory.
     */
    fun createScript(): script.Script? = scriptFactory?.invoke()

    protected open fun onDeactivate() {
    }

    fun activate() {
        onActivate()
    }

    protected open fun onActivate() {
    }

    fun isHorizontalOnly(): Boolean {
        // True for a target with a level and x but no z, so its depth comes from the level.
        return levelId != LevelId.default() && !this.targetX.isNaN() && this.targetZ.isNaN()
    }

    fun resolveX(navigation: LayoutProvider, direction: Int): Float {
        // Unlike resolveBaseX, the node path here adds no offsetX, only the direction offset.
        val baseX = if (nodeId == -1) {
            check(!this.targetX.isNaN())
            this.targetX
        } else {
            navigation.getNode(nodeId).position.data[0]
        }
        return baseX + getDirectionOffset(direction)
    }

    fun hasPassedTarget(arenaActor: ArenaActor): Boolean {
        // True when the resolved x still lies ahead of the actor in its facing direction, e.g.
        // target 200, actor 150 facing sign +1 gives 50 > 0.
        val dx = resolveX(arenaActor.getArena().navigation, arenaActor.direction) - arenaActor.worldX
        return (dx * Direction.sign(arenaActor.direction)) > 0f
    }

    fun resolveZForActor(arenaActor: ArenaActor): Float {
        val arena = arenaActor.getArena()
        // Order of z sources: node, then explicit z, then a level on the target or the actor (NaN,
        // so the level's z is kept), else it throws.
        return if (nodeId != -1) {
            resolveZ(arena)
        } else if (!this.targetZ.isNaN()) {
            this.targetZ
        } else {
            val resolvedLevelId = if (levelId != LevelId.default()) levelId else arenaActor.getLevelId()
            if (resolvedLevelId != LevelId.default()) {
                Float.NaN
            } else {
                error("No way to resolve z")
            }
        }
    }

    fun resolveZ(arena: Arena): Float {
        if (nodeId == -1) {
            if (this.targetZ.isNaN()) {
                check(levelId != LevelId.default())
                val level = arena.levelSet.getLevel(levelId)
                return level.z
            } else return this.targetZ
        }
        // The node's second position component is its z, shifted by offsetZ.
        val b = arena.navigation.getNode(nodeId).position
        return b.data[1] + offsetZ
    }

    fun setNodeProvider(nodeProvider: (() -> Projector?)?) {
        this.nodeProvider = nodeProvider
    }

    override fun toString(): String {
        return "Target, nodeId=" + this.nodeId + ", x=" + this.targetX + ", z=" + this.targetZ + ", levelId=" + levelId.value + ", xOffset=" + this.offsetX + ", zOffset=" + this.offsetZ
    }

    /**
     * A waypoint by index; direction 0 matches every facing, any other value only that facing.
     */
    class Waypoint(
        private val index: Int,
        private val direction: Int = 0
    ) {
        fun getIndex(): Int = index

        fun matchesDirection(direction: Int): Boolean = this.direction == 0 || direction == this.direction
    }

    class SnapTarget : ArenaTarget() {
        init {
            // Snap mode makes hasPosition false, so applyToActor takes the snap branch.
            isSnap = true
        }
    }

    companion object {
        /**
         * Combines node x, offsetX and the direction offset for the actor's current facing;
         * without a node it returns the plain x, which must be set.
         */
        fun computeTargetX(arenaActor: ArenaActor, target: ArenaTarget): Float {
            if (target.getNodeId() == -1) {
                check(!target.getTargetX().isNaN())
                return target.getTargetX()
            }
            val navigation = arenaActor.getArena().navigation
            val layoutNode = navigation.getNode(target.getNodeId())
            val direction = arenaActor.direction
            val nodeX = layoutNode.position.data[0]
            val xOffset = target.getXOffset()
            return nodeX + xOffset + target.getDirectionOffset(direction)
        }
    }
}
