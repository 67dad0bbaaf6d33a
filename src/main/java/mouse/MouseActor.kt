package mouse

import animal.AnimalLayer
import app.actions.Arena
import app.actions.ArenaActor

/**
 * A mouse of the small animals' layer [layer]; hidden until its script brings it out of its home.
 */
class MouseActor(layer: AnimalLayer) : ArenaActor(checkNotNull(layer.parent as? Arena)) {
    init {
        name = "mouse"
        visible = false
        setAssetName("mouse")
        setSkeletonNames(arrayOf("mouse.skel"))
    }
}
