package grandpa

import app.actions.ArenaActor
import app.tasks.ScriptAction
import game.skate.HumanActor
import game.skate.WalkAnimations
import script.Script
import village.VillageArena
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/*
 * What grandpa's wander script (his life loop) reads of the village (H13).
 */

/**
 * The village arena the scene runs in.
 */
val WalkAnimations.scene: VillageArena
    get() = getVillageArena()

/**
 * The season of the scene's landscape ("winter"...).
 */
val WalkAnimations.season: String
    get() = getSeason()

/**
 * How long the scene has run (ms), as [WalkAnimations.getElapsedTime].
 */
val WalkAnimations.elapsedTime: Long
    get() = getElapsedTime()

/**
 * Where the actor stands on the ground (x, z), as [spine.actor.SpineActor.getWorldPositionXZ].
 */
val spine.actor.SpineActor.worldPositionXZ: geom.Vector2
    get() = getWorldPositionXZ()

/**
 * Whom grandpa takes on his sled pull besides grandma: the pig.
 */
val WalkAnimations.sledPullActor: pig.PigActor
    get() = scene.pig

/**
 * The steps queued on the script after the current one.
 */
val WalkAnimations.queue: script.CommandProcessor
    get() = commandProcessor

/**
 * Drops the queued steps.
 */
fun script.CommandProcessor.flush() {
    clear()
}

private val exitTargets = java.util.WeakHashMap<WalkAnimations, Any>()

/**
 * Where the scene reports its exit to (the queue of the script that queued it).
 */
var WalkAnimations.exitRequested: Any?
    get() = exitTargets[this]
    set(value) {
        if (value == null) exitTargets.remove(this) else exitTargets[this] = value
    }

/**
 * The id of the script.
 */
val app.actions.ScriptArenaActor.scriptId: String
    get() = id

/**
 * Plays the mini scene [name] (an animation) as the next step.
 */
fun WalkAnimations.playMiniScene(name: String) {
    queueAnimation(name)
}

/**
 * Queues [action], then tells [onDone] (with this script) when it is over.
 */
fun WalkAnimations.queueScript(action: ScriptAction, onDone: (Script) -> Unit) {
    add(action)
    add(app.tasks.CallbackTask { onDone(this) })
}

/**
 * The dog, whose spot grandpa's pet scenes go to.
 */
val VillageArena.spotActor: app.dog.DogActor
    get() = dog

/**
 * The sky flyer (the horse) crossing the village.
 */
val VillageArena.bird: app.actors.BirdActor
    get() = horse

/**
 * The gifts lying in the village.
 */
val VillageArena.giftRegistry: app.village.moroz.GiftContainer
    get() = dustLayer

/**
 * The gift waiting to be unwrapped, null when none (the gifts are for everyone, [actorName]
 * takes the first).
 */
@Suppress("UNUSED_PARAMETER")
fun app.village.moroz.GiftContainer.findGift(actorName: String?): app.village.moroz.Gift? =
    getGifts().firstOrNull { it.isWaitingForUnwrap() }

/**
 * Whether the UFO may take [actor] now: he is out in view.
 */
fun VillageArena.canAbduct(actor: HumanActor): Boolean = actor.isVisible && !actor.isHidden

/**
 * Grandma's yard gear: her bucket.
 */
class GrandmaPen(arena: VillageArena) {
    val bucket: ArenaActor = arena.grandma.controller
}

val VillageArena.pen: GrandmaPen
    get() = GrandmaPen(this)

/**
 * Grandpa's little moments, played where he stands: looking around, jumping for joy, hugging,
 * sneezing, waving, napping, yawning.
 */
class GrandpaMoments(private val arena: VillageArena) {
    private fun play(name: String) {
        val g = arena.grandpa
        if (g.isHidden) return
        g.setAnimation(0, name, false)
    }

