package people

import landscape.PathPoint
import script.Script
import street.StreetActor

/**
 * Puts [man] at the first of [points] and walks him through the others one after another at [SPEED] times his speed factor, facing his
 * way; it finishes at the last point. A locked man stands still.
 */
class WalkScript(val man: StreetActor, val points: List<PathPoint>) : Script() {
    /**
     * The index of the point walked to.
     */
    var target = 0
        private set

    override fun doStart() {
        val first = points.firstOrNull() ?: return finish()
        man.setWorldX(first.x)
        man.setWorldZ(first.z)
        target = 1
    }

    override fun doTick(seconds: Float) {
        if (man.isLocked) return
        var step = SPEED * man.speedFactor * seconds
        while (step > 0f && target < points.size) {
            val p = points[target]
            val dx = p.x - man.getWorldX()
            val dz = p.z - man.getWorldZ()
            val d = Math.hypot(dx.toDouble(), dz.toDouble()).toFloat()
            if (dx != 0f) man.setDirection(if (dx < 0f) 1 else 2)
            if (d <= step) {
                man.setWorldX(p.x)
                man.setWorldZ(p.z)
                step -= d
                target++
            } else {
                man.setWorldX(man.getWorldX() + dx * step / d)
                man.setWorldZ(man.getWorldZ() + dz * step / d)
                step = 0f
            }
        }
        if (target == points.size) finish()
    }

    companion object {
        /**
         * World units a second at the normal pace.
         */
        const val SPEED = 100f
    }
}
