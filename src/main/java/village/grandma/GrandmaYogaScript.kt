/*
 * Runs a yoga session for grandma outside winter. On each update it may insert an idle while
 * standing, chooses between the current pose and a neighbour, plays the transition to the chosen
 * pose and starts one of that pose's unused exercises. The pose field records where grandma is and
 * changes only when a transition completes. The session finishes after five exercises or when the
 * chosen pose has none left. On finish it transitions back to stand before the closing clip.
 */
package village.grandma

import app.scene.RepeatingActivity
import app.actions.ArenaTarget
import app.actions.ScriptArenaActor
import app.log.AppLogger
import app.script.Script
import app.timer.IdleTimer
import app.util.RandomUtil
import kotlin.random.Random
import rs.core.log

class GrandmaYogaScript : GrandmaBase("grandma_yoga") {

    /**
     * Counts exercises started; reaching maxExercises finishes the session.
     */
    private var exerciseCounter = 0
    /**
     * Current pose, one of POSES. Only PoseTransitionScript writes it, when its transition
     * completes.
     */
    private var pose: String = "stand"
    private val maxExercises = 5

    // Exercises are taken out of these lists once run
    private val posePlans: Map<String, MutableList<() -> ScriptArenaActor>> = mapOf(
        "stand" to mutableListOf<() -> ScriptArenaActor>(
            { StandPose() },
            { StandPoseTwo() },
            { StandPoseThree() },
            { StandPoseFour() }
        ),
        "sit" to mutableListOf<() -> ScriptArenaActor>({ SitPoseOne() }, { SitPose() }),
        "lie" to mutableListOf<() -> ScriptArenaActor>({ LieIdlePose() })
    )

    override fun isReadyToRun(): Boolean {
        return !stage.isRunning && this.locationName != "winter"
    }

    /**
     * Created on first use, so every getTarget call returns the same pinned target.
     */
    private val moveTarget by lazy {
        MoveTarget()
    }

    override fun getTarget(): ArenaTarget {
        return moveTarget
    }

    override fun canAcceptScriptRequest(baseAnim: String): Boolean = false

    override fun doFinish() {
        // The stand transition starts before the closing clip, so the session ends standing from
        // any pose.
        startActivity(PoseTransitionScript("stand"))
        playTransition("yoga/end")
    }

    override fun onStep() {
        grandma.setMode("yoga")
    }

    override fun getChanceScale(): Float {
        return 0.1f
    }

    override fun onUpdate() {
        if (pose == "stand" && Random.nextFloat() < 0.2f) {
            startActivity(IdlePose())
        }

        var currentPose = pose
        val nextPose = getNextPose(currentPose)
        log("pose=$currentPose, nextPose=$nextPose, pose.size=${posePlans.getValue(currentPose).size}, nextPose.size=${posePlans.getValue(nextPose).size}")
        // Switches pose when the current pose has no exercises left, or half the time when the
        // neighbour still has some. For example, standing with the stand list empty always moves
        // to sit.
        if (posePlans.getValue(currentPose).isEmpty() || (posePlans.getValue(nextPose).isNotEmpty() && Random.nextFloat() < 0.5f)) {
            currentPose = nextPose
        }
        val exercises = posePlans.getValue(currentPose)
        val index = RandomUtil.randomIndex(exercises)
        // Reached only when both the current pose and its neighbour are used up. The counter is
        // logged with the error.
        if (exercises.isEmpty()) {
            AppLogger.putParam("exerciseCounter", exerciseCounter)
            AppLogger.logError("No exercises to run")
            finish()
            return
        }

        // Removing the factory limits each exercise to one run per session. The transition is
        // started ahead of it so the exercise plays in the new pose.
        val exercise = exercises.removeAt(index)()
        startActivity(PoseTransitionScript(currentPose))
        startActivity(exercise)
        exerciseCounter++
        if (exerciseCounter >= maxExercises) {
            finish()
        }
    }

    override fun doStart() {
        playTransition("yoga/start")
    }

    /**
     * Clip path from pose, index and state. For example, stand, 2 and idle give
     * yoga/stand/pose_2/idle.
     */
    private fun buildAnimName(pose: String, index: Int, name: String): String =
        "yoga/$pose/pose_$index/$name"

    private open inner class IdlePose : ScriptArenaActor("idle") {
        override fun doStart() {
            playTransition("yoga/idle")
            onFinish()
        }
    }

