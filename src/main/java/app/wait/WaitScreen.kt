package app.wait

import app.ui.PictureView
import rs.lib.mp.pixi.Quad

/**
 * The screen shown while the window waits for a landscape or a location: a backdrop of the
 * stage's width and the given height.
 */
class WaitScreen : PictureView() {
    private val backdrop = Quad()

    init {
        name = "waitScreen"
        addChild(backdrop)
    }

    fun setHeight(value: Int) = setHeight(value.toFloat())

    override fun doLayout() {
        val stage = stage
        val w = if (getExplicitWidth().isNaN() && stage != null) stage.width.toFloat() else getWidth()
        setMeasuredSize(w, getHeight())
        backdrop.width = getWidth()
        backdrop.height = getHeight()
    }
}
