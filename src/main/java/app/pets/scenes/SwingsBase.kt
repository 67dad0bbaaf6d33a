/*
 * Shares a half-step counter and stage accessors between the two actors of a swing scene.
 * Subclasses read halfCounter and override updateState, which advanceCounter runs once per pair of
 * calls.
 */
package app.pets.scenes

import actions.DualActorAction
import actions.DualActorAction.StartMode
import village.VillageArena
import app.scene.VillageLandscape
import layout.LayoutProvider
import model.SceneModel
import spine.actor.SpineActor

abstract class SwingsBase (actorA: SpineActor, actorB: SpineActor, startNow: StartMode = StartMode.BOTH) : DualActorAction(actorA, actorB, startNow) {

    /**
     * The cast throws if actorA's landscape is not a VillageLandscape.
     */
    val landscape: VillageLandscape = actorA.landscape as VillageLandscape
    protected var counter = -1
        private set

    protected val halfCounter
        get() = counter / 2

    val sceneModel: SceneModel
        get() = stage.sceneModel

    val sceneView: LayoutProvider
        get() = stage.layoutProvider

    val stage: VillageArena
        get() = landscape.arena

    protected open fun updateState() {

    }

    protected fun advanceCounter(value: Int) {
        counter = value
        // Passing 1000 throws IllegalStateException. The counter is already stored when that
        // happens.
        check(value <= 1000) { "counter=${counter}" }
        // Only even values trigger updateState. For example, 4 and 5 both give halfCounter 2, and
        // the state is updated only at 4.
        if (value % 2 == 0) {
            updateState()
        }
    }
}
