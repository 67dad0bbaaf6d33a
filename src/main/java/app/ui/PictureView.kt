package app.ui

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.StationItem

/**
 * A UI control of the display tree. Changes mark it invalid; its stage's control manager then
 * validates it once, which lays it out ([doLayout]). A focusable control can hold the keyboard focus.
 */
open class PictureView : DisplayObjectContainer() {
    private var valid = false
    private var widthValue = 0f
    private var heightValue = 0f
    private var focusable = false
    private var focused = false

    fun isValid(): Boolean = valid

    /**
     * Asks for a layout pass through the stage's control manager; off stage it waits until added.
     */
    fun invalidate() {
        valid = false
        val stage = stage ?: return
        stage.textureCache.validateControl(this)
    }

    fun validate() {
        if (valid) return
        valid = true
        doLayout()
    }

    protected open fun doLayout() {}

    fun getWidth(): Float = widthValue

    fun getHeight(): Float = heightValue

    fun setWidth(value: Float) = setSize(value, heightValue)

    fun setHeight(value: Float) = setSize(widthValue, value)

    open fun setSize(width: Float, height: Float) {
        if (widthValue == width && heightValue == height) return
        widthValue = width
        heightValue = height
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (!valid) invalidate()
    }

    fun isFocusable(): Boolean = focusable

    fun setFocusable(value: Boolean) {
        if (focusable == value) return
        focusable = value
        val stage = stage ?: return
        stage.textureCache.getFocusManager().registerControl(this, value)
    }

    fun isFocused(): Boolean = focused

    fun setFocused(value: Boolean) {
        if (focused == value) return
        focused = value
        val focusManager = stage?.textureCache?.getFocusManager() ?: return
        if (value) focusManager.setFocusedControl(this)
        else if (focusManager.getFocusedControl() === this) focusManager.setFocusedControl(null)
    }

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
