/*
 * Lays children out in a row. Each child is measured once. The content width is the sum of the
 * child widths plus one gap between each pair of neighbours, and the content height is that of the
 * tallest child. align places the whole row inside the padding, and verticalAlign places each
 * child within the row's height.
 */
package layout

import rs.lib.mp.pixi.DisplayObject

/**
 * Places children left to right. With [wrapContent] the container's width always follows its
 * children, even when it was given one.
 */
class HorizontalLayout : Layout() {
    var wrapContent = false

    override fun arrange(items: List<DisplayObject>, width: Float, height: Float): FloatArray {
        val sizes = items.map { measure(it) }
        // For example, widths 10 and 20 with gap 5 give 35. With no items the width is 0, because
        // no gap is added.
        val contentWidth = sizes.sumOf { it[0].toDouble() }.toFloat() + gap * maxOf(0, items.size - 1)
        val contentHeight = sizes.maxOfOrNull { it[1] } ?: 0f
        val outWidth = if (width.isNaN() || wrapContent) paddingLeft + contentWidth + paddingRight else width
        val outHeight = if (height.isNaN()) paddingTop + contentHeight + paddingBottom else height
        val innerWidth = outWidth - paddingLeft - paddingRight
        val innerHeight = outHeight - paddingTop - paddingBottom
        var x = place(align, paddingLeft, innerWidth, contentWidth)
        for (i in items.indices) {
            val item = items[i]
            var size = sizes[i]
            if (verticalAlign == STRETCH) {
                // STRETCH sets only the child's height, to the inner height. The child is then
                // measured again, so x advances by the width it has after resizing.
                stretch(item, Float.NaN, innerHeight)
                size = measure(item)
            }
            item.x = x
            item.y = place(verticalAlign, paddingTop, innerHeight, size[1])
            x += size[0] + gap
        }
        return floatArrayOf(outWidth, outHeight)
    }
}
