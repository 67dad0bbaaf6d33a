package rs.lib.mp.ui

import app.ui.PictureView
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtil
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.StationItem
import text.FontStyle
import text.TextField

/**
 * A text on a plate shown next to a target: below it, or above it when there is no room below,
 * centred on it and kept inside the stage. The "pointed" style adds an arrow towards the target.
 * It closes when tapped ([CLOSE_TAP]) or after its timeout ([CLOSE_TIMEOUT]); [onFinish] then fires
 * with the tooltip and [closeReason] tells why.
 */
class Tooltip(val style: String) : RsButton() {
    val onFinish = Signal()
    var closeReason = CLOSE_NONE
        private set
    private val textField = TextField(FontStyle(FONT_SIZE, 0x000000))
    private val plate = Quad()
    private val arrow: Quad? = if (style == STYLE_POINTED) Quad() else null
    private var timeoutMs = 0L
    private var maxWidth = Float.NaN
    private var target: DisplayObject? = null
    private var targetBounds: StationItem? = null
    private var isOpen = false
    private var openCount = 0

    init {
        name = "tooltip"
        setFeedbackEnabled(false)
        plate.color = 0xffffff
        addChildAt(plate, 0)
        arrow?.let {
            it.color = 0xffffff
            it.setSize(ARROW_SIZE, ARROW_SIZE)
            it.pivotX = ARROW_SIZE / 2f
            it.pivotY = ARROW_SIZE / 2f
            it.rotation = (Math.PI / 4).toFloat()
            addChildAt(it, 0)
        }
        setContent(textField)
        setMargin(MARGIN)
        isVisible = false
    }

    fun setText(value: String?) {
        textField.setText(value)
        invalidate()
    }

    fun getText(): String = textField.getText()

    /**
     * 0 keeps it open until tapped.
     */
    fun setTimeoutMs(value: Long) {
        timeoutMs = value
    }

    /**
     * The widest the tooltip gets; longer text wraps.
     */
    fun setMaxWidth(value: Float) {
        maxWidth = value
        textField.setWrapWidth(if (value.isNaN()) Float.NaN else value - 2 * getMarginX())
        invalidate()
    }

    fun setTarget(value: DisplayObject?) {
        target = value
        updatePosition()
    }

    /**
     * The target's box in stage coordinates; without it the target's own box is used.
     */
    fun setTargetBounds(value: StationItem?) {
        targetBounds = value
        updatePosition()
    }

    fun isOpen(): Boolean = isOpen

    fun open() {
        if (isOpen) return
        isOpen = true
        closeReason = CLOSE_NONE
        isVisible = true
        val count = ++openCount
        if (timeoutMs > 0) {
            threadController.schedule({ if (count == openCount && !isDisposed()) close(CLOSE_TIMEOUT) }, timeoutMs)
        }
        updatePosition()
    }

    fun close(reason: Int) {
        if (!isOpen) return
        isOpen = false
        openCount++
        closeReason = reason
        isVisible = false
        onFinish.dispatch(this)
    }

    override fun handleTap(e: InteractionEvent) {
        super.handleTap(e)
        close(CLOSE_TAP)
    }

    /**
     * Places the tooltip at its target in its parent's coordinates.
     */
    fun updatePosition() {
        val p = parent ?: return
        val b = targetBounds ?: target?.let { globalBoxOf(it) } ?: return
        validate()
        val w = getWidth()
        val h = getHeight()
        val stageWidth = stage?.width?.toFloat() ?: Float.MAX_VALUE
        val stageHeight = stage?.height?.toFloat() ?: Float.MAX_VALUE
        val gap = if (arrow != null) ARROW_SIZE else 0f
        val below = b.y + b.height + gap + h <= stageHeight || b.y - gap - h < 0f
        val globalY = if (below) b.y + b.height + gap else b.y - gap - h
        val centerX = b.x + b.width / 2f
        val globalX = (centerX - w / 2f).coerceIn(0f, maxOf(0f, stageWidth - w))
        val local = p.globalToLocal(globalX, globalY)
        x = local[0]
        y = local[1]
        arrow?.let {
            it.x = (centerX - globalX).coerceIn(ARROW_SIZE, maxOf(ARROW_SIZE, w - ARROW_SIZE))
            it.y = if (below) 0f else h
        }
    }

    override fun doLayout() {
        super.doLayout()
        plate.setSize(getWidth(), getHeight())
    }

    override fun doDispose() {
        isOpen = false
        openCount++
        super.doDispose()
    }

    private fun globalBoxOf(o: DisplayObject): StationItem {
        val w = if (o is PictureView) o.getWidth() else DisplayObjectUtil.width(o)
        val h = if (o is PictureView) o.getHeight() else DisplayObjectUtil.height(o)
        val a = o.localToGlobal(0f, 0f)
        val c = o.localToGlobal(w, h)
        return StationItem(minOf(a[0], c[0]), minOf(a[1], c[1]), kotlin.math.abs(c[0] - a[0]), kotlin.math.abs(c[1] - a[1]))
    }

    companion object {
        const val STYLE_POINTED = "pointed"
        const val CLOSE_NONE = 0
        const val CLOSE_TIMEOUT = 1
        const val CLOSE_TAP = 2
        const val FONT_SIZE = 16f
        const val MARGIN = 8f
        const val ARROW_SIZE = 8f
    }
}
