package bug

import animal.AnimalLayer
import app.actions.Arena
import app.actions.ArenaActor

/**
 * A bug crawling by in the small animals' layer [layer]; hidden until its script brings it in.
 */
class BugActor(layer: AnimalLayer) : ArenaActor(checkNotNull(layer.parent as? Arena)) {
    init {
        name = "bug"
        visible = false
        setAssetName("bug")
        setSkeletonNames(arrayOf("bug.skel"))
    }
}
