package bunny

import kotlin.random.Random
import village.AnimalScript
import village.bunny.Bunny
import village.bunny.playAnimation
import village.bunny.walkTo
import walking.WalkTarget

/**
 * The visit of a bunny the caller put on the stage: it hops on a few times the way it faces,
 * stopping for one of its idle animations, then hops off the viewport and is disposed (and so
 * leaves the stage).
 */
class BunnyScript : AnimalScript("bunny") {
    override fun onStart() {
        val bunny = getAnimal()
        var x = bunny.worldX
        repeat(Random.nextInt(2, 5)) {
            x += (50f + Random.nextFloat() * 150f) * bunny.directionSign
            walkTo(WalkTarget(x).apply { setStop(true); setCrawl(true) })
            playAnimation(Bunny.getIdleAnimations().random())
        }
        walkTo(WalkTarget(bunny.getOffViewportWorldX(bunny.direction)))
    }

    override fun doDispose() {
        getAnimal().dispose()
    }
}
