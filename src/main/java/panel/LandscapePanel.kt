package panel

import app.ui.PictureView
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A panel shown inside the landscape layer, over the landscape. Its controls go into
 * [contentGroup], which can be hidden while the panel stays.
 */
open class LandscapePanel(val layer: DisplayObjectContainer) : PictureView() {
    val contentGroup = ContentGroup()

    init {
        name = "LandscapePanel"
        addChild(contentGroup)
        layer.addChild(this)
    }

    open fun getSkinName(): String = "LandscapePanel"

    override fun doLayout() {
        contentGroup.setSize(getWidth(), getHeight())
        contentGroup.validate()
    }

    /**
     * The panel's controls.
     */
    class ContentGroup : PictureView() {
        private var hidden = false

        fun isHidden(): Boolean = hidden

        fun setHidden(value: Boolean) {
            if (hidden == value) return
            hidden = value
            isVisible = !value
        }

        override fun doLayout() {
            for (child in children) {
                if (child is PictureView) child.validate()
            }
        }
    }
}
