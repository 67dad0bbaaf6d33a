package app.ui

import rs.lib.mp.pixi.Quad

/**
 * The thumb of the nearest [ScrollPanel] around it: as wide, within the panel's viewport, as the
 * viewport is of the whole row, and placed as the row is scrolled. It is filled in the stage's
 * colour property [setColorName] at [setFillAlpha]; it hides while the row fits the viewport.
 */
class ScrollBar : PictureView() {
    private val thumb = Quad().apply { name = "thumb" }
    private var fillAlpha = 1f
    private var colorName: String? = null
    private var panel: ScrollPanel? = null
    private val scrollListener: (Any?) -> Unit = { invalidate() }

    init {
        name = "scrollBar"
        addChild(thumb)
    }

    fun setFillAlpha(value: Float) {
        fillAlpha = value
        invalidate()
    }

    /**
     * The control property the thumb's colour is read from; white when the stage has none.
     */
    fun setColorName(value: String?) {
        colorName = value
        invalidate()
    }

    override fun doStageAdded() {
        val p = ancestors()?.firstOrNull { it is ScrollPanel } as ScrollPanel?
        panel = p
        p?.getScrollController()?.onChange?.add(scrollListener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        panel?.getScrollController()?.onChange?.remove(scrollListener)
        panel = null
        super.doStageRemoved()
    }

    override fun doLayout() {
        val p = panel
        val controller = p?.getScrollController()
        val viewport = controller?.getViewportWidth() ?: 0f
        setMeasuredSize(viewport, getHeight())
        val length = controller?.getContentLength() ?: 0f
        if (controller == null || length <= viewport || viewport <= 0f) {
            thumb.isVisible = false
            return
        }
        thumb.isVisible = true
        val position = controller.getPosition()
        var x = position / length * viewport
        // Inside the scrolled content the bar moves with the row, so the thumb makes up for it.
        if (ancestors()?.contains(p.getContent()) == true) x += position
        thumb.x = x
        thumb.y = 0f
        thumb.setSize(viewport * viewport / length, getHeight())
        val name = colorName
        val color = if (name == null) -1 else stage?.textureCache?.getIntProperty(name) ?: -1
        thumb.color = if (color == -1) 0xffffff else color
        thumb.alpha = fillAlpha
    }
}
