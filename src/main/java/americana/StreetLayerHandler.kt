package americana

import street.StreetActor
import street.StreetLayer
import street.StreetLife

/**
 * Orders the people of the Americana street layer by depth: one who comes is put behind those
 * nearer than him, so the farther are drawn first.
 */
class StreetLayerHandler(val life: StreetLife) : StreetLayer.Handler {
    override fun onActorAdded(layer: StreetLayer, actor: StreetActor) {
        val farther = layer.children.count { it !== actor && it is StreetActor && it.getWorldZ() > actor.getWorldZ() }
        layer.addChildAt(actor, farther)
    }
}
