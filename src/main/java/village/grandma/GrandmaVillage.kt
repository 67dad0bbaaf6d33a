package village.grandma

import app.actions.ArenaActor
import app.landscape.tasks.Landscape
import app.village.house.HouseLandscape
import cow.GrazingActor
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import spine.actor.SpineActor
import village.VillageArena
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/*
 * The parts of the village grandma deals with: the cow she walks, the milk bowl, the yard gate
 * and the house animations she plays with.
 */

/**
 * The cow grandma takes out to graze.
 */
val VillageArena.grazingActor: GrazingActor
    get() = cow

fun VillageArena.setShowActorTrace(actor: SpineActor, show: Boolean) {
    showActorTrace(actor, show)
}

fun VillageArena.getMilkBowl(): MilkBowl = MilkBowl(this)

fun VillageArena.getYard(): Yard = Yard(this)

/**
 * The animations of the house (door, milk bowl) played along with grandma's.
 */
val VillageArena.animationState: HouseAnimationState
    get() = HouseAnimationState(house)

/**
 * The bowl of milk grandma puts out for the cats by the house, drawn by the house skeleton.
 */
class MilkBowl(private val arena: VillageArena) {
    /**
     * Shows the bowl out, full of milk, as grandma left it: loops "bowl_milk/idle" on the house's
     * bowl track, when the house skeleton is loaded and has it.
     */
    fun refresh() {
        val house = arena.house.house
        if (!house.isLoaded() || !house.spineObject.state.hasAnimation(IDLE)) return
        house.playAnimation(BOWL_TRACK, IDLE, loop = true)
    }

    private companion object {
        const val BOWL_TRACK = 2
        const val IDLE = "bowl_milk/idle"
    }
}

/**
 * The yard in front of the house; its gate stands where the house stands, on the ground.
 */
class Yard(private val arena: VillageArena) {
    fun getGate(): Gate {
        val house = arena.house.house
        return Gate(house.worldX, house.worldY, house.worldZ)
    }

    /**
     * The yard gate: its world x, floor level y and depth z.
     */
    class Gate(private val x: Float, private val y: Float, private val z: Float) {
        fun getX(): Float = x

        fun getY(): Float = y

        fun getZ(): Float = z
    }
}

/**
 * Plays animations on the house skeleton's door track: an animation that goes along with an
 * actor's ([addTrack]) and the one that follows it ([setAnimation]).
 */
class HouseAnimationState(private val house: HouseLandscape) {
    /**
     * Starts the door animation [name] at [speed]; null when the house skeleton is not loaded or
     * has no such animation.
     */
    fun addTrack(name: String, speed: Float): SpineTrackEntry? {
        val actor = house.house
        if (!actor.isLoaded() || !actor.spineObject.state.hasAnimation(name)) return null
        return actor.playAnimation(DOOR_TRACK, name, timeScale = speed)
    }

    /**
     * Plays [name] at [speed] on the door track once the animation now on it has ended.
     */
    fun setAnimation(name: String, speed: Float, loop: Boolean) {
        val actor = house.house
        if (!actor.isLoaded() || !actor.spineObject.state.hasAnimation(name)) return
        actor.playAnimation(DOOR_TRACK, name, loop = loop, inject = true, timeScale = speed)
    }

    private companion object {
        const val DOOR_TRACK = 1
    }
}

fun LandscapeActor.getLandscape(): Landscape = landscape

fun LandscapeActor.getScript(): Script? = script

/**
 * Puts the actor on the floor at height [value].
 */
fun LandscapeActor.setFloorY(value: Float) {
    worldY = value
}

/**
 * Where the cow is tethered: the yard gate.
 */
fun GrazingActor.getAnchorX(): Float = (getArena() as VillageArena).getYard().getGate().getX()

/**
 * Whether the actor can start an activity at [position] (world x, z): the place must be in the
 * viewport at that depth.
 */
fun ArenaActor.canStartActivity(position: Vector2): Boolean {
    val range = getViewportWorldXRange(position.y)
    return position.x >= range.min && position.x <= range.max
}
