package cloud

import arena.ArenaLayer
import spine.actor.SpineActor

/**
 * The layer of a scene the low clouds and fog drift in.
 */
class CloudLayer : ArenaLayer("clouds") {
    /**
     * The actor of the layer's scene props (the swings grandpa and grandma swing on) (H15).
     */
    lateinit var spineActor: SpineActor

    fun cloud(): SpineActor = spineActor

    /**
     * Shows or hides the layer's clouds (H15).
     */
    fun setCloudsEnabled(value: Boolean) {
        getContainer().isVisible = value
    }
}
