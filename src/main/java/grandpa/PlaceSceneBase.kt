package grandpa

import app.actions.ArenaTarget
import kotlin.random.Random

/**
 * A grandpa scene at a place ([getTarget]): he walks there, runs the steps the scene queues when
 * it starts, goes home and the scene ends. Its steps play on his tracks ([tracks]) and move him
 * by the scene's drive ([sceneController]).
 */
abstract class PlaceSceneBase(id: String) : GrandpaActor2(id) {
    /**
     * The place of the scene; null for none.
     */
    override fun getTarget(): ArenaTarget? = null

    override fun getTreeActor(): ArenaTarget? = getTarget()

    /**
     * Whether the base animation [baseAnim] is left out of the scene.
     */
    open fun isAnimationSkipped(baseAnim: String): Boolean = !isAnimationAllowed(baseAnim)

    /**
     * The scene's random numbers.
     */
    val stats: Random
        get() = Random

    /**
     * Plays the scene's animations on grandpa's tracks.
     */
    val tracks: SceneTracks
        get() = SceneTracks(this)

    val sceneController: SceneController
        get() = SceneController(this)

    /**
     * The arena's spots, by id.
     */
    val spots: layout.LayoutProvider
        get() = human.navigation

    /**
     * Queues [callback], run when the steps queued before it are done.
     */
    fun runPending(callback: () -> Unit) {
        add(app.tasks.CallbackTask(callback))
    }

    /**
     * Grandpa's world position (x, z).
     */
    fun actorPosition(): geom.Vector2 = getPosition()

    /**
     * Turns grandpa to the side [direction] (1 left, 2 right) where a move has left him.
     */
    fun setOffsetAt(direction: Int) {
        human.direction = direction
    }

    /**
     * Applies grandpa's look (the scene's cloth) now.
     */
    fun onUpdate() {
        human.refreshIfLoaded()
    }

    /**
     * The season's kind of workout.
     */
    fun getSeasonProvider(): seasons.SeasonProvider = seasons.SeasonProvider(human.context)
}

/**
 * Plays animations on the scene's grandpa: [play] starts [name] on [track] ([append]: after what
 * plays there).
 */
class SceneTracks(private val scene: GrandpaActor2) {
    fun play(track: Int, name: String, loop: Boolean, append: Boolean = false): rs.lib.mp.spine.SpineTrackEntry? =
        scene.animationPlayer.play(track, name, loop, append)
}

/**
 * The scene's drive of grandpa: its inertia and velocity.
 */
class SceneController(private val scene: GrandpaActor2) {
    var inertia: spine.actor.SpineActor.InertiaMode
        get() = scene.motion.inertiaMode
        set(value) {
            scene.commandBuilder.setInertiaMode(value)
        }

    val velocity: SceneVelocity
        get() = scene.commandBuilder.state()
}

/**
 * The scene cloth grandpa wears instead of his own (null: his own).
 */
var yo.lib.mp.gl.landscape.actor.LandscapeActor.overrideAnim: String?
    get() = (this as? GrandpaActor)?.cloth
    set(value) {
        (this as? GrandpaActor)?.setClothing(value)
    }

/**
 * Grandpa's own cloth for the day.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.defaultSkin(): String? = (this as? GrandpaActor)?.getClothAnimation()

/**
 * How the target snaps the actor to its place (1: snapped).
 */
var ArenaTarget.snap: Int
    get() = if (isSnap) 1 else 0
    set(value) {
        isSnap = value == 1
    }
