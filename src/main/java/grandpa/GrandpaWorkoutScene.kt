/*
 * Drives a grandpa exercise scene: onStart picks a queued animation sequence from the season and
 * workoutType, and onActivate picks the outfit. Routines are built by queuing AnimationScript,
 * turn and custom callback steps, so queue order is playback order. WheelSpin and the two moonwalk
 * callbacks play clips on track 0, and the moonwalk ones also move the actor along x from the
 * track's progress. MoonwalkRight records the start offset that MoonwalkLeft walks back to, so
 * they must run in that order. The arena pose comes from PoseLayout, built lazily on the first
 * getTarget call, so the season must be set before then for the autumn layout to apply.
 */
package grandpa

import app.actions.ArenaTarget
import spine.actor.SpineActor.InertiaMode
import character.ActorScripts
import chance.WeightedChoice
import geom.UnitValue
import orientation.Directions
import rs.core.MpLogger
import rs.lib.mp.spine.SpineTrackEntry
import script.ScriptResult
import seasons.SeasonProvider.WorkoutType
import tasks.AnimationScript
import tasks.SomeCallback
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class GrandpaWorkoutScene(
    val workoutType: Int,
) :
    PlaceSceneBase("grandpa_workout") {

    /**
     * Only "autumn" changes behaviour in the shown code: it selects pose node 0, the flowers
     * outfit and the slope warm-up in place of the workoutType routine.
     */
    private var season: String? = null
    /**
     * Shared by both moonwalk callbacks; each start assigns it before update reads it, so update
     * before start would throw.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Start position of the moonwalk, captured by MoonwalkRight.start and reused unchanged by
     * MoonwalkLeft as the point to return to.
     */
    private var offset = UnitValue()
    fun getSeason(): String? = season

    /**
     * Animations for which getWalkAnimation answers "rotation/0" instead of the base walk
     * animation.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_levetation/start",
    )

    /**
     * Chooses the arena node and offset once, at construction. Example for the default branch:
     * with m = 0.3 and spot 9 lying (10, 4) from spot 5, the x offset is 3 and the z offset 1.2.
     */
    private inner class PoseLayout : ArenaTarget() {
        init {
            // The random draw runs only when workoutType is 2, because && short-circuits;
            // otherwise no number is consumed here.
            val isPlank = workoutType == 2 && stats.nextInt(2) == 0
            val pose = when {
                season == "autumn" -> {
                    // Z offset is a quarter of the difference between the second coordinates of
                    // spots 0 and 2, e.g. 40 and 20 give 5.
                    setZOffset((spots.get(0).position.values()[1] - spots.get(2).position.values()[1]) * .25f)
                    0
                }

                isPlank -> 8
                stats.nextInt(2) == 0 -> 9
                else -> {
                    // m falls in [0.2, 0.5), so the pose sits 20 to 50 percent of the way from
                    // spot 5 toward spot 9.
                    val m = .2f + stats.nextFloat() * .3f
                    val shift = spots.get(9).position.minus(spots.get(5).position).times(m)
                    setXOffset(shift.values()[0])
                    this.setZOffset(shift.values()[1])
                    5
                }
            }
            setNodeId(pose)
            snap = 1
        }

        override fun getScene(): ScriptResult = this@GrandpaWorkoutScene
    }

    /**
     * Plays a wheel roll on track 0: the start clip, then |count| idle clips, then the finish
     * clip. Count 0 gives start and finish only, and a negative count spins as many times as its
     * magnitude.
     */
    private inner class WheelSpin(private val count: Int) : SomeCallback() {
        private val label = "wheel($count)"

        override fun start() {
            // Inertia is switched on, and velocity components 0 and 2 are reset from a zero
            // UnitValue before any clip plays.
            sceneController.inertia = InertiaMode.INERTIA
            val velocity = sceneController.velocity
            val zero = UnitValue(0f)
            velocity.values()[0] = zero.values()[0]
            velocity.values()[2] = zero.values()[1]
            tracks.play(0, "fitness/wheel/wheel_start", false)
            for (i in 1..count.absoluteValue) {
                tracks.play(0, "fitness/wheel/wheel_idle", false, true)
            }
            tracks.play(0, "fitness/wheel/wheel_finish", false, true)
        }

        /**
         * Moves the clips forward on track 0 by the frame delta f1.
         */
        override fun update(f1: Float) {
            advanceTrack(0, f1)
        }

        override fun label(): String = label
    }

    /**
     * Second half of the moonwalk: it reuses offset from MoonwalkRight and moves the actor from
     * offset + 70 back to offset.
     */
    private inner class MoonwalkLeft : SomeCallback() {
        private val label = "moonwalkL"
        private fun finishMoonwalk(
            scene: GrandpaWorkoutScene,
            self: MoonwalkLeft
        ) {
            scene.setOffsetAt(1)
            self.done()
        }

        override fun start() {
            // moon_walk and then rotation/0 play on track 0. When rotation/0 completes, offset
            // slot 1 is applied and this callback is marked done.
            trackMoonwalk = checkNotNull(tracks.play(0, "fitness/moon_walk", false, true))
            val rotation = checkNotNull(tracks.play(0, "rotation/0", false, true))
            rotation.runOnComplete {
                finishMoonwalk(
                    this@GrandpaWorkoutScene,
                    this
                )
            }
        }

        override fun update(f1: Float) {
            val end = offset + UnitValue(70f, 0f)
            val progress =
                min(
                    max(trackMoonwalk.trackTime / (trackMoonwalk.trackTime + trackMoonwalk.trackRemainingTime), 0f),
                    1f
                )
            // progress is elapsed time over total track time, clamped to [0, 1]. At 0.25 with
            // offset x 100, end is 170 and worldX is 170 + (100 - 170) * 0.25 = 152.5.
            actor!!.worldX = end.values()[0] + (offset.values()[0] - end.values()[0]) * progress
        }

        override fun label(): String = label
    }

    /**
     * First half of the moonwalk: it records the actor position and slides the actor 70 units
     * toward larger x over the moon_walk clip.
     */
    private inner class MoonwalkRight : SomeCallback() {
        private val label = "moonwalkR"
        private fun finishMoonwalk(
            scene: GrandpaWorkoutScene,
            self: MoonwalkRight
        ) {
            scene.setOffsetAt(2)
            self.done()
        }

        override fun start() {
            // Must be captured before the clip starts, because MoonwalkLeft reads this same value
            // later.
            offset = actorPosition()
            trackMoonwalk = checkNotNull(tracks.play(0, "fitness/moon_walk", false))
            val rotation = checkNotNull(tracks.play(0, "rotation/0", false, true))
            // When rotation/0, played after moon_walk, completes, offset slot 2 is applied and the
            // callback is marked done.
            rotation.runOnComplete {
                finishMoonwalk(
                    this@GrandpaWorkoutScene,
                    this
                )
            }
            val velocity = sceneController.velocity
            val zero = UnitValue(0f)
            velocity.values()[0] = zero.values()[0]
            velocity.values()[2] = zero.values()[1]
        }

        override fun update(f1: Float) {
            val end = offset + UnitValue(70f, 0f)
            val progress =
                min(
                    max(trackMoonwalk.trackTime / (trackMoonwalk.trackTime + trackMoonwalk.trackRemainingTime), 0f),
                    1f
                )
            // At progress 0.5 with offset x 100, worldX is 100 + 70 * 0.5 = 135.
            actor!!.worldX = offset.values()[0] + (end.values()[0] - offset.values()[0]) * progress
        }

        override fun label(): String = label
    }

    /**
     * lazy defers PoseLayout construction, and its random choices, to the first getTarget call.
     */
    private val poseLazy = lazy { PoseLayout() }

    private fun playLotos() {
        // The position variant needs a 50 percent draw and MpLogger.rd false; otherwise the face
        // variant plays.
        if (Random.nextFloat() < 0.5f && !MpLogger.rd) {
            queueCallback(AnimationScript("fitness/lotos_position_start"))
            // nextInt(4, 6) excludes the upper bound, so this gives 4 or 5 idle loops.
            repeat(stats.nextInt(4, 6)) {
                queueCallback(AnimationScript("fitness/lotos_position_idle", true))
            }
            queueCallback(AnimationScript("fitness/lotos_position_finish", true))
            return
        }
        queueCallback(AnimationScript("fitness/lotos_face_start"))
        repeat(stats.nextInt(4, 6)) {
            queueCallback(AnimationScript("fitness/lotos_face_idle", true))
        }
        // Levitation has an 80 percent chance and uses 1 or 2 middle loops; otherwise one extra
        // idle loop plays.
        if (Random.nextFloat() < 0.8f) {
            queueAnimation("fitness/lotos_face_levetation/start")
            repeat(Random.nextInt(1, 3)) {
                queueAnimation("fitness/lotos_face_levetation/default")
            }
            queueAnimation("fitness/lotos_face_levetation/end")
        } else {
            queueCallback(AnimationScript("fitness/lotos_face_idle", true))
        }
        queueCallback(AnimationScript("fitness/lotos_face_finish", true))
    }

    /**
     * Autumn replacement for the workoutType routine: a zero-count WheelSpin (start and finish
     * clips only) followed by the slopes clip.
     */
    private fun playSlopeWarmup() {
        queueCallback(WheelSpin(0))
        queueCallback(AnimationScript("fitness/slopes"))
    }

    /**
     * Speed factor per animation name, installed in onStart. Wheel idle gives 2.2 and wheel start
     * 0.55. Wheel finish gives 2.2 while f is below 0.6 and 0 from there. Any other name gives
     * NaN.
     */
    private fun wheelSpeed(s: String, f: Float): Float {
        return when (s) {
            "fitness/wheel/wheel_idle" -> 2.2f
            "fitness/wheel/wheel_start" -> 0.55f
            "fitness/wheel/wheel_finish" -> if (f < 0.6f) 2.2f else 0f
            else -> Float.NaN
        }
    }

    override fun getTarget(): ArenaTarget = poseLazy.value

    override fun getWalkAnimation(walkAnim: String, backward: Boolean): String? {
        // Walk requests naming one of animNames are answered with rotation/0.
        if (animNames.contains(walkAnim)) {
            return "rotation/0"
        }
        return super.getWalkAnimation(walkAnim, backward)
    }

    /**
     * Picks one of seven routines with equal weights, then adds a 60 percent chance of sweat and
     * always ends with the breathing clip.
     */
    private fun playCombinedRoutine() {
        val actions = arrayOf(
            .1f to { pressRoutine() },
            .1f to { plankRoutine() },
            .1f to { slopesRoutine() },
            .1f to { wheelRoutine() },
            .1f to { sitUpRoutine() },
            .1f to { moonwalkRoutine() },
            .1f to { headstandRoutine() },
        )
        // run one routine picked by weight
        WeightedChoice(actions).pick().invoke()
        if (Random.nextFloat() < 0.6f) {
            queueCallback(AnimationScript("mini_scene/sweat"))
        }
        queueCallback(AnimationScript("fitness/breath_after_workout", true))
    }

    private fun headstandRoutine() {
        queueCallback(ActorScripts.Turn(Directions.direction()))
        queueCallback(AnimationScript("fitness/headstand"))
    }

    /**
     * Turns to a random direction, then plays press start, 3 to 6 repetitions and finish.
     */
    private fun pressRoutine() {
        queueCallback(ActorScripts.Turn(Directions.direction()))
        queueCallback(AnimationScript("fitness/press_start"))
        repeat(stats.nextInt(3, 7)) {
            queueCallback(AnimationScript("fitness/press_anmation", true))
        }
        queueCallback(AnimationScript("fitness/press_finish", true))
    }

    private fun plankRoutine() {
        queueCallback(ActorScripts.Turn(Directions.direction()))
        queueCallback(AnimationScript("fitness/workout_plank_start"))
        // Gives 2 to 9 plank idle loops.
        repeat(stats.nextInt(2, 10)) {
            queueCallback(AnimationScript("fitness/workout_plank_idle", true))
        }
        queueCallback(AnimationScript("fitness/workout_plank_finish", true))
    }

    private fun slopesRoutine() {
        queueCallback(ActorScripts.Turn(Directions.direction()))
        queueCallback(AnimationScript("fitness/slopes"))
    }

    /**
     * Spins 1 or 2 times facing direction 2, then the same count facing direction 1. runPending
     * blocks set inertia on before the turn and spin steps and off after them.
     */
    private fun wheelRoutine() {
        val spins = Random.nextInt(1, 3)
        runPending {
            sceneController.inertia = InertiaMode.INERTIA
        }
        queueCallback(ActorScripts.Turn(2))
        queueCallback(WheelSpin(spins))
        queueCallback(ActorScripts.Turn(1))
        queueCallback(WheelSpin(spins))
        runPending {
            sceneController.inertia = InertiaMode.NO_INERTIA
        }
    }

    private fun sitUpRoutine() {
        queueCallback(ActorScripts.Turn(Directions.direction()))
        queueCallback(AnimationScript("fitness/sit_up1"))
    }

    /**
     * MoonwalkRight must precede MoonwalkLeft, because Left returns to the offset that Right
     * records.
     */
    private fun moonwalkRoutine() {
        queueCallback(ActorScripts.Turn(1))
        queueCallback(MoonwalkRight())
        queueCallback(MoonwalkLeft())
    }

    /**
     * Plays workout_1 to workout_4 in order, each after a turn to a random direction. From the
     * second clip on, sweat follows with a 60 percent chance (a draw above 0.4).
     */
    private fun playWorkoutSequence() {
        (0..3).toList().forEachIndexed { i, seq ->
            queueCallback(ActorScripts.Turn(Directions.direction()))
            when (seq) {
                0 -> queueCallback(AnimationScript("fitness/workout_1"))
                1 -> queueCallback(AnimationScript("fitness/workout_2"))
                2 -> queueCallback(AnimationScript("fitness/workout_3"))
                3 -> queueCallback(AnimationScript("fitness/workout_4"))
            }
            if (i >= 1 && stats.nextFloat() > 0.4f) {
                queueCallback(AnimationScript("mini_scene/sweat"))
            }
        }
        queueCallback(AnimationScript("fitness/breath_after_workout", true))
    }

    /**
     * Lotus animations are never skipped; every other name follows the base rule.
     */
    override fun isAnimationSkipped(baseAnim: String): Boolean {
        if (listOf(
                "fitness/lotos_face_finish",
                "fitness/lotos_position_start",
                "fitness/lotos_position_idle",
                "fitness/lotos_position_finish",
                "fitness/lotos_face_start",
                "fitness/lotos_face_idle",
                "fitness/lotos_face_levetation/start",
                "fitness/lotos_face_levetation/default",
                "fitness/lotos_face_levetation/end",
            ).contains(baseAnim)
        ) {
            return false
        }
        return super.isAnimationSkipped(baseAnim)
    }

    /**
     * Autumn forces the flowers outfit. Otherwise the season provider's workout type maps to the
     * default skin, cloth/sport or cloth/sport2.
     */
    override fun onActivate() {
        actor!!.overrideAnim = when {
            season == "autumn" -> "cloth/naked_flowers"
            else -> when (getSeasonProvider().workoutType) {
                WorkoutType.NAKED -> actor!!.defaultSkin()
                WorkoutType.HEADBAND -> "cloth/sport"
                WorkoutType.WINTER_HAT -> "cloth/sport2"
            }
        }
    }

    /**
     * The speed factor is installed before any routine is queued. A workoutType outside 0..2
     * queues nothing here, and onUpdate runs after queuing unless autumn returned early.
     */
    override fun onStart() {
        arenaActor.setSpeedFactor(this@GrandpaWorkoutScene::wheelSpeed)
        if (season == "autumn") {
            playSlopeWarmup()
            return
        }
        when (workoutType) {
            0 -> playWorkoutSequence()
            1 -> playCombinedRoutine()
            2 -> playLotos()
        }
        onUpdate()
    }

    fun setSeason(value: String?) {
        season = value
    }

    companion object

}
