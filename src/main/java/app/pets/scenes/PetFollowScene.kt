package app.pets.scenes

import app.Directions
import app.actions.ArenaActor
import app.tasks.ScriptAction
import game.skate.HumanActor
import geom.Vector2
import kotlin.math.abs

/**
 * A [human] walking behind a [pet]: [initialize] finds the place behind the pet where the human
 * starts, and [FollowAction] keeps the human [GAP] behind the pet until the pet has left the
 * viewport.
 */
class PetFollowScene(private val human: HumanActor, private val pet: ArenaActor) {
    private val position = Vector2()

    /**
     * Puts the start place [GAP] behind the pet, on its depth.
     */
    fun initialize() {
        position.x = pet.worldX - GAP * Directions.sign(pet.direction)
        position.y = pet.worldZ
    }

    /**
     * The place (world x and z) the human starts at.
     */
    fun getPosition(): Vector2 = Vector2(position.x, position.y)

    /**
     * Walks the human after the pet; finishes when the pet is far off the viewport.
     */
    inner class FollowAction : ScriptAction() {
        private var flags = 0
        private var walking = false

        fun setFlags(value: Int) {
            flags = value
        }

        override fun doStart() {
            human.direction = pet.direction
        }

        override fun doTick(f: Float) {
            if (pet.isDisposed || pet.isFarOffViewport()) {
                finish()
                return
            }
            val targetX = pet.worldX - GAP * Directions.sign(pet.direction)
            val dx = targetX - human.worldX
            val step = human.walkSpeed * human.timeScale * f
            if (abs(dx) <= step || abs(dx) < 1f) {
                if (walking) {
                    walking = false
                    human.stopWalk()
                }
                return
            }
            human.direction = if (dx < 0f) Directions.LEFT else Directions.RIGHT
            if (!walking) {
                walking = true
                human.startWalk()
            }
            human.worldX += if (dx < 0f) -step else step
        }

        override fun skip() {
            super.skip()
            finish()
        }

        override fun finish() {
            if (walking) {
                walking = false
                human.stopWalk()
            }
            super.finish()
        }
    }

    companion object {
        /**
         * How far behind the pet the human walks.
         */
        const val GAP = 60f
    }
}
