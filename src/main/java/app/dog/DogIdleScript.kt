/*
 * Chooses idle behaviour for the dog. In half the runs onStart plays a walk start and then peeing
 * or shaking off, and finishes. Otherwise onIdle picks a weighted activity sub-script, and outside
 * winter it adds sniff and play to the choices. It then finishes with probability threshold.
 */
package app.dog

import activity.LieDownScript
import activity.PlayScript
import activity.SniffScript
import chance.Chance
import script.ActivityResult
import walk.WalkScript
import kotlin.random.Random

class DogIdleScript : ScriptBase() {
    private var threshold = 0.5f

    /**
     * Returns PASS for every activity id.
     */
    override fun onActivityRequest(activityId: String) = ActivityResult.PASS

    override fun onIdle() {
        val seq = mutableListOf<Pair<Float, () -> Unit>>(
            0.7f to { addScript(WalkScript()) },
            0.5f to { addScript(LieDownScript()) }
        )
        // In winter only walk (0.7) and lie down (0.5) are candidates.
        if (getWeather().getSeason() != "winter") {
            seq.addAll(
                arrayOf<Pair<Float, () -> Unit>>(
                    0.5f to { addScript(SniffScript()) },
                    0.2f to { addScript(PlayScript()) }
                )
            )
        }
        Chance.runWeighted(*seq.toTypedArray())
        if (Random.nextFloat() < threshold) {
            finishWhenIdle()
        }
    }

    override fun onStart() {
        // In the other half nothing is queued here, and behaviour starts from onIdle.
        if (Random.nextFloat() < 0.5f) {
            startWalk()
            finishWhenIdle()
        }
    }

    private fun startWalk() {
        playAnimation("walk/start_right")
        Chance.runWeighted(
            0.5f to { playAnimation("idle/peeing") },
            0.5f to { playAnimation("idle/shakes_off") }
        )
    }

}
