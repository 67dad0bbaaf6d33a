package app.ui

import rs.core.event.Signal
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scrolls a row (or column) of equal items along one axis: [itemCount] items of [itemWidth] with
 * [itemGap] between them, seen through a viewport of [viewportWidth]. The position runs from
 * [getMinPosition] (0) to [getMaxPosition] (the part of the row beyond the viewport). A drag moves
 * it; when the drag ends it settles on a page start (paging, [pageItemCount] items a page) or on an
 * item start (snapping). The position of a keyed scroller ([setKey]) is kept for the next scroller
 * of the same key.
 */
class ScrollController {
    /**
     * Fires with this controller when the position changes.
     */
    val onChange = Signal()

    private var key: String? = null
    var horizontal = true
    var pagingEnabled = false
    private var snapEnabled = false
    private var overscrollEnabled = true

    /**
     * Items a page holds when paging; 0 pages by the viewport.
     */
    var pageItemCount = 0

    /**
     * The items the viewport shows at once, which make a page.
     */
    var visibleCount: Int
        get() = pageItemCount
        set(value) {
            pageItemCount = value
        }

    private var itemCount = 0
    private var itemWidth = 0f
    private var itemGap = 0f
    private var viewportWidth = 0f
    private var position = 0f
    private var dragStart = Float.NaN
    private var dragStartPosition = 0f
    private var scrolling = false

    /**
     * How far a drag must move (in stage units) before it counts as a scroll.
     */
    var touchSlop = 8f

    fun getKey(): String? = key

    fun setKey(value: String?) {
        key = value
        // Restored before the row is measured, so it is not clamped here.
        val saved = value?.let { synchronized(savedPositions) { savedPositions[it] } } ?: return
        applyPosition(saved)
    }

    fun setId(value: String?) = setKey(value)

    fun setHorizontalEnabled(value: Boolean) {
        horizontal = value
    }

    fun setVerticalEnabled(value: Boolean) {
        horizontal = !value
    }

    fun setSnapEnabled(value: Boolean) {
        snapEnabled = value
    }

    /**
     * With overscroll a drag may pull the row past its ends; it springs back when the drag ends.
     */
    fun setOverscrollEnabled(value: Boolean) {
        overscrollEnabled = value
    }

    fun getItemCount(): Int = itemCount

    fun setItemCount(value: Int) {
        itemCount = value
    }

    /**
     * The items along the scroll axis, the number of items on one row of a wrapped grid.
     */
    fun setItemsPerRow(value: Int) = setItemCount(value)

    fun setItemWidth(value: Float) {
        itemWidth = value
    }

    fun setItemSize(value: Float) = setItemWidth(value)

    fun setItemGap(value: Float) {
        itemGap = value
    }

    fun getViewportWidth(): Float = viewportWidth

    fun setViewportWidth(value: Float) {
        viewportWidth = value
    }

    fun setViewportSize(value: Float) = setViewportWidth(value)

    /**
     * The length of the whole row.
     */
    fun getContentLength(): Float = itemCount * itemWidth + max(0, itemCount - 1) * itemGap

    fun getMinPosition(): Float = 0f

    fun getMaxPosition(): Float = max(0f, getContentLength() - viewportWidth)

    fun getPosition(): Float = position

    /**
     * Moves the row, kept between the minimum and maximum positions.
     */
    fun setPosition(value: Float) {
        applyPosition(value.coerceIn(getMinPosition(), max(getMinPosition(), getMaxPosition())))
    }

    fun getScrollPosition(): Float = getPosition()

    fun setScrollPosition(value: Float) = setPosition(value)

    fun getMinScrollPosition(): Float = getMinPosition()

    fun getMaxScrollPosition(): Float = getMaxPosition()

    /**
     * Whether a drag is moving the row now.
     */
    fun isScrolling(): Boolean = scrolling

    /**
     * Scrolls so that the item at [index] shows: to its page when paging, otherwise just enough
     * to bring it into the viewport.
     */
    fun setCurrentIndex(index: Int) {
        if (index < 0 || index >= itemCount) return
        val step = itemWidth + itemGap
        val start = index * step
        if (pagingEnabled && pageItemCount > 0) {
            setPosition(floor(index.toFloat() / pageItemCount) * pageItemCount * step)
            return
        }
        when {
            start < position -> setPosition(start)
            start + itemWidth > position + viewportWidth -> setPosition(start + itemWidth - viewportWidth)
        }
    }

    fun scrollToIndex(index: Int) = setCurrentIndex(index)

    /**
     * A drag starts at the pointer coordinate [coordinate] along the axis.
     */
    fun startDrag(coordinate: Float) {
        dragStart = coordinate
        dragStartPosition = position
        scrolling = false
    }

    fun isDragging(): Boolean = !dragStart.isNaN()

    /**
     * The pointer moved to [coordinate]; the row follows it once the move passes [touchSlop].
     */
    fun drag(coordinate: Float) {
        if (dragStart.isNaN()) return
        val delta = dragStart - coordinate
        if (!scrolling && abs(delta) < touchSlop) return
        scrolling = true
        val target = dragStartPosition + delta
        if (overscrollEnabled) applyPosition(target) else setPosition(target)
    }

    /**
     * The drag ended: the row settles on a page or item start, inside its range.
     */
    fun endDrag() {
        if (dragStart.isNaN()) return
        dragStart = Float.NaN
        scrolling = false
        val step = itemWidth + itemGap
        val unit = when {
            pagingEnabled && pageItemCount > 0 -> step * pageItemCount
            pagingEnabled -> viewportWidth
            snapEnabled -> step
            else -> 0f
        }
        if (unit > 0f) {
            setPosition((position / unit).roundToInt() * unit)
        } else {
            setPosition(position)
        }
    }

    private fun applyPosition(value: Float) {
        if (position == value) return
        position = value
        key?.let { synchronized(savedPositions) { savedPositions[it] = value } }
        onChange.dispatch(this)
    }

    companion object {
        private val savedPositions = HashMap<String, Float>()
    }
}
