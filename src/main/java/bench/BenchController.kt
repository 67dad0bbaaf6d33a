package bench

import app.landscape.tasks.LandscapeController
import app.scene.Human
import spine.actor.SpineActor

/**
 * Who sits on the bench of a scene viewed by [landscapeView]; two can sit on it.
 */
class BenchController(val landscapeView: LandscapeController) {
    private val sitters = LinkedHashSet<Human>()

    fun isSitting(human: Human): Boolean = human in sitters

    fun isFree(): Boolean = sitters.size < CAPACITY

    /**
     * Seats [human]; false when the bench is full.
     */
    fun sit(human: Human): Boolean {
        if (human in sitters) return true
        if (!isFree()) return false
        sitters.add(human)
        return true
    }

    fun leave(human: Human) {
        sitters.remove(human)
    }

    fun getSitters(): List<Human> = sitters.toList()

    /**
     * The x offset of [actor]'s seat from the bench's middle: grandpa sits on the right, grandma
     * on the left.
     */
    fun offsetFor(actor: SpineActor): Float = if (actor.name == "grandpa") SEAT_OFFSET else -SEAT_OFFSET

    companion object {
        const val CAPACITY = 2
        const val SEAT_OFFSET = 20f
    }
}
