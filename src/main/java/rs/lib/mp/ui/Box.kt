package rs.lib.mp.ui

import app.ui.PictureView

/**
 * A control holding one content control with a margin around it. Unless fixed with setSize, its
 * size is the content's plus the margins; the content sits centred in it.
 */
open class Box(content: PictureView? = null) : PictureView() {
    private var content: PictureView? = null
    private var marginX = 0f
    private var marginY = 0f
    private var handCursor = false

    /**
     * Fires when the content is replaced or a layout pass changes the box's size.
     */
    val onContentChange = rs.core.event.Signal()

    val onResize: rs.core.event.Signal
        get() = onContentChange

    init {
        if (content != null) setContent(content)
    }

    fun getContent(): PictureView? = content

    fun setContent(value: PictureView?) {
        val old = content
        if (old === value) return
        if (old != null && old.parent === this) removeChild(old)
        content = value
        if (value != null) addChild(value)
        invalidate()
        onContentChange.dispatch(this)
    }

    fun setMargin(value: Float) {
        marginX = value
        marginY = value
        invalidate()
    }

    fun setMarginX(value: Float) {
        marginX = value
        invalidate()
    }

    fun setMarginY(value: Float) {
        marginY = value
        invalidate()
    }

    fun getMarginX(): Float = marginX

    fun getMarginY(): Float = marginY

    /**
     * Whether the pointer shows a hand over this control.
     */
    fun setHandCursor(value: Boolean) {
        handCursor = value
    }

    fun isHandCursor(): Boolean = handCursor

    /**
     * The content changed: lays out the content and then this box again.
     */
    fun invalidateContent() {
        content?.invalidate()
        invalidate()
    }

    override fun doLayout() {
        val c = content
        var cw = 0f
        var ch = 0f
        if (c != null && c.isVisible) {
            c.validate()
            cw = c.getWidth() * c.scaleX
            ch = c.getHeight() * c.scaleY
        }
        val oldWidth = getWidth()
        val oldHeight = getHeight()
        setMeasuredSize(cw + 2 * marginX, ch + 2 * marginY)
        if (getWidth() != oldWidth || getHeight() != oldHeight) onContentChange.dispatch(this)
        if (c != null) {
            c.x = (getWidth() - cw) / 2f
            c.y = (getHeight() - ch) / 2f
        }
    }
}
