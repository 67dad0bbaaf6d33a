package app.scene

import app.landscape.tasks.AbstractLandscapeTask
import context.LandscapeDelta

/**
 * The far background of the village (hills and forest), lit by the context's light for its
 * distance.
 */
class FarBackground : AbstractLandscapeTask("farBackground") {
    override fun doAttach() {
        setColorTransformOf(displayObject, getWorldTransform())
    }

    override fun onDelta(delta: LandscapeDelta) {
        if (delta.hasLightChange()) setColorTransformOf(displayObject, getWorldTransform())
    }
}
