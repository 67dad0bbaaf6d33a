/*
 * An arena actor with the stick skeleton from the grandpa folders. It plays "animation" and adds
 * itself to the arena layer.
 */
package grandpa

import app.actions.Arena
import app.actions.ArenaActor

class StickActor(arena: Arena) : ArenaActor(arena) {
    companion object {
    }

    override fun addToScene() {
        getArena().getLayer().addChild(this)
    }

    init {
        setName("stick")
        setAtlasFolder("grandpa")
        setSkeletonFolder("grandpa")
        setSkeletonFiles(arrayOf("stick.skel"))
        setDefaultAnimation("animation")
        setScale(0.78124994f)
    }

}
