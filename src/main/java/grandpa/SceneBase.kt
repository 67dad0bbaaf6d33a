package grandpa

import game.skate.WalkAnimations
import script.Script
import village.VillageArena
import village.grandma.Grandma

/**
 * A scene of grandpa with a partner (H13): it reads the village ([world], [grandma], the
 * season) and is told every tick ([onStep], in ms); [setUp] readies grandpa, [tearDown] lets go.
 */
abstract class SceneBase(id: String) : WalkAnimations(id) {
    val world: VillageArena
        get() = getVillageArena()

    val grandma: Grandma
        get() = world.grandma

    val currentSeason: String
        get() = getSeason()

    /**
     * Whether grandpa is on his way somewhere (walking under a script of his).
     */
    val navigation: SceneNavigation
        get() = SceneNavigation(human)

    /**
     * Called every tick with the ms passed.
     */
    open fun onStep(l: Long) {}

    override fun doTick(seconds: Float) {
        super.doTick(seconds)
        onStep((seconds * 1000f).toLong())
    }

    /**
     * Readies grandpa for the scene: he stops, is shown and his extra tracks are cleared.
     */
    protected fun setUp() {
        human.vx = 0f
        human.isVisible = true
        for (i in 1 until 5) human.clearAnimationTrack(i)
    }

    /**
     * Lets go of the scene: grandpa stands idle.
     */
    protected fun tearDown() {
        human.standIdle()
    }

    /**
     * Runs [block] with this scene when the steps queued before it are done.
     */
    fun runPending(block: (Script) -> Unit) {
        queueCallback(block)
    }
}

/**
 * Whether the human is walking somewhere.
 */
class SceneNavigation(private val human: game.skate.HumanActor) {
    val isRunning: Boolean
        get() = human.isMoving()
}
