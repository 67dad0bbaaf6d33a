/*
 * Spawns birds into the village landscape on a random timer driven by the stage ticker. doInit may
 * place one bird at once, on screen, and always registers tickCountdown. Each time the countdown
 * runs out it is reset and, unless the context timer is paused, a random bird is created offscreen
 * and given a BirdFlySession.
 */
package village.bird

import app.actions.Arena
import platform.BuildFlags
import kotlin.random.Random
import app.landscape.tasks.AbstractLandscapeTask
import random.RandomUtils
import app.scene.VillageLandscape

class BirdSpawner: AbstractLandscapeTask() {
    /**
     * Milliseconds left until the next spawn. A value of 0 means no countdown is running, and
     * ticks then do nothing.
     */
    private var countdown: Long = 0

    fun getVillage(): Arena {
        val village = (this.getLandscape() as VillageLandscape).arena
        return village
    }

    fun getSpawnRate(): Float {
        return 1f;
    }

    fun isActive(): Boolean {
        return !this.getContext().timer.isPaused()
    }

    private fun canSpawn(): Boolean {
        return true
    }

    private fun resetCountdown() {
        val rate = getSpawnRate()
        if (rate.isNaN()) {
            countdown = (60000L / BuildFlags.getSpeed()).toLong()
        } else {
            val r: Float = Random.nextFloat()
            val s = 30f / rate

            // With rate 1 and speed 1 the wait is r × 30 × 1000, between 0 and 30000 ms. A result
            // that truncates to 0 stops further ticks.
            countdown = (r * s * 1000L / BuildFlags.getSpeed()).toLong()
        }
    }

    private fun tickCountdown(t: Long) {
        if (countdown != 0L) {
            countdown -= getStage().renderer.ticker.deltaMs
            if (countdown <= 0L) {
                countdown = 0L;
                // The reset comes before the spawn check, so the next wait starts even while the
                // timer is paused.
                resetCountdown()
                if (isActive()) {
                    val bird = createRandomBird()

                    bird.respawn()

                    bird.runScript(BirdFlySession())
                }
            }
        }
    }

    override fun doDispose() {
        getStage().renderer.ticker.onTick.remove(::tickCountdown)
    }

    fun createBird(birdId: String): Bird {
        return Bird(this, birdId)
    }

    fun createRandomBird(): Bird {
        // These weights sum to 1.1, or to 1.6 in winter once bullfinch is added.
        val list = mutableListOf(
            Pair(0.1f, "crow"),
            Pair(0.1f, "magpie"),
            Pair(0.1f, "pigeon"),
            Pair(0.4f, "sparrow"),
            Pair(0.2f, "nuthatch"),
            Pair(0.2f, "tit"))
        if (getSeasonId() == "winter") {
            list.add(Pair(0.5f, "bullfinch"))
        }

        return createBird(RandomUtils.pickWeighted(*list.toTypedArray()))
    }

    override fun doInit() {
        if (!(BuildFlags.getDisableOption().getValue() as Boolean) && !BuildFlags.isTest && !BuildFlags.isBenchmark && canSpawn()) {
            resetCountdown()
            // With a rate of 1 this check always passes, since nextFloat is below 1.
            if (isActive() && !getSpawnRate().isNaN() && Random.nextFloat() < getSpawnRate()) {
                val bird = createRandomBird()
                bird.randomizeSpawn()

                bird.runScript(BirdFlySession())
            }
        }
        getStage().renderer.ticker.onTick.add(::tickCountdown)
    }
}
