package cloud

import arena.ArenaLayer
import spine.actor.SpineActor

/**
 * The layer of a scene the low clouds and fog drift in.
 */
class CloudLayer : ArenaLayer("clouds") {
    /**
     * The actor of the layer's scene props (the swings grandpa and grandma swing on) (H15); the
     * layer makes the swings when it is attached to its arena, unless one was set.
     */
    lateinit var spineActor: SpineActor

    override fun doAttach() {
        super.doAttach()
        if (!::spineActor.isInitialized) {
            spineActor = app.actions.ArenaActor(parent as app.actions.Arena).also {
                it.name = "swings"
                it.setAssetName("swings")
                getContainer().addChild(it)
                it.startLoad()
            }
        }
    }

    fun cloud(): SpineActor = spineActor

    /**
     * Shows or hides the layer's clouds (H15).
     */
    fun setCloudsEnabled(value: Boolean) {
        getContainer().isVisible = value
    }
}