    fun playLook() = play("mini_scene/look_in_the_sky")
    fun playJump() = play("joy/joy_jump")
    fun playHug() = play("mini_scene/hug")
    fun playSneeze() = play("mini_scene/sneeze")
    fun playWave() = play("mini_scene/wave")
    fun playNap() = play("mini_scene/nap")
    fun playYawn() = play("mini_scene/yawn")
}

val VillageArena.sceneStage: GrandpaMoments
    get() = GrandpaMoments(this)

fun LandscapeActor.isBusy(): Boolean {
    val s = script ?: return false
    return s.isRunning && s !is TimedSceneBase
}

/**
 * Runs [s] on the actor in place of his current script; [onFinish] is told when it ends.
 */
fun LandscapeActor.playScript(s: Script, onFinish: ((Script) -> Unit)? = null) {
    runScript(s, onFinish)
}

/**
 * Stops the actor's script.
 */
fun LandscapeActor.resetScript() {
    script?.cancel()
}

/**
 * The activity the actor is going to.
 */
var spine.actor.SpineActor.goingActivity: String?
    get() = getGoingActivity()
    set(value) {
        setGoingActivity(value)
    }

/**
 * Stops the human where he is.
 */
fun HumanActor.stop() {
    vx = 0f
    stopWalk()
}

/**
 * Stops the scene provided to grandpa (his pet scene).
 */
fun GrandpaActor.stopScript() {
    (scriptProvider as? Script)?.cancel()
}

/**
 * Grandpa's mood in the village.
 */
val GrandpaActor.villageState: mood.VillageState
    get() = villageState1

/**
 * Whether his mood has run out: he is done for the day.
 */
val mood.VillageState.isFinished: Boolean
    get() = moodValue() <= 0f

/**
 * The end of grandpa's show: set once he is disposed.
 */
class GrandpaOutro(private val grandpa: GrandpaActor) {
    fun flag(): Boolean = grandpa.isDisposed
}

val GrandpaActor.outroQueue: GrandpaOutro
    get() = GrandpaOutro(this)

/**
 * Whether grandpa can take grandma sledding: it is winter.
 */
val GrandpaActor.hasFlag: Boolean
    get() = context.season == "winter"

/**
 * The sled rides with grandma.
 */
val GrandpaActor.randomSequence: GrandpaSledSequence
    get() = GrandpaSledSequence()

/**
 * The odds (per update) of the UFO taking someone: higher at night.
 */
fun ufo.CowActor.abductionChance(): Float = if (context.day.isNight()) 0.5f else 0.1f

/**
 * Whether the UFO is on its way (its flight script runs).
 */
val ufo.CowActor.isTravelling: Boolean
    get() = script?.isRunning == true

/**
 * Shows the UFO arriving: its "spawn" animation, null when it has none.
 */
fun ufo.CowActor.spawnAnimation(): rs.lib.mp.spine.SpineTrackEntry? {
    isVisible = true
    if (!spineObject.state.hasAnimation("spawn")) return null
    return setAnimation(0, "spawn", false)
}

private val profiles = java.util.WeakHashMap<village.ufo.UfoScript, String>()

/**
 * The UFO's look during the script (a skin).
 */
var village.ufo.UfoScript.profile: String?
    get() = profiles[this]
    set(value) {
        if (value == null) profiles.remove(this) else profiles[this] = value
    }

/**
 * The kind of spot the dog is on, from the level he is on.
 */
val app.dog.DogActor.spotType: app.dog.SpotType
    get() = when (getLevelId().value) {
        "road" -> app.dog.SpotType.ABOVE_ROAD
        "front" -> app.dog.SpotType.BELOW_ROAD
        "tree" -> app.dog.SpotType.TREE
        "bench" -> app.dog.SpotType.BENCH
        "backyard" -> app.dog.SpotType.BACKYARD
        else -> app.dog.SpotType.NONE
    }

/**
 * Whether the dog can take up the activity [label]: he has none going.
 */
fun app.dog.DogActor.canStartActivity(label: String): Boolean = !hasActivity()
