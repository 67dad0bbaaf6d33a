/*
 * Plays a random start and end animation of the under-snow scene. It then moves the dog forward by
 * a distance tied to the chosen end animation.
 */
package app.dog

import naming.NameSeries
import posture.Posture
import app.actions.ArenaActor
import kotlin.random.Random

class UnderSnowScript : ScriptBase("ScriptDogUnderSnow") {
    override fun onStart() {
        setPosture(Posture.STAND)
        addTrack(AnimSoundEvent(startAnims.random(Random)))
        val random = endAnims.random(Random)
        playFinalAnimation(random)
        addCallback { _ ->
            getSpineActor().snapToGround()
            val actor = getActor()
            // Example: endAnims[0] with sign 1 and vector scale 0.5 adds 2398.25 to X.
            actor.setWorldX(actor.getWorldX() + getActor().getDirectionSign() * distanceFor(random) * getSpineActor().getVectorScale())
        }
        finishWhenIdle()
    }

    companion object {
        private val startAnims = NameSeries.create("scene/snow/start_", 4, 1)
        private val endAnims = NameSeries.create("scene/snow/end_", 5, 1)

        private val endDistances = mapOf(
            endAnims[0] to 4796.5f,
            endAnims[4] to 5408.7f
        )

        fun distanceFor(animEnd: String): Float {
            // End animations not listed use 4185.9.
            return endDistances[animEnd] ?: 4185.9f
        }

        fun isPastSnowEnd(actor: ArenaActor): Boolean {
            val distance = actor.getEdgeX(actor.getDirection())
            // True when the facing edge, less a 50 margin, lies beyond the X the actor would reach
            // after the longest end distance of 5408.7 scaled, measured along the facing
            // direction.
            return actor.getDirectionSign() * (distance - actor.getDirectionSign() * 50f
                    - (actor.getWorldX() + actor.getDirectionSign() * 5408.7f * actor.getVectorScale())) > 0f
        }
    }
}
