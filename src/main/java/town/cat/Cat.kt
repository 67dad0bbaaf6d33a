/*
 * A town cat whose body is a CatBody armature and whose behavior is driven by a BrowseScript. Taps
 * go to that script. Each tick advances the armature while it is playing, before the base tick
 * runs.
 */
package town.cat

import app.actor.WalkingActor
import app.math.FloatRange
import app.town.ActorContext
import app.town.TownActor
import random.RandomSource
import rs.core.severe
import rs.lib.mp.pixi.InteractionEvent

class Cat(context: ActorContext) : TownActor(context) {
    init {
        // Each instance gets a unique name from the shared counter, which is read before it is
        // increased.
        name = "cat-${WalkingActor.nameCounter}"
        WalkingActor.nameCounter++
        val armatureFactory = context.assets.getArmatureFactory("cat")
        armatureBody = CatBody(this, armatureFactory)
        names = arrayOf("cat-01")
    }

    val body: CatBody
        get() = armatureBody as CatBody

    fun randomizeColor() {
        body.pickRandomColor()
    }

    override fun doAdded() {
        super.doAdded()
        setPosition(RandomSource.randomFloat() * 10, RandomSource.randomFloat() * 10)
    }

    override fun doTap(e: InteractionEvent) {
        markDirty()
        val script = script
        if (script is BrowseScript) {
            script.onTapped()
        } else {
            // Any other script only logs the tap; markDirty has still run.
            severe("Cat.onMouseDown() Not a browse script")
        }
    }

    override fun tick(l: Long) {
        if (isDisposed) return
        if (armatureBody.isPlaying) {
            armatureBody.advance(l)
        }
        super.tick(l)
    }

    companion object {
        /**
         * BrowseScript uses this range for wander steps and for the tap target.
         */
        @JvmField
        val wanderStepRange: FloatRange = FloatRange(0.02f, 0.12f)
    }
}
