package app.pig.scene

import app.actions.Level.LevelId
import app.tasks.CallbackTask
import app.tasks.PlayAnimationTask
import app.tasks.ScriptAction
import app.tasks.ScriptTask
import rs.lib.mp.spine.SpineObject
import script.Script
import village.Animal
import village.AnimalScript
import village.Pose
import village.VillageArena

// Helpers of the pig's scripts (H15).

/**
 * The village pig.
 */
typealias PigActor = pig.PigActor

/**
 * The village arena the script's animal lives in.
 */
internal fun AnimalScript.getArena(): VillageArena = actorRuntime as VillageArena

internal fun VillageArena.getPig(): PigActor = pig

/**
 * The animal running the script.
 */
internal fun AnimalScript.getActor(): Animal = getAnimal()

/**
 * Queues the animation [name], played once; the next step starts when it completes.
 */
internal fun AnimalScript.playAnimation(name: String) {
    add(PlayAnimationTask(name))
}

/**
 * Queues the step [action].
 */
internal fun AnimalScript.addTask(action: ScriptAction) {
    add(action)
}

/**
 * Queues [script], run on the animal as a step of this script.
 */
internal fun AnimalScript.addScript(script: Script) {
    add(ScriptTask(script))
}

/**
 * Queues [callback], run when the steps queued before it are done.
 */
internal fun AnimalScript.enqueue(callback: () -> Unit) {
    add(CallbackTask { callback() })
}

/**
 * Queues the animal's change to [pose].
 */
internal fun AnimalScript.playPose(pose: Pose) {
    add(getAnimal().createPoseAction(pose))
}

/**
 * The queued steps make up the whole script: it finishes after the last of them.
 */
internal fun AnimalScript.startSequence() {
    autoFinish = true
}

/**
 * The pig's skeleton.
 */
internal fun PigActor.getSkeleton(): SpineObject = spineObject

internal fun Animal.setPose(pose: Pose) {
    targetPose = pose
}

/**
 * Whether the pig has been brought into the arena.
 */
internal fun PigActor.isSpawned(): Boolean = isActivated()

/**
 * Brings the pig into the arena.
 */
internal fun PigActor.spawn() {
    activateActor()
}

/**
 * The animal leaves the activity it was in.
 */
internal fun Animal.exit() {
    finishActivityIfAny()
}
