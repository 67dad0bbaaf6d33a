package ambient

import app.landscape.tasks.AbstractLandscapeTask
import kotlin.random.Random
import math.Interval
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Small life about the landscape (insects, leaves...): the children of its picture now and then
 * move to a random spot across the view, at a height in [yRange] and a depth in [zRange] (deeper is
 * smaller), while the landscape plays.
 */
class AmbientLife : AbstractLandscapeTask("ambientLife") {
    var yRange = Interval(0f, 0f)
    var zRange = Interval(1f, 1f)

    override fun doTick() {
        if (!isPlay) return
        val container = displayObject as? DisplayObjectContainer ?: return
        val n = container.children.size
        if (n == 0 || Random.nextFloat() > MOVE_CHANCE) return
        val creature = container.getChildAt(Random.nextInt(n))
        val z = zRange.random()
        creature.x = Random.nextFloat() * landscape.view.getPixelWidth()
        creature.y = yRange.random()
        creature.scale = if (z > 0f) zRange.min / z else 1f
    }

    companion object {
        /**
         * The chance a tick moves a creature.
         */
        private const val MOVE_CHANCE = 0.02f
    }
}
