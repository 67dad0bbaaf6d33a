/*
 * An animal script that, on each idle think, walks the bunny forward in its facing direction by a
 * random distance from RandomUtil.range(50, 300). On a 10% roll it also plays a random idle
 * animation. Attaching names and activates the bunny and adds it to the stage container; disposing
 * the script disposes the bunny.
 */
package village.bunny

import village.AnimalScript
import chance.RandomUtil
import walking.WalkTarget
import kotlin.random.Random

class BunnySession : AnimalScript("bunny_session") {

    
    init {
        this.setNeedsUpdate(true)
    }

    override fun onThinkIdle() {
        val rnd = RandomUtil.range(50f, 300f)
        val to = WalkTarget(getBunny().worldX + rnd * getBunny().directionSign)
        to.setStop(true)
        to.setSelectable(true)
        to.setCrawl(true)
        walkTo(to)
        if (Random.nextFloat() < 0.1f) {
            val list = Bunny.getIdleAnimations()
            val name = list.random(Random) as String
            playAnimation(name)
        }
    }
    override fun doDispose() {
         getBunny().dispose()
    }

    override fun doAttach() {
        getBunny().name = "bunny"
        getBunny().activateActor()
        stageContainer.addChild(getBunny())
    }

    /**
     * Throws ClassCastException if the script runs on an actor other than a Bunny.
     */
    fun getBunny(): Bunny {
        return actor as Bunny
    }
}
