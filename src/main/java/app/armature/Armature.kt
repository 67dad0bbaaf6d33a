package app.armature

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad

/**
 * An armature of a figure: slots (each a display object in the armature's container) and the
 * animation it plays, advanced in ms. The art is missing: a slot looked up is made then, empty, but
 * for the body's placeholder shape.
 */
class Armature(val name: String) {
    private val container = DisplayObjectContainer().also { it.name = name }
    private val slots = LinkedHashMap<String, Slot>()

    init {
        // The art's stand-in: one solid shape in the "body" slot, standing on the armature's origin.
        (getSlot("body").displayObject as DisplayObjectContainer).addChild(Quad().apply {
            setSize(40f, 24f)
            x = -20f
            y = -24f
        })
    }

    var animation: String? = null
        private set

    /**
     * How long the animation has played, in ms.
     */
    var time = 0L
        private set

    fun getDisplayObject(): DisplayObjectContainer = container

    fun getSlot(name: String): Slot = slots.getOrPut(name) {
        Slot(DisplayObjectContainer().also {
            it.name = name
            container.addChild(it)
        })
    }

    fun play(value: String) {
        animation = value
        time = 0L
    }

    fun advance(ms: Long) {
        if (animation != null) time += ms
    }

    class Slot(val displayObject: DisplayObject) {
        var isVisible: Boolean
            get() = displayObject.isVisible
            set(value) {
                displayObject.isVisible = value
            }
    }
}
