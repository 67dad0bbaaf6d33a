package app.pets.scenes

import app.actions.ArenaTarget
import app.actions.ScriptArenaActor
import app.dog.ScriptBase
import grandpa.GrandpaActor2
import app.dog.DogActor
import grandpa.GrandpaActor
import kotlin.random.Random

/**
 * Grandpa plays with the [dog] with a stick, at the place grandpa stands when the game begins
 * ([sceneX], [sceneZ], facing [direction]). The game goes round by round (the subclass picks each
 * round's variant); once the countdown of rounds has run out ([isStepReady]) each actor plays its
 * end steps and its script finishes. [stickBase] names the game (the interaction both actors are
 * in).
 */
abstract class StickSceneBase(
    val stickBase: String,
    protected val grandpa: GrandpaActor,
    protected val dog: DogActor,
) : SwingsBase(grandpa, dog) {
    /**
     * The world x of the game: grandpa's place.
     */
    var sceneX = 0f
        private set

    /**
     * The depth of the game: grandpa's.
     */
    var sceneZ = 0f
        private set

    private var sceneDirection = 2

    /**
     * The way grandpa faces in the game (1 left, 2 right); the dog faces him.
     */
    val direction: Int
        @JvmName("directionValue") get() = sceneDirection

    fun getDirection(): Int = sceneDirection

    fun getX(): Float = sceneX

    private var startY = 0f

    /**
     * The height above the ground the stick shows at.
     */
    fun setStartY(value: Float) {
        startY = value
    }

    /**
     * Whether the dog is running for the stick in this round.
     */
    protected var running = false

    private var rounds = Random.nextInt(MIN_ROUNDS, MAX_ROUNDS + 1)

    /**
     * Plays [value] rounds before the game ends.
     */
    fun setRounds(value: Int) {
        rounds = value
    }

    private var countdownStart = 0
    private var countdown = rounds

    /**
     * The number of rounds a countdown of the game starts with.
     */
    protected fun initialCountdown(): Int = rounds

    /**
     * Starts a countdown of [value] rounds from the current round.
     */
    protected fun setCountdown(value: Int) {
        countdownStart = halfCounter
        countdown = value
    }

    /**
     * Whether the countdown has run out: the actors play their end steps this round.
     */
    protected fun isStepReady(): Boolean = halfCounter >= countdownStart + countdown

    override fun getName(): String = stickBase

    /**
     * Starts the game where grandpa stands now; the first round is grandpa's.
     */
    fun begin() {
        sceneX = grandpa.worldX
        sceneZ = grandpa.worldZ
        sceneDirection = grandpa.direction
        countdownStart = 0
        countdown = rounds
        grandpa.fishingAction.worldY = startY
        advanceCounter(1)
    }

    /**
     * The activity grandpa (and the dog) go to: the game's name.
     */
    val targetLabel: String
        get() = stickBase

    /**
     * Readies the game where grandpa stands now, as [prepare] and [begin] do.
     */
    fun start() {
        prepare()
        begin()
    }

    /**
     * Grandpa's script of the game: his part ([GrandpaRole]) round by round. When it starts the
     * dog is given its part too ([DogRole]).
     */
    protected open fun createScript(): GrandpaActor2 = object : GrandpaActor2(stickBase) {
        override fun onStart() {
            dog.runScript(object : ScriptBase(stickBase) {
                override fun onStart() {
                    addTrack(DogRole())
                }
            })
            add(GrandpaRole())
        }
    }

    /**
     * The target at the game's place that runs the game's script on grandpa.
     */
    inner class Action : ArenaTarget() {
        init {
            x = sceneX
            z = sceneZ
            ignoreBounds = true
            setScriptFactory { this@StickSceneBase.createScript() }
        }
    }

    /**
     * Ends the script [s] of this actor.
     */
    protected fun finishScript(s: ScriptArenaActor) {
        s.finish()
    }

    /**
     * Ends grandpa's game script, and the partner's script [s] with it.
     */
    protected fun finishGrandpaScript(s: ScriptArenaActor) {
        grandpa.finishCurrentScript()
        s.finish()
    }

    /**
     * Grandpa reacts to the double take: he laughs.
     */
    protected fun addReactionSteps(s: ScriptArenaActor) {
        s.playAnimation(GRANDPA_LAUGH)
    }

    /**
     * The dog brings the stick back once more after the double take.
     */
    protected fun addReturnSteps(s: ScriptArenaActor) {
        s.playAnimation(DOG_RUN_BACK)
    }

    /**
     * The actor leaves the game once its queued steps are done.
     */
    protected fun addEndSteps(s: ScriptArenaActor) {
        s.queueCallback { running = false }
        s.extractAI()
    }

    private companion object {
        const val MIN_ROUNDS = 3
        const val MAX_ROUNDS = 6
        const val GRANDPA_LAUGH = "dog/stick_play/laugh"
        const val DOG_RUN_BACK = "grandpa/stick_play/run_back_with_stick"
    }
}
