package app.pets.scenes

import actions.DualActorAction
import app.actions.Arena
import app.actions.ArenaActor
import app.actions.ArenaTarget
import app.actions.ScriptArenaActor
import app.tasks.CallbackTask
import app.tasks.ScriptAction
import game.skate.HumanActor
import game.skate.WalkAnimations
import grandpa.GrandpaActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import spine.actor.SpineActor
import tasks.AnimationTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// Step helpers of the pets' two-actor scenes (swings, photo, stick play) (H15). A scene queues the
// steps of each round on the actor's script; the steps run one after another.

/**
 * Queues the step [action].
 */
fun ScriptArenaActor.addTask(action: ScriptAction) {
    add(action)
}

/**
 * Queues the step [action] of the scene.
 */
fun ScriptArenaActor.addActivity(action: ScriptAction) {
    add(action)
}

/**
 * Queues the scene task [task] on the script's task runner.
 */
fun WalkAnimations.addActivity(task: WalkAnimations.Task) {
    addTask(task)
}

/**
 * Puts the step [action] in front of the queued steps: it runs next.
 */
fun ScriptArenaActor.insertActivity(action: ScriptAction) {
    commandProcessor.add(0, action)
}

/**
 * Queues the walk [action] to the scene's place.
 */
fun ScriptArenaActor.addWalkTo(action: ScriptAction) {
    add(action)
}

/**
 * Queues the animation [name], played once; the next step starts when it completes.
 */
fun ScriptArenaActor.playAnimation(name: String) {
    add(AnimationTask(name))
}

/**
 * Queues the animation [name] as a step of its own, played once.
 */
fun ScriptArenaActor.playAnimationAsync(name: String) {
    add(AnimationTask(name))
}

/**
 * Hands the actor back to its own behaviour once the steps queued so far are done: the scene's
 * script then drops the steps queued after (its part's next turn) and finishes.
 */
fun ScriptArenaActor.extractAI() {
    add(CallbackTask {
        skip()
        finish()
    })
}

/**
 * Queues grandpa's head scratch, played when the [scene]'s photo animation is over.
 */
fun ScriptArenaActor.scheduleScratch(scene: DualActorAction) {
    add(AnimationTask(SCRATCH_HEAD))
}

private const val SCRATCH_HEAD = "mini_scene/scratch_head"

/**
 * The skeleton of the script's actor.
 */
val ScriptArenaActor.spineObject: SpineObject
    get() = spineActor.spineObject

/**
 * The skeleton of the script's actor.
 */
val Script.spineObject: SpineObject
    get() = (getArenaActor() as SpineActor).spineObject

/**
 * The actor whose animations the script plays.
 */
val ScriptArenaActor.scriptAnimations: SpineActor
    get() = spineActor

/**
 * The entries on the skeleton's tracks, by track index (null where a track is empty).
 */
val SpineObject.tracks: List<SpineTrackEntry?>
    get() = List(TRACK_COUNT) { state.getCurrent(it) }

private const val TRACK_COUNT = 8

/**
 * Stops the skeleton's animations on all tracks.
 */
fun SpineObject.clear() {
    state.clearTracks()
}

/**
 * Plays the animation [name] once on track 0.
 */
fun SpineObject.setAnimation(name: String): SpineTrackEntry = setAnimation(0, name, false)

/**
 * Whether the skeleton has the animation [folder] or animations under "folder/".
 */
fun SpineActor.hasAnimation(folder: String): Boolean {
    val state = spineObject.state
    if (state.hasAnimation(folder)) return true
    return getAnimationNamesUnder(folder).isNotEmpty()
}

private fun SpineActor.getAnimationNamesUnder(folder: String): List<String> =
    spineObject.skeleton.data.animations.keys.filter { it.startsWith("$folder/") }

/**
 * The folder of the animation on track 0 ("swings" for "swings/default"); "" when none plays.
 */
val SpineActor.currentAnimation: String
    get() = getTrackAnimNames()[0].substringBefore('/')

/**
 * Whether an actor of the arena has the animation [folder] (or animations under it).
 */
fun Arena.hasAnimation(folder: String): Boolean =
    container.children.any { it is ArenaActor && it.isLoaded() && it.hasAnimation(folder) }

/**
 * Stops the actors of the arena busy with an activity: their scripts finish and their activity
 * is cleared.
 */
fun Arena.stopAll() {
    for (child in ArrayList(container.children)) {
        if (child !is ArenaActor || !child.hasActivity()) continue
        child.finishCurrentScript()
        child.clearActivityState()
    }
}

/**
 * Stops the human where it is: its scripts and animations are stopped.
 */
fun HumanActor.stopAll() {
    finishCurrentScript()
    stop()
}

/**
 * Stops the actor's walk and animations.
 */
fun SpineActor.stop() {
    if (this is HumanActor) stopWalk()
    vx = 0f
    clearAllTracks()
}

/**
 * The actor leaves the scene's pose: its activity and animations are cleared.
 */
fun LandscapeActor.reset() {
    if (this !is SpineActor) return
    clearActivityState()
    clearAllTracks()
}

/**
 * How strongly the actor is lit by a flash (1 fully); NaN for no flash.
 */
fun SpineActor.setOpacity(value: Float) {
    setTintAlpha(value)
}

fun SpineActor.getOpacity(): Float = getTintAlpha()

/**
 * Attaches [actor] to this actor's skeleton slot [slot], following [bone].
 */
fun SpineActor.attachActorToSlot(actor: SpineActor, slot: String, bone: String) {
    attachActor(actor, slot, bone)
}

/**
 * Puts [actor] into this actor's container, [y] above its origin, so it moves with this actor.
 */
fun SpineActor.attachToContainer(actor: SpineActor, y: Float) {
    attachActor(actor, 0f, y)
}

/**
 * Stops the animations on all tracks.
 */
fun SpineActor.clearTracks() {
    clearAllTracks()
}

/**
 * The animation the task plays.
 */
val AnimationTask.animName: String
    get() = getAnimationName()

/**
 * The stick grandpa throws for the dog: a prop actor of the arena named "stick", made the first
 * time it is asked for.
 */
val GrandpaActor.fishingAction: ArenaActor
    get() {
        val arena = getArena()
        val found = arena.container.children.firstOrNull { it is ArenaActor && it.name == STICK }
        if (found != null) return found as ArenaActor
        return ArenaActor(arena).also {
            it.name = STICK
            it.setAssetName(STICK)
            it.setVisible(false)
            it.attachToScene()
        }
    }

private const val STICK = "stick"

/**
 * The depth the target is moved by from its place.
 */
var ArenaTarget.zOffset: Float
    get() = getZOffset()
    set(value) {
        setZOffset(value)
    }

/**
 * The navigation node the target stands at.
 */
var ArenaTarget.nodeId: Int
    get() = getNodeId()
    set(value) {
        setNodeId(value)
    }

fun ArenaTarget.setDirection(value: Int) {
    direction = value
}

fun ArenaTarget.setIgnoreBounds(value: Boolean) {
    isIgnoreBounds = value
}

/**
 * The model of the moment the village shows.
 */
val village.VillageArena.sceneModel: model.SceneModel
    get() = villageLandscape.context.model
