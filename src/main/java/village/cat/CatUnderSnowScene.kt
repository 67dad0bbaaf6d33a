/*
 * Plays a scene in which the standing cat runs a random snow start clip and then a random snow end
 * clip. A frame listener then resets its skin and shifts its worldX forward in the direction it
 * faces. isOutsideSnow uses the same shift, so the two must change together.
 */
package village.cat

import app.actions.ArenaActor
import util.FrameNameGenerator
import village.Pose

class CatUnderSnowScene : CatScript("ScriptCatUnderSnow") {

    init {
        isInterruptible = true
    }

    override fun doStart() {
        this.setPose(Pose.STAND)
        var frame = snowStartFrames.random()
        this.queueSceneAnimation(frame)
        frame = snowEndFrames.random()
        this.queueSceneAnimation(frame)
        this.addFrameListener { driftWithSnow() }
        this.finish()
    }

    private fun driftWithSnow() {
        this.arenaActor.applyDefaultSkin()
        this.arenaActor.worldX += this.arenaActor.directionSign * 1239.8f * this.arenaActor.projectionScale
    }

    companion object {
        private val snowStartFrames = FrameNameGenerator.generate("scene/snow/start_", 3, 1)
        private val snowEndFrames = FrameNameGenerator.generate("scene/snow/end_", 3, 1)

        // True when the spot where the snow scene ends still leaves a margin before the edge in the actor's direction
        fun isOutsideSnow(actor: ArenaActor): Boolean {
            val angle = actor.angleToDirection(actor.direction)
            val buffer = 50f
            // The margin is subtracted in the facing direction, and multiplying by directionSign
            // makes the test work for either direction.
            return actor.directionSign * (angle - actor.directionSign * buffer - (actor.worldX + actor.directionSign * 1239.8f * actor.projectionScale)) > 0f
        }
    }
}
