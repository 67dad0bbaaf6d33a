package dragonfly

import app.actions.Arena
import app.actions.ArenaActor
import flying.FlyingObjects

/**
 * A dragonfly of the scene's flying layer [layer]; hidden until its script brings it in.
 */
class DragonflyActor(layer: FlyingObjects) : ArenaActor(checkNotNull(layer.parent as? Arena)) {
    init {
        name = "dragonfly"
        visible = false
        setAssetName("dragonfly")
        setSkeletonNames(arrayOf("dragonfly.skel"))
    }
}
