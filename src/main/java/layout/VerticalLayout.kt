/*
 * Stacks children in a column. The content height is the sum of the child heights plus one gap
 * between each pair of neighbours, and the content width is that of the widest child.
 * verticalAlign places the whole stack, and align places each child across the column. A given
 * width is always kept here, since there is no wrapContent.
 */
package layout

import rs.lib.mp.pixi.DisplayObject

/**
 * Places children top to bottom.
 */
class VerticalLayout : Layout() {
    override fun arrange(items: List<DisplayObject>, width: Float, height: Float): FloatArray {
        val sizes = items.map { measure(it) }
        val contentWidth = sizes.maxOfOrNull { it[0] } ?: 0f
        // For example, three children 10 high with gap 4 give 38.
        val contentHeight = sizes.sumOf { it[1].toDouble() }.toFloat() + gap * maxOf(0, items.size - 1)
        val outWidth = if (width.isNaN()) paddingLeft + contentWidth + paddingRight else width
        val outHeight = if (height.isNaN()) paddingTop + contentHeight + paddingBottom else height
        val innerWidth = outWidth - paddingLeft - paddingRight
        val innerHeight = outHeight - paddingTop - paddingBottom
        var y = place(verticalAlign, paddingTop, innerHeight, contentHeight)
        for (i in items.indices) {
            val item = items[i]
            var size = sizes[i]
            if (align == STRETCH) {
                // STRETCH fills the inner width and then measures the child again, so y advances
                // by its new height. For STRETCH, place returns the left padding.
                stretch(item, innerWidth, Float.NaN)
                size = measure(item)
            }
            item.x = place(align, paddingLeft, innerWidth, size[0])
            item.y = y
            y += size[1] + gap
        }
        return floatArrayOf(outWidth, outHeight)
    }
}

/**
 * A column of children is a vertical layout.
 */
typealias ColumnLayout = VerticalLayout
