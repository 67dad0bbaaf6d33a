package street

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A layer of the street life's picture; the street layer holds the people, which its [Handler]
 * orders as they come.
 */
open class StreetLayer(val life: StreetLife) : DisplayObjectContainer() {
    private var handler: Handler? = null

    fun setHandler(value: Handler?) {
        handler = value
    }

    fun addActor(actor: StreetActor) {
        addChild(actor)
        handler?.onActorAdded(this, actor)
    }

    /**
     * Takes everything out of the layer, the layers inside it emptied first.
     */
    fun clear() {
        children.toList().forEach { (it as? StreetLayer)?.clear() }
        removeChildren()
    }

    interface Handler {
        fun onActorAdded(layer: StreetLayer, actor: StreetActor)
    }
}
