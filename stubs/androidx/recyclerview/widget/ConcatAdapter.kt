// Stand-in for androidx.recyclerview's ConcatAdapter (not served by the registries here): shows
// its child adapters' items one after another and passes their change notices on at their offset.
package androidx.recyclerview.widget

import android.view.ViewGroup

/**
 * The config is stored but never read: view types are always split per child and ids come straight
 * from the child, whereas androidx honours isolateViewTypes false and gives NO_ID under
 * NO_STABLE_IDS.
 */
class ConcatAdapter(val config: Config) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val children = ArrayList<RecyclerView.Adapter<RecyclerView.ViewHolder>>()

    /**
     * The item counts last told to the list, per child.
     */
    private val counts = ArrayList<Int>()

    val adapters: List<RecyclerView.Adapter<out RecyclerView.ViewHolder>>
        get() = children.toList()

    /**
     * Adding the same adapter again adds it a second time and returns true; androidx returns false
     * and leaves the list as it was.
     */
    @Suppress("UNCHECKED_CAST")
    fun addAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>): Boolean {
        val child = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val start = getItemCount()
        children.add(child)
        counts.add(child.getItemCount())
        child.registerAdapterDataObserver(ChildObserver(child))
        if (child.getItemCount() > 0) notifyItemRangeInserted(start, child.getItemCount())
        return true
    }

    private fun offsetOf(child: RecyclerView.Adapter<*>): Int {
        var offset = 0
        for (i in children.indices) {
            if (children[i] === child) return offset
            offset += counts[i]
        }
        return offset
    }

    private inner class ChildObserver(val child: RecyclerView.Adapter<RecyclerView.ViewHolder>) :
        RecyclerView.AdapterDataObserver() {
        private val index: Int
            get() = children.indexOf(child)

        /**
         * A child's data-set change becomes a removal of its old count plus an insertion of its
         * new count at its offset, where androidx notifies a whole data-set change.
         */
        override fun onChanged() {
            val offset = offsetOf(child)
            val old = counts[index]
            counts[index] = child.getItemCount()
            if (old > 0) notifyItemRangeRemoved(offset, old)
            if (child.getItemCount() > 0) notifyItemRangeInserted(offset, child.getItemCount())
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
            notifyItemRangeChanged(offsetOf(child) + positionStart, itemCount)

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            counts[index] += itemCount
            notifyItemRangeInserted(offsetOf(child) + positionStart, itemCount)
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            counts[index] -= itemCount
            notifyItemRangeRemoved(offsetOf(child) + positionStart, itemCount)
        }
    }

    /**
     * The child and its own position for a position of this adapter.
     */
    private fun locate(position: Int): Pair<Int, Int> {
        var rest = position
        for (i in children.indices) {
            if (rest < counts[i]) return i to rest
            rest -= counts[i]
        }
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getItemCount(): Int = counts.sum()

    /**
     * View types are kept apart per child: the child's index in the upper bits.
     */
    override fun getItemViewType(position: Int): Int {
        val (i, p) = locate(position)
        return (i shl 16) or children[i].getItemViewType(p)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        children[viewType shr 16].onCreateViewHolder(parent, viewType and 0xffff)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (i, p) = locate(position)
        holder.bindingPosition = p
        children[i].onBindViewHolder(holder, p)
    }

    override fun getItemId(position: Int): Long {
        val (i, p) = locate(position)
        return children[i].getItemId(p)
    }

    class Config private constructor(val isolateViewTypes: Boolean, val stableIdMode: StableIdMode) {
        enum class StableIdMode { NO_STABLE_IDS, ISOLATED_STABLE_IDS, SHARED_STABLE_IDS }

        class Builder {
            private var isolate = true
            private var mode = StableIdMode.NO_STABLE_IDS

            fun setIsolateViewTypes(isolateViewTypes: Boolean): Builder {
                isolate = isolateViewTypes
                return this
            }

            fun setStableIdMode(stableIdMode: StableIdMode): Builder {
                mode = stableIdMode
                return this
            }

            fun build(): Config = Config(isolate, mode)
        }
    }
}
