/*
 * Runs a scene in which grandpa chases the pig from one offscreen edge of the arena to the other.
 * onActivate picks a zone, places grandpa and queues the run. onUpdate keeps the pig 200 units
 * ahead of him in his facing direction and plays pig sounds, and onDeactivate resets the pig's
 * script.
 */
package grandpa

import app.Directions
import app.map.RoadLayout
import app.moves.ExitAction
import app.moves.GaitAction
import game.skate.WalkAnimations.WalkTask as WalkToXAction
import app.random.RandomGenerator
import app.random.RandomUtil
import app.tasks.TrackAction
import kotlin.random.Random

class GrandpaPigChase : GrandpaActor2("grandpa_pig_chase") {
    private var nextSoundTime: Float = 0f
    private val pigRandom: RandomGenerator = RandomGenerator(2)

    override fun onDeactivate() {
        baseActor.resetScript()
    }

    override fun onActivate() {
        // The weights 0.5, 0.2 and 0.2 favour the backyard over the two road zones.
        val zone = RandomUtil.pickWeighted(
            0.5f to RoadLayout.Zone.BACKYARD,
            0.2f to RoadLayout.Zone.ABOVE_ROAD,
            0.2f to RoadLayout.Zone.BELOW_ROAD
        )
        val location = activateActor().zoneMap.findZone(zone)
        stopActor()
        addAction(GaitAction("run"))
        grandpa.setSpeed(10f)
        actor.direction = Directions.random()
        actor.worldZ = location.z
        actor.worldX = grandpa.getOffscreenX()
        addAction(TrackAction(baseActor.createTrack()))
        queueCallback { playRunAnimation() }
        addAction(WalkToXAction(grandpa.getOffscreenX(actor.direction)))
        addAction(ExitAction())
    }

    private fun playRunAnimation(): Unit {
        baseActor.playAnimation("run/default", true)
        return Unit
    }

    override fun onUpdate(delta: Long) {
        // Plays one of pig1.ogg to pig5.ogg, then waits 1 to 3 whole seconds before the next one.
        if (elapsedSeconds > nextSoundTime) {
            val n: Int = pigRandom.nextInt(5) + 1
            actorStates.playSound("pig" + n + ".ogg")
            nextSoundTime = elapsedSeconds + Random.nextInt(
                1,
                4
            )
        }
        baseActor.isVisible = true
        baseActor.direction = actor.direction
        baseActor.worldPosition = actor.worldPosition
        // Facing 2 (right) puts the pig 200 to the right; any other facing puts it 200 to the
        // left.
        if (depthValue == 2)
            baseActor.worldX += 200f
        else
            baseActor.worldX -= 200f
    }
}
