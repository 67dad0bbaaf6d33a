/*
 * An arena actor with the water_splash skeleton from the grandpa folders. It plays "animation" at
 * a small fixed scale and adds itself to the arena layer.
 */
package grandpa

import app.actions.Arena
import app.actions.ArenaActor

class WaterSplashActor(arena: Arena) : ArenaActor(arena) {
    companion object {
    }

    override fun addToScene() {
        getArena().getLayer().addChild(this)
    }

    init {
        setName("water_splash")
        setAtlasFolder("grandpa")
        setSkeletonFolder("grandpa")
        setSkeletonFiles(arrayOf("water_splash.skel"))
        setDefaultAnimation("animation")
        setScale(0.23437499f)
    }

}
