package app.moves

import app.tasks.ScriptAction
import game.skate.HumanActor
import kotlin.random.Random

/**
 * The human stands idle for a moment ([ms], by default 1 to 3 s at random).
 */
open class PauseAction(private val ms: Long = 1000L + Random.nextLong(2000L)) : ScriptAction() {
    private var left = 0f

    override val name: String
        get() = "pause"

    override fun doStart() {
        (script.getArenaActor() as HumanActor).standIdle()
        left = ms / 1000f
    }

    override fun doTick(f: Float) {
        left -= f * script.speedFactor
        if (left <= 0f) finish()
    }

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
