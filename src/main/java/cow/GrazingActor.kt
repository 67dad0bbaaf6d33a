/*
 * Makes the cow graze: startGrazing places a cow that is not yet activated at a random entrance
 * and runs GrazeScript. That script swaps eating and walking phases whenever its countdown runs
 * out, moving the cow through vx and turning it near the viewport's edges.
 */
package cow

import app.Directions
import app.actions.Arena
import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import kotlin.random.Random

/**
 * The cow: it grazes, eating in place for a while and then stepping slowly on, turning back at the
 * viewport edges.
 */
class GrazingActor(arena: Arena) : ArenaActor(arena) {
    init {
        name = "cow"
        setAssetName("cow")
    }

    /**
     * Does nothing once the cow is disposed; otherwise each call runs a new GrazeScript.
     */
    fun startGrazing() {
        if (isDisposed) return
        if (!isActivated()) {
            placeAtRandomEntrance()
        }
        runScript(GrazeScript())
    }

    /**
     * Alternates eating (EAT_RANGE seconds) and walking (WALK_RANGE seconds) until cancelled.
     */
    private inner class GrazeScript : ScriptArenaActor("cow_graze") {
        private var eating = false
        private var timeLeft = 0f

        init {
            autoFinish = false
        }

        override fun doStart() {
            setVisible(true)
            startEating()
        }

        /**
         * The edge check runs every tick while walking: a cow facing left at worldX 90, with the
         * range starting at 0, turns right at once, since 90 < 0 + 100.
         */
        override fun doTick(seconds: Float) {
            timeLeft -= seconds
            if (!eating) {
                val range = getWalkRange()
                // Turns back when the next steps would leave the viewport.
                if (direction == Directions.LEFT && worldX < range.min + EDGE_MARGIN ||
                    direction == Directions.RIGHT && worldX > range.max - EDGE_MARGIN
                ) {
                    direction = Directions.opposite(direction)
                    vx = WALK_SPEED * Directions.sign(direction)
                }
            }
            // A countdown that overshoots below zero is dropped, because the next phase sets
            // timeLeft afresh.
            if (timeLeft > 0f) return
            if (eating) startWalking() else startEating()
        }

        override fun doFinish() {
            vx = 0f
        }

        private fun startEating() {
            eating = true
            vx = 0f
            // Eats standing still for 5 to 15 seconds.
            timeLeft = EAT_MIN + Random.nextFloat() * (EAT_MAX - EAT_MIN)
            if (isLoaded()) playAnimation(idleAnimations()[0], loop = true)
        }

        private fun startWalking() {
            eating = false
            // Turns around on about three walks in ten; a walk lasts 2 to 5 seconds, so at 15
            // units a second the cow covers 30 to 75 units.
            if (Random.nextFloat() < 0.3f) direction = Directions.opposite(direction)
            vx = WALK_SPEED * Directions.sign(direction)
            timeLeft = WALK_MIN + Random.nextFloat() * (WALK_MAX - WALK_MIN)
            if (isLoaded()) playAnimation("walk", loop = true)
        }
    }

    companion object {
        /**
         * The cow's animations in place: eating.
         */
        fun idleAnimations(): Array<String> = arrayOf("eat")

        private const val WALK_SPEED = 15f
        private const val EAT_MIN = 5f
        private const val EAT_MAX = 15f
        private const val WALK_MIN = 2f
        private const val WALK_MAX = 5f
        private const val EDGE_MARGIN = 100f
    }
}
