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
        runScript(SkyFlightScript())
    }

    /**
     * One flight of this actor across the sky.
     */
    fun createFlight(): FlyAcrossAction = FlyAcrossAction(speed, altitude, depth, "fly")

    /**
     * Goes on with the flight loop after a flight or a scene: the next flight comes after a pause.
     */
    fun flyAgainLater() {
        if (isDisposed) return
        val script = ScriptArenaActor("${name}_pause")
        script.add(DelayAction(Random.nextLong(pauseRangeMs.first, pauseRangeMs.last + 1)))
        runScript(script) {
            if (!it.isCancelled) flyAcross()
        }
    }
}

/**
 * A [SkyActor] flies across the sky once (the witch, Baba Yaga, the dragon...); unless cancelled,
 * its flight loop goes on after it.
 */
class SkyFlightScript : ScriptArenaActor("sky_flight") {
    private val sky: SkyActor
        get() = getArenaActor() as SkyActor

    override fun doStart() {
        add(sky.createFlight())
    }

    override fun doFinish() {
        if (!isCancelled) sky.flyAgainLater()
    }
}
