package layout

import app.ui.PictureView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtil
import rs.lib.mp.pixi.TextureImage

/**
 * Positions the visible children of a container control in a row or a column, with a gap between
 * them and padding around them. [align] places them horizontally and [verticalAlign] vertically
 * inside the container's box: [START], [CENTER], [END], or [STRETCH] (a control child is resized
 * across the row or column); any other value counts as [START].
 */
abstract class Layout {
    var gap = 0f
        private set
    var paddingLeft = 0f
        private set
    var paddingRight = 0f
        private set
    var paddingTop = 0f
        private set
    var paddingBottom = 0f
        private set
    var align = START
        private set
    var verticalAlign = START
        private set

    fun setGap(value: Float) {
        gap = value
    }

    fun setGap(value: Int) = setGap(value.toFloat())

    fun setPadding(value: Float) {
        paddingLeft = value
        paddingRight = value
        paddingTop = value
        paddingBottom = value
    }

    fun setPaddingLeft(value: Float) {
        paddingLeft = value
    }

    fun setPaddingRight(value: Float) {
        paddingRight = value
    }

    fun setAlign(value: Int) {
        align = value
    }

    fun setAlignment(value: Int) = setAlign(value)

    fun setVerticalAlign(value: Int) {
        verticalAlign = value
    }

    /**
     * Places the container's visible children and returns the size the container measures: the
     * padded extent of its children. [width] and [height] are the container's fixed sides, NaN
     * where it follows its content.
     */
    fun apply(container: PictureView, width: Float, height: Float): FloatArray {
        val items = container.children.filter { it.isVisible && it !== container.hitRectQuad }
        return arrange(items, width, height)
    }

    protected abstract fun arrange(items: List<DisplayObject>, width: Float, height: Float): FloatArray

    /**
     * The offset of an item of size [size] in a box of [space] after [start] padding.
     */
    protected fun place(mode: Int, start: Float, space: Float, size: Float): Float = when (mode) {
        CENTER -> start + (space - size) / 2f
        END -> start + space - size
        else -> start
    }

    companion object {
        const val START = 1
        const val CENTER = 2
        const val END = 3
        const val STRETCH = 4

        /**
         * The laid-out size of a child in its parent's coordinates; a control is validated first.
         */
        fun measure(o: DisplayObject): FloatArray = when (o) {
            is PictureView -> {
                o.validate()
                floatArrayOf(o.getWidth() * o.scaleX, o.getHeight() * o.scaleY)
            }
            // An image's size already includes its scale.
            is TextureImage -> floatArrayOf(o.width, o.height)
            else -> floatArrayOf(DisplayObjectUtil.width(o) * o.scaleX, DisplayObjectUtil.height(o) * o.scaleY)
        }

        /**
         * Resizes a control child along one axis, for [STRETCH].
         */
        fun stretch(o: DisplayObject, width: Float, height: Float) {
            if (o !is PictureView) return
            if (!width.isNaN()) o.setWidth(width / o.scaleX)
            if (!height.isNaN()) o.setHeight(height / o.scaleY)
            o.validate()
        }
    }
}
