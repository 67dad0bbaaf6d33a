/*
 * Shows the landscape's name in a full-width panel under the top content. `layout` refreshes the
 * text before sizing and validating, so the measured height matches the current name. With no name
 * the panel measures zero height and takes no space.
 */
package app.tablet

import app.ui.PictureView
import text.FontStyle
import text.TextField

/**
 * The info column under the top panels: the name of the landscape on show. [layout] places it at
 * the given top, across the screen between the side margins.
 */
class LayoutController(private val screen: MainScreen) {
    val panel = InfoPanel()

    val view: InfoPanel
        get() = panel

    private var top = 0f

    fun layout(top: Float) {
        this.top = top
        panel.update()
        // Width between the side margins: a 400-wide screen with `sideUnit` 16 gives 368.
        panel.setSize(screen.width - 2 * screen.sideUnit, Float.NaN)
        panel.validate()
        panel.x = screen.sideUnit
        panel.y = top
    }

    fun setTop(top: Float) = layout(top)

    fun getTop(): Float = top

    fun dispose() {
        panel.parent?.removeChild(panel)
    }

    inner class InfoPanel : PictureView() {
        private val nameLabel = TextField(FontStyle(14f))

        init {
            name = "infoFlow"
            addChild(nameLabel)
        }

        fun update() {
            // Before preload or without a landscape the text is empty.
            val info = if (screen.isInitialized && screen.viewport.hasLandscape()) screen.landscape.info else null
            val text = info?.name ?: ""
            // Invalidates only when the name actually changed.
            if (nameLabel.getText() != text) {
                nameLabel.setText(text)
                invalidate()
            }
        }

        override fun doLayout() {
            nameLabel.isVisible = nameLabel.getText().isNotEmpty()
            nameLabel.validate()
            nameLabel.x = 0f
            nameLabel.y = 0f
            setMeasuredSize(getWidth(), if (nameLabel.isVisible) nameLabel.getHeight() else 0f)
        }
    }
}
