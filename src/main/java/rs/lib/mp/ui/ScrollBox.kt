package rs.lib.mp.ui

import app.ui.PictureView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.SizedObject

/**
 * The strip under a scrolling panel that holds its scroll bar: a faint track across its width,
 * with the bar laid over it at the strip's height.
 */
class ScrollBox : PictureView() {
    private var track: Quad? = null
    private var bar: DisplayObject? = null

    /**
     * Builds the track; calling it again does nothing.
     */
    fun initialize() {
        if (track != null) return
        val t = Quad()
        t.name = "track"
        t.color = 0xffffff
        t.alpha = TRACK_ALPHA
        addChildAt(t, 0)
        track = t
        invalidate()
    }

    fun getBar(): DisplayObject? = bar

    fun setBar(value: DisplayObject?) {
        val old = bar
        if (old === value) return
        if (old != null && old.parent === this) removeChild(old)
        bar = value
        if (value != null) addChild(value)
        invalidate()
    }

    override fun doLayout() {
        val w = getWidth()
        val h = getHeight()
        track?.setSize(w, h)
        when (val b = bar) {
            is PictureView -> {
                b.setHeight(h)
                b.validate()
            }
            is SizedObject -> b.height = h
            is Quad -> b.height = h
        }
    }

    companion object {
        const val TRACK_ALPHA = 0.15f
    }
}
