package app.actors

import app.actions.Arena
import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.tasks.DelayAction
import kotlin.random.Random

/**
 * An actor that crosses the sky again and again: each flight is followed by a pause of
 * [pauseRangeMs], until the actor is reset or disposed.
 */
open class SkyActor(
    arena: Arena,
    actorName: String,
    private val speed: Float,
    private val altitude: Float,
    private val depth: Float,
    private val pauseRangeMs: LongRange
) : ArenaActor(arena) {
    init {
        name = actorName
        setAssetName(actorName)
    }

    /**
     * Starts the flight loop; a reset (script cancel) ends it.
     */
    fun flyAcross() {
        if (isDisposed) return
        val script = ScriptArenaActor("${name}_fly")
        script.add(FlyAcrossAction(speed, altitude, depth, "fly"))
        script.add(DelayAction(Random.nextLong(pauseRangeMs.first, pauseRangeMs.last + 1)))
        runScript(script) {
            if (!it.isCancelled) flyAcross()
        }
    }
}
