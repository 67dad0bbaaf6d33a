/*
 * Runs a trip to the well. Grandpa either starts placed at point 33 or leaves home through door 1
 * and runs there. He then plays the water-drawing animation while the well's own spine animation
 * is kept at the same track time. Afterwards he walks to point 2 and enters home with
 * well-specific animations, leaving the door open. Bucket step sounds come from the arena's track
 * events between the subscribe in onStart and the unsubscribe in onFinish. The drawing task plays
 * its sounds from spine events on track 5, and getActivityLabel switches the walk animation by
 * distance and bucket state.
 */
package grandpa

import app.actions.FinishAction
import chance.Dice
import geom.Point2
import movement.ArriveTask
import movement.WalkToPointTask
import naming.NameSeries
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import tasks.ScriptTask

class GrandpaWell : GrandpaActor2("grandpa_well") {
    private val enabled = true

    private fun resolveWaterTarget(): SpineActor {
        return activateActor().sceneEffects.actor
    }

    private fun onStepStart(step: Int) {
        // Steps 0 and 1 both map to the first bucket sound and step 3 maps to the third; the sound
        // file is the name plus .ogg.
        val index = if (step == 0) 0 else step - 1
        getActorStates().play(bucketAnims[index] + ".ogg", volume = 0.1f)
    }

    override fun getActivityLabel(distance: Float, forward: Boolean): String? {
        // Well animations replace only the walk speed; other speeds use the base label.
        if (arenaActor.getSpeed() != "walk") {
            return super.getActivityLabel(distance, forward)
        }
        // Forward: e.g. distance 15 with depth value 1 gives the empty-bucket walk, and distance
        // 20 or more gives the 45-degree diagonal walk. Backward always gives the diagonal walk
        // from 45.
        return if (forward) {
            if (distance < 20.0f) {
                if (getDepthValue() == 1) "well/walk_empty_bucket" else "well/walk_full_bucket"
            } else {
                "well/diagonal_walk_45"
            }
        } else {
            "well/diagonal_walk_from_45"
        }
    }

    override fun onFinish() {
        // Pairs with the subscribe at the end of onStart.
        getArena().getTrackEvents().unsubscribe(::onStepStart)
    }

    override fun onStart() {
        setTilt(0.0f)
        // Flag 1 skips leaving home and starts directly at the well point.
        if (hasFlag(1)) {
            setDirection2(1)
            placeAtPoint(33)
        } else {
            exitHome(1)
            // Not turning at the end keeps the facing he arrives with for the take-water
            // animation.
            addTaskActor(WalkToPointTask(33).also { task ->
                task.setRunning(true)
                task.setTurnAtEnd(false)
            })
        }
        addTaskActor(TakeWaterAction())
        addTaskActor(WalkToPointTask(2))
        addTaskActor(ArriveTask())
        // Enters home with the well animation pair and leaves the door open.
        addTaskActor(GrandpaActor.HomeEntryTask(getGrandpa()).also { task ->
            task.setCloseDoor(false)
            task.setAnimationPair(Pair("well/home_in_45", "open_home_in_well"))
        })
        addTaskActor(FinishAction())
        getArena().getTrackEvents().subscribe(::onStepStart)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving home cuts in with no blend; the 45-degree home entry blends in 0.25 seconds.
        if (next.contains("home_out")) return 0.0f
        if (next.contains("home_in_45")) return 0.25f
        return super.getTransitionDuration(cur, next)
    }

    /**
     * The direction is set before the check, and any door other than 1 makes require throw.
     */
    override fun getHomeExitAnimation(door: Int): Pair<String, String> {
        setDirection2(1)
        require(door == 1)
        return Pair("well/home_out", "open_home_out")
    }

    inner class TakeWaterAction : ScriptTask() {
        override fun doStart() {
            // Throws if the take-water animation could not be started.
            val state = animationPlayer.playAnimation(0, "well/take_water2", false)
                ?: throw IllegalStateException("Required value was null.")
            state.setListener { _: SpineAnimationState, trackIndex: Int, _: SpineTrackEntry, eventName: String ->
                if (trackIndex != 5) return@setListener
                when (eventName) {
                    "rotate_well_handle" -> getActorStates().play("well_rotate.ogg")
                    "put_buckets" -> getActorStates().play(
                        Dice.pickOne(bucketAnims) + ".ogg",
                        volume = 0.2f
                    )
                    "pour_water" -> getActorStates().play("well_fill.ogg", volume = 0.5f)
                    else -> Unit
                }
            }
            // Starts the well's animation on its track 0 without looping, so doTick can keep it at
            // grandpa's time.
            resolveWaterTarget().getSpineObject().setAnimation(0, "animation2", false, false)
            // Coordinates 0 and 2 of the command position take the first and second values of
            // Point2(0.0f).
            commandBuilder.getPosition().getCoords()[0] = Point2(0.0f).getValues()[0]
            commandBuilder.getPosition().getCoords()[2] = Point2(0.0f).getValues()[1]
        }

        override fun doTick(dt: Float) {
            val arenaTrack = arenaActor.getTracks()[0]
            val waterTrack = resolveWaterTarget().getSpineObject().state.getCurrent(0)
            // The well animation follows the grandpa's track time.
            if (arenaTrack != null && waterTrack != null) {
                waterTrack.trackTime = arenaTrack.trackTime
            }
            // The task ends once grandpa's track completes, or at once if track 0 holds nothing.
            if (arenaTrack != null && !arenaTrack.isComplete) return
            finish()
        }

        override fun getTaskName(): String = "takeWater"
    }

    companion object {
        /**
         * Sound names shared by onStepStart and the put_buckets event.
         */
        private val bucketAnims = NameSeries.create("well_bucket_", 2, 1)
    }
}
