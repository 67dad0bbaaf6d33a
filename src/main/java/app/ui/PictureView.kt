package app.ui

import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.StationItem

/**
 * A UI control of the display tree. Changes mark it invalid; its stage's control manager then
 * validates it once, which lays it out ([doLayout]). A focusable control can hold the keyboard focus.
 */
open class PictureView : DisplayObjectContainer() {
    private var valid = false
    private var layingOut = false
    private var widthValue = 0f
    private var heightValue = 0f
    private var explicitWidth = Float.NaN
    private var explicitHeight = Float.NaN
    private var focusable = false
    private var focused = false
    private var focusManager: FocusManager? = null

    /**
     * Fires with this control when its width or height changes.
     */
    val onSizeChange = Signal()

    fun isValid(): Boolean = valid

    /**
     * Asks for a layout pass through the stage's control manager; off stage it waits until added.
     * A control whose size follows its content also invalidates its parent control, unless that
     * parent is laying out right now.
     */
    fun invalidate() {
        val wasValid = valid
        valid = false
        val p = parent
        if (wasValid && p is PictureView && !p.layingOut) p.invalidate()
        val stage = stage ?: return
        stage.textureCache.validateControl(this)
    }

    fun validate() {
        if (valid) return
        valid = true
        layingOut = true
        try {
            doLayout()
        } finally {
            layingOut = false
        }
    }

    protected open fun doLayout() {}

    fun getWidth(): Float = widthValue

    fun getHeight(): Float = heightValue

    var width: Float
        @JvmName("widthValue") get() = widthValue
        @JvmName("widthValue") set(value) {
            setWidth(value)
        }

    var height: Float
        @JvmName("heightValue") get() = heightValue
        @JvmName("heightValue") set(value) {
            setHeight(value)
        }

    /**
     * NaN leaves the width to the content (see [setMeasuredSize]).
     */
    fun setWidth(value: Float) = setSize(value, explicitHeight)

    fun setHeight(value: Float) = setSize(explicitWidth, value)

    /**
     * Fixes the size; a NaN side is measured from the content by the control's layout.
     */
    open fun setSize(width: Float, height: Float) {
        if (same(explicitWidth, width) && same(explicitHeight, height)) return
        explicitWidth = width
        explicitHeight = height
        val oldWidth = widthValue
        val oldHeight = heightValue
        if (!width.isNaN()) widthValue = width
        if (!height.isNaN()) heightValue = height
        invalidate()
        dispatchResizeIfChanged(oldWidth, oldHeight)
    }

    fun getExplicitWidth(): Float = explicitWidth

    fun getExplicitHeight(): Float = explicitHeight

    /**
     * The size the layout measured, applied to each side that was not fixed with [setSize].
     */
    protected fun setMeasuredSize(width: Float, height: Float) {
        val oldWidth = widthValue
        val oldHeight = heightValue
        if (explicitWidth.isNaN()) widthValue = width
        if (explicitHeight.isNaN()) heightValue = height
        dispatchResizeIfChanged(oldWidth, oldHeight)
    }

    private fun dispatchResizeIfChanged(oldWidth: Float, oldHeight: Float) {
        if (widthValue != oldWidth || heightValue != oldHeight) onSizeChange.dispatch(this)
    }

    private fun same(a: Float, b: Float): Boolean = a == b || a.isNaN() && b.isNaN()

    /**
     * Without a hit rect, a control is hit inside its own box.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) return super.hitTest(x, y)
        return x >= 0f && x < widthValue && y >= 0f && y < heightValue
    }

    override fun wantHitTest(): Boolean = true

    override fun doStageAdded() {
        super.doStageAdded()
        if (!valid) invalidate()
        // A control made focusable before it reached the stage registers now.
        focusManager = requireStage().textureCache.getFocusManager()
        if (focusable) focusManager?.registerControl(this, true)
    }

    override fun doStageRemoved() {
        // A focusable control leaving the stage unregisters; it registers again when re-added. The
        // stage is already gone here, so the manager kept from the add is used.
        if (focusable) focusManager?.registerControl(this, false)
        super.doStageRemoved()
    }

    fun isFocusable(): Boolean = focusable

    fun setFocusable(value: Boolean) {
        if (focusable == value) return
        focusable = value
        val stage = stage ?: return
        stage.textureCache.getFocusManager().registerControl(this, value)
    }

    open fun isFocused(): Boolean = focused

    open fun setFocused(value: Boolean) {
        if (focused == value) return
        focused = value
        onFocusChange.dispatch(value)
        val focusManager = stage?.textureCache?.getFocusManager() ?: return
        if (value) focusManager.setFocusedControl(this)
        else if (focusManager.getFocusedControl() === this) focusManager.setFocusedControl(null)
    }

    /**
     * Fires with the new focus state (a Boolean) when the control gains or loses the focus.
     */
    @get:JvmName("onFocusChangeSignal")
    val onFocusChange = Signal()

    /**
     * Whether the control is in a stage's display tree.
     */
    val isOnStage: Boolean
        get() = stage != null

    /**
     * The parents from the nearest up.
     */
    fun ancestors(): List<DisplayObject>? {
        var p = parent ?: return null
        val list = ArrayList<DisplayObject>()
        while (true) {
            list.add(p)
            p = p.parent ?: break
        }
        return list
    }

    /**
     * Maps a rectangle in this control's coordinates to stage coordinates (its bounding box).
     */
    fun rectLocalToGlobal(rect: StationItem, out: StationItem): StationItem {
        val a = localToGlobal(rect.x, rect.y)
        val b = localToGlobal(rect.x + rect.width, rect.y + rect.height)
        out.setTo(minOf(a[0], b[0]), minOf(a[1], b[1]), kotlin.math.abs(b[0] - a[0]), kotlin.math.abs(b[1] - a[1]))
        return out
    }
}

/**
 * The colours the UI paints its controls in.
 */
open class ColorScheme {
    val colors = HashMap<String, Int>()
}
