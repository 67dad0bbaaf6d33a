/*
 * Script that drives one bird's flight. On attach it adds the bird to the stage; on each idle
 * think it starts a new fly animation and schedules the next think; on exit it disposes the bird.
 * Its companion holds the y and z ranges used by Bird.randomizeSpawn.
 */
package village.bird

import village.bird.IdleThinkScript as ScriptArenaActor
import core.Directions
import core.RandomRange
import core.Units
import geom.Vector3
import kotlin.math.sin
import random.RandomUtils

class BirdFlySession: ScriptArenaActor("bird_fly_session") {
    private var targetAngle: Float = Float.NaN

    override fun onThinkIdle() {
        val anim = BirdFlyAnimation(getBird())
        // x is the sign of the facing direction and y is the sine of an angle within ±2 degrees,
        // at most about 0.035, so after normalizing the flight is nearly level.
        anim.setVelocity(Vector3(Directions.getSign(getActor().getDirection()), sin(Units.toRadians(RandomUtils.range(-2f, 2f))), 0f).normalize())
        runTask(anim)

        scheduleIdle()
    }

    fun getBird(): Bird {
        return getActor() as Bird
    }

    override fun onExit() {
        if (!getBird().isDisposed()) {
            getBird().dispose()
        }
    }

    override fun onAttach() {
        getStageContainer().addChild(getBird())
    }

    companion object Companion2 {
        fun getMinTarget(): RandomRange {
            return minTarget
        }

        fun getMaxTarget(): RandomRange {
            return maxTarget
        }

        private val minTarget = RandomRange(-100f, -1000f)
        private val maxTarget = RandomRange(500f, 1300f)
    }
}
