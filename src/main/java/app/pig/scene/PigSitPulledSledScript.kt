/*
 * Keeps a pig playing sled idle animations and calls exit on its actor during setup.
 */
package app.pig.scene

import kotlin.random.Random
import village.AnimalScript

class PigSitPulledSledScript : AnimalScript("ScriptPigSitPulledSled") {
    override fun onThinkIdle() {
        // About one call in ten plays a wave before the idle animation.
        if (Random.nextFloat() < 0.1.toFloat()) {
            this.playAnimation("sled/wave")
            this.playAnimation("sled/idle")
        } else {
            this.playAnimation("sled/idle")
        }
    }
    
    override fun onSetup() {
        getActor().exit()
    }

    companion object
}