    private open inner class PoseTransitionScript(private val nextPose: String) : ScriptArenaActor("idle") {
        override fun doStart() {
            // When the pose is unchanged, the script finishes at once and leaves pose as it is.
            if (pose == nextPose) {
                finish()
                return
            }

            // Passes through sit where needed: stand to lie plays sit/start then lie/start, and
            // lie to stand plays lie/end then sit/end. Sit goes straight to either neighbour with
            // one clip.
            when (pose) {
                "stand" -> {
                    if (nextPose == "sit" || nextPose == "lie") {
                        playTransition("yoga/sit/start")
                    }
                    if (nextPose == "lie") {
                        playTransition("yoga/lie/start")
                    }
                }
                "sit" -> if (nextPose == "stand") {
                    playTransition("yoga/sit/end")
                }
                else if (nextPose == "lie") {
                    playTransition("yoga/lie/start")
                }
                "lie" -> {
                    if (nextPose == "stand" || nextPose == "sit") {
                        playTransition("yoga/lie/end")
                    }
                    if (nextPose == "stand") {
                        playTransition("yoga/sit/end")
                    }
                }
            }

            // pose changes only once the transition completes, so checks made while it plays still
            // see the old pose.
            onAddCompletion {
                pose = nextPose
            }
            onFinish()
        }
    }

    private abstract inner class GrandmaYogaScriptBase(
        private val poseName: String,
        private val index: Int
    ) : RepeatingActivity() {
        protected fun playAnim(state: String) {
            playTransition(buildAnimName(
                poseName,
                index,
                state
            ))
        }
    }

    /**
     * Shared shape for plain steps: a start clip, an idle clip on each update and an end clip on
     * finish.
     */
    private abstract inner class YogaStepBase(pose: String, index: Int) : GrandmaYogaScriptBase(pose, index) {
        override fun doFinish() {
            playAnim("end")
        }

        override fun onUpdate() {
            playAnim("idle")
        }

        override fun doStart() {
            playAnim("start")
        }
    }

    private inner class StandPose : GrandmaYogaScriptBase("stand", 1) {
        init {
            setChanceScale(0.2f)
            setMinRepeats(2)
        }

        override fun doFinish() {
            playAnim("end")
        }

        override fun onUpdate() {
            // The idle clip name takes a suffix from IdleTimer's label for its current value.
            playAnim("idle_" + IdleTimer.label(IdleTimer.value()))
        }

        override fun doStart() {
            playAnim("start")
        }
    }

    private inner class SitPoseOne : YogaStepBase("sit", 1) {
        init {
            setChanceScale(0.7f)
            setMinRepeats(1)
        }
    }

    private inner class SitPose : GrandmaYogaScriptBase("sit", 2) {
        init {
            setChanceScale(0.5f)
            setMinRepeats(1)
        }

        override fun doFinish() {
            playAnim("end")
        }

        override fun onUpdate() {
            playAnim("idle")
            // On half the updates, the three fatality clips also play after the idle clip, in the
            // order start, idle, end.
            if (Random.nextFloat() < 0.5f) {
                playAnim("fatality/start")
                playAnim("fatality/idle")
                playAnim("fatality/end")
            }
        }

        override fun doStart() {
            playAnim("start")
        }
    }

    private inner class StandPoseTwo : YogaStepBase("stand", 2) {
        init {
            setChanceScale(0.8f)
            setMinRepeats(2)
        }
    }

    private inner class StandPoseThree : YogaStepBase("stand", 3) {
        init {
            setChanceScale(0.9f)
            setMinRepeats(1)
        }
    }

    private inner class StandPoseFour : YogaStepBase("stand", 4) {
        init {
            setChanceScale(0.9f)
            setMinRepeats(1)
        }
    }

    private open inner class LieIdlePose : RepeatingActivity() {
        override fun onUpdate() {
            playTransition("yoga/lie/idle")
        }

        /**
         * Chance scale and minimum repeats are set when this exercise starts, whereas the other
         * exercises set theirs on construction.
         */
        override fun doStart() {
            setChanceScale(0.5f)
            setMinRepeats(2)
        }
    }

    private inner class MoveTarget : ArenaTarget() {

        init {
            // Faces direction 52 and stays pinned; its node provider is the enclosing yoga script.
            setDirection(52)
            setPinned(true)
        }

        override fun getNodeProvider(): Script = this@GrandmaYogaScript
    }

    companion object {
        private val POSES = arrayOf("stand", "sit", "lie")

        // Steps to a neighbouring pose; the first and last poses can only step inwards
        private fun getNextPose(pose: String): String {
            // check throws IllegalStateException for a name outside POSES.
            val index = POSES.indexOf(pose)
            check(index != -1)
            val direction = if (Random.nextFloat() < 0.5f) 1 else -1
            val step = when (index) {
                0 -> 1
                POSES.size - 1 -> -1
                else -> direction
            }

            // Because the end poses only step inwards, the sum stays in range and the modulo never
            // wraps. Sit, at index 1, gives stand or lie with equal chance.
            return POSES[(index + step) % POSES.size]
        }
    }
}
