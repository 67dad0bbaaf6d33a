// Stand-in for androidx.recyclerview's RecyclerView (not served by the registries here), on a
// vertical LinearLayout: on each layout pass it creates and binds a row for each of its adapter's
// items (no recycling, no off-screen culling) and applies the adapter's change notices to the
// rows; scrolling moves the content.
package androidx.recyclerview.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

open class RecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    private val rows = ArrayList<ViewHolder>()
    private val pending = ArrayList<() -> Unit>()
    private val decorations = ArrayList<ItemDecoration>()

    /**
     * The row a scroll asked for before the next layout, where androidx keeps it.
     */
    private var pendingScroll = NO_POSITION
    private val reset: () -> Unit = { resetRows() }

    /**
     * True while rows are created and bound.
     */
    var isComputingLayout = false
        private set

    var layoutManager: LayoutManager? = null
        set(value) {
            field = value
            value?.recyclerView = this
        }

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = queue(reset)
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
            queue { for (i in positionStart until positionStart + itemCount) bindRow(i) }
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
            queue { for (i in positionStart until positionStart + itemCount) insertRow(i) }
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
            queue { repeat(itemCount) { removeRow(positionStart) } }
    }

    var adapter: Adapter<*>? = null
        set(value) {
            field?.unregisterAdapterDataObserver(observer)
            field = value
            value?.registerAdapterDataObserver(observer)
            queue(reset)
        }

    /**
     * No layout is requested and the existing rows keep their margins; only rows inserted later
     * get this decoration's offsets, whereas androidx re-lays out every row after adding one.
     */
    fun addItemDecoration(decoration: ItemDecoration) {
        decorations.add(decoration)
    }

    private fun queue(op: () -> Unit) {
        // A reset reads the adapter as it runs, so the notices queued before and after it are in
        // it already: androidx drops pending updates once the data set has changed.
        if (op === reset) pending.clear()
        if (reset !in pending) pending.add(op)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        applyPending()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Rows take their own height, as androidx measures them along the scroll, not what is left of
     * the list's height.
     */
    override fun measureChildWithMargins(child: View, widthSpec: Int, widthUsed: Int, heightSpec: Int, heightUsed: Int) =
        super.measureChildWithMargins(child, widthSpec, widthUsed, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The asked-for row's top is always put at the list's top, even when the row is already
        // visible, and scrollTo here does not stop at the content's end; androidx
        // LinearLayoutManager scrolls only as far as needed.
        if (pendingScroll != NO_POSITION) scrollToRow(pendingScroll, 0)
        pendingScroll = NO_POSITION
    }

    private fun applyPending() {
        if (isComputingLayout) return
        isComputingLayout = true
        try {
            while (pending.isNotEmpty()) {
                val op = pending.removeAt(0)
                op()
            }
        } finally {
            isComputingLayout = false
        }
    }

    private fun resetRows() {
        removeAllViewsInLayout()
        rows.clear()
        val a = adapter ?: return
        for (i in 0 until a.getItemCount()) insertRow(i)
    }

    @Suppress("UNCHECKED_CAST")
    private fun insertRow(position: Int) {
        val a = adapter as Adapter<ViewHolder>? ?: return
        val holder = a.onCreateViewHolder(this, a.getItemViewType(position))
        holder.itemViewType = a.getItemViewType(position)
        rows.add(position, holder)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val rect = Rect()
        decorations.forEach { it.getItemOffsets(rect, holder.itemView, this, State()) }
        params.setMargins(rect.left, rect.top, rect.right, rect.bottom)
        (holder.itemView.parent as? ViewGroup)?.removeView(holder.itemView)
        addViewInLayout(holder.itemView, position, params, true)
        rows.forEachIndexed { i, h -> h.position = i }
        bindRow(position)
    }

    @Suppress("UNCHECKED_CAST")
    private fun bindRow(position: Int) {
        val a = adapter as Adapter<ViewHolder>? ?: return
        val holder = rows.getOrNull(position) ?: return
        holder.position = position
        holder.bindingPosition = position
        a.onBindViewHolder(holder, position)
    }

    private fun removeRow(position: Int) {
        if (position >= rows.size) return
        val holder = rows.removeAt(position)
        removeViewInLayout(holder.itemView)
        holder.position = NO_POSITION
        rows.forEachIndexed { i, h -> h.position = i }
        @Suppress("UNCHECKED_CAST")
        (adapter as Adapter<ViewHolder>?)?.onViewRecycled(holder)
    }

    fun scrollToPosition(position: Int) {
        pendingScroll = position
        requestLayout()
    }

    fun getChildAdapterPosition(child: View): Int = rows.indexOfFirst { it.itemView === child }

    fun findViewHolderForAdapterPosition(position: Int): ViewHolder? = rows.getOrNull(position)

    /**
     * Moves the content so that the row at [position] starts [offset] px below the top.
     */
    internal fun scrollToRow(position: Int, offset: Int) {
        val row = rows.getOrNull(position) ?: return
        scrollTo(0, row.itemView.top - offset)
    }

    abstract class ViewHolder(val itemView: View) {
        internal var position = NO_POSITION

        /**
         * The position in the adapter that bound it (a ConcatAdapter's child's own position).
         */
        internal var bindingPosition = NO_POSITION

        var itemViewType = 0
            internal set

        val adapterPosition: Int
            get() = position

        val bindingAdapterPosition: Int
            get() = if (position == NO_POSITION) NO_POSITION else bindingPosition

        val layoutPosition: Int
            get() = position
    }

    abstract class Adapter<VH : ViewHolder> {
        private val observers = ArrayList<AdapterDataObserver>()

        private var stableIds = false

        fun hasStableIds(): Boolean = stableIds

        abstract fun getItemCount(): Int
        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        open fun getItemViewType(position: Int): Int = 0
        open fun getItemId(position: Int): Long = NO_ID
        open fun onViewRecycled(holder: VH) {}

        /**
         * The flag is set even while observers are registered, where androidx throws
         * IllegalStateException.
         */
        fun setHasStableIds(hasStableIds: Boolean) {
            stableIds = hasStableIds
        }

        /**
         * A repeated registration is ignored here and removing an unregistered observer does
         * nothing, where androidx throws IllegalStateException in both cases.
         */
        fun registerAdapterDataObserver(observer: AdapterDataObserver) {
            if (!observers.contains(observer)) observers.add(observer)
        }

        fun unregisterAdapterDataObserver(observer: AdapterDataObserver) {
            observers.remove(observer)
        }

        fun notifyDataSetChanged() = observers.toList().forEach { it.onChanged() }
        fun notifyItemChanged(position: Int) = notifyItemRangeChanged(position, 1)
        fun notifyItemRangeChanged(positionStart: Int, itemCount: Int) =
            observers.toList().forEach { it.onItemRangeChanged(positionStart, itemCount) }
        fun notifyItemInserted(position: Int) = notifyItemRangeInserted(position, 1)
        fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) =
            observers.toList().forEach { it.onItemRangeInserted(positionStart, itemCount) }
        fun notifyItemRemoved(position: Int) = notifyItemRangeRemoved(position, 1)
        fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) =
            observers.toList().forEach { it.onItemRangeRemoved(positionStart, itemCount) }
    }

    abstract class AdapterDataObserver {
        open fun onChanged() {}
        open fun onItemRangeChanged(positionStart: Int, itemCount: Int) {}
        open fun onItemRangeInserted(positionStart: Int, itemCount: Int) {}
        open fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {}
    }

    abstract class LayoutManager {
        internal var recyclerView: RecyclerView? = null
    }

    abstract class ItemDecoration {
        open fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {}
    }

    class State

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
        const val NO_POSITION = -1
        const val NO_ID = -1L
    }
}

/**
 * Orientation and reverseLayout are kept but never used: rows are always stacked top to bottom,
 * and the list lays out even without a layout manager, where androidx shows nothing.
 */
open class LinearLayoutManager(context: Context, val orientation: Int, val reverseLayout: Boolean) :
    RecyclerView.LayoutManager() {
    constructor(context: Context) : this(context, RecyclerView.VERTICAL, false)

    /**
     * This scrolls at once, using the rows as they were last laid out and before queued notices
     * run; androidx keeps the position and offset until the next layout.
     */
    fun scrollToPositionWithOffset(position: Int, offset: Int) {
        recyclerView?.scrollToRow(position, offset)
    }
}
