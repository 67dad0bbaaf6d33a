package interaction

import app.Directions
import app.actions.ScriptArenaActor
import app.pets.scenes.SwingsBase
import app.pets.scenes.extractAI
import spine.actor.SpineActor
import kotlin.random.Random

/**
 * A scene two actors play together round by round, taking turns as the pets' scenes do: the first
 * actor ([actorA], grandpa, or grandma with the cat) plans its part of a round on odd counts, the
 * partner ([actorB]) on even ones. Round 0 opens the scene ([openRound]), rounds up to [rounds]
 * are its body ([playRound]), and then each actor plays its ending ([closeRound]) and goes back to
 * its own life. The steps' [first] tells whose part is queued.
 */
abstract class RoundsInteraction(
    actorA: SpineActor,
    actorB: SpineActor,
    private val name: String,
    minRounds: Int = 3,
    maxRounds: Int = 6,
) : SwingsBase(actorA, actorB) {
    /**
     * The number of body rounds, picked once.
     */
    protected val rounds = Random.nextInt(minRounds, maxRounds + 1)

    private var sceneDirection = Directions.RIGHT

    override fun getName(): String = name

    /**
     * The way the first actor faces in the scene (1 left, 2 right); the partner faces it.
     */
    fun getDirection(): Int = sceneDirection

    /**
     * How far (world units, scaled) the partner stands from the first actor.
     */
    protected open val distance: Float
        get() = 120f

    /**
     * Puts both actors, visible, in the middle of the view, [distance] apart and facing each other.
     */
    override fun prepare() {
        super.prepare()
        val first = actorA as app.actions.ArenaActor
        sceneDirection = if (Random.nextBoolean()) Directions.LEFT else Directions.RIGHT
        first.worldX = first.getStopRange().random()
        first.direction = sceneDirection
        first.isVisible = true
        actorB.worldX = first.worldX + Directions.sign(sceneDirection) * distance * first.projectionScale
        actorB.worldZ = first.worldZ
        actorB.direction = Directions.opposite(sceneDirection)
        actorB.isVisible = true
    }

    override fun addGrandpaSteps(s: ScriptArenaActor) {
        if (counter % 2 == 0) return
        advanceCounter(counter + 1)
        queueRound(s, true)
    }

    override fun addPartnerSteps(s: ScriptArenaActor) {
        if (counter % 2 != 0) return
        advanceCounter(counter + 1)
        queueRound(s, false)
    }

    private fun queueRound(s: ScriptArenaActor, first: Boolean) {
        when {
            halfCounter == 0 -> openRound(s, first)
            halfCounter > rounds -> {
                closeRound(s, first)
                s.extractAI()
            }
            else -> playRound(s, first, halfCounter)
        }
    }

    /**
     * Queues the opening steps of the first actor's part or the partner's on [s].
     */
    protected abstract fun openRound(s: ScriptArenaActor, first: Boolean)

    /**
     * Queues the steps of round [round] (1 to [rounds]).
     */
    protected abstract fun playRound(s: ScriptArenaActor, first: Boolean, round: Int)

    /**
     * Queues the ending steps.
     */
    protected abstract fun closeRound(s: ScriptArenaActor, first: Boolean)
}
