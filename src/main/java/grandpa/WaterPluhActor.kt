/*
 * An arena actor with the water_pluh skeleton from the grandpa folders. It plays "animation" and
 * adds itself to the arena layer.
 */
package grandpa

import app.actions.Arena
import app.actions.ArenaActor

class WaterPluhActor(arena: Arena) : ArenaActor(arena) {
    companion object {
    }

    override fun addToScene() {
        getArena().getLayer().addChild(this)
    }

    init {
        setName("water_pluh")
        setAtlasFolder("grandpa")
        setSkeletonFolder("grandpa")
        setSkeletonFiles(arrayOf("water_pluh.skel"))
        setDefaultAnimation("animation")
        setScale(0.78124994f)
    }

}
