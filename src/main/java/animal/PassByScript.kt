package animal

import app.Directions
import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.tasks.CallbackTask
import app.tasks.DelayAction
import kotlin.math.abs
import kotlin.random.Random
import motion.SpeedTask

/**
 * Takes a small creature through the scene: once its skeleton is loaded it comes in from behind
 * the viewport's side at height [y] on the arena's level [level] ([place]), moves [speed] world
 * units a second playing [moveAnimation] to its stop ([stopX], in the viewport's middle third),
 * rests there for [restMs] playing [restAnimation], then goes on until it is off the viewport
 * ahead. When the script ends the creature leaves the stage ([onEnd]: it is disposed).
 */
open class PassByScript(
    id: String,
    private val speed: Float,
    private val y: Float,
    private val level: String,
    private val moveAnimation: String,
    private val restAnimation: String,
    private val restMs: LongRange
) : ScriptArenaActor(id) {
    /**
     * Puts the creature where it comes from: behind the viewport's side, facing in.
     */
    protected open fun place(actor: ArenaActor) {
        actor.direction = Directions.random()
        actor.worldY = y
        actor.setLevelId(actor.levelSet.getLevel(level))
        actor.snapToEntry()
    }

    /**
     * The world x the creature rests at.
     */
    protected open fun stopX(actor: ArenaActor): Float = actor.getStopRange().random()

    /**
     * Called when the script ends, finished or cancelled.
     */
    protected open fun onEnd(actor: ArenaActor) {
        actor.dispose()
    }

    override fun doStart() {
        val actor = getArenaActor()
        // The creature is made for its visit: its skeleton loads first.
        add(actor.createScript())
        add(CallbackTask { enter(actor) })
    }

    private fun enter(actor: ArenaActor) {
        place(actor)
        actor.setVisible(true)
        val stop = stopX(actor)
        // A stop behind the creature (a nest off the middle) makes it come from the other side.
        if ((stop - actor.worldX) * actor.directionSign < 0f) {
            actor.direction = Directions.opposite(actor.direction)
            actor.snapToEntry()
        }
        loop(moveAnimation)
        add(SpeedTask(speed, abs(stop - actor.worldX)))
        add(CallbackTask { loop(restAnimation) })
        add(DelayAction(Random.nextLong(restMs.first, restMs.last + 1)))
        add(CallbackTask { loop(moveAnimation) })
        add(SpeedTask(speed, abs(actor.getOffViewportWorldX(actor.direction) - stop)))
    }

    private fun loop(name: String) {
        val actor = getArenaActor()
        if (actor.isLoaded()) actor.playAnimation(name, loop = true)
    }

    override fun doFinish() {
        onEnd(getArenaActor())
    }
}
