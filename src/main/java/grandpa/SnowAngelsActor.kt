/*
 * A non-interactive arena actor with the snow_angels skeleton from the grandpa folders. It plays
 * idle, keeps updating its z-order and adds itself to the arena layer.
 */
package grandpa

import app.actions.Arena
import app.actions.ArenaActor

class SnowAngelsActor(arena: Arena) : ArenaActor(arena) {
    companion object {
    }

    override fun addToScene() {
        getArena().getLayer().addChild(this)
    }

    init {
        setName("snow_angels")
        setAtlasFolder("grandpa")
        setSkeletonFolder("grandpa")
        setSkeletonFiles(arrayOf("snow_angels.skel"))
        setDefaultAnimation("idle")
        setScale(0.78124994f)
        setInteractive(false)
        setZOrderUpdateEnabled(true)
    }
}
