/*
 * Three list adapters build the card's rows: one header row, a run of placeholder rows, and one
 * footer row. Each adapter returns fixed negative item ids: -2 for the header, -3 for the footer,
 * and -100 minus the position for the placeholders. The header fills nothing itself; it hands its
 * view to a listener on every bind. The footer shows a spinner, a message and a "Load more" button
 * according to its LoadingStatus, and each setter rebinds its single row.
 */
package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cardres.CardDimens
import cardres.CardLayouts
import cardui.LoadingStatus
import i18n.Translator
import yo.app.R

/**
 * The card's header row; each bind tells the [listener] the row's view.
 */
class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun getItemCount(): Int = 1

    /**
     * This id is constant because the adapter only ever has one row.
     */
    override fun getItemId(position: Int): Long = HEADER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        HeaderViewHolder(LayoutInflater.from(parent.context).inflate(CardLayouts.header, parent, false))

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        // The listener fills the header's content; refresh makes it run again.
        listener.onViewBound(holder.itemView)
    }

    /**
     * Binds the header again.
     */
    fun refresh() = notifyItemChanged(0)

    private companion object {
        const val HEADER_ID = -2L
    }
}

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    interface Listener {
        fun onViewBound(view: View)
    }
}

/**
 * The row under the comments: a spinner while a page loads, "Load more" while more pages wait,
 * and a message after an error.
 */
class FooterViewAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    /**
     * Starting at COMPLETE means the footer shows neither a spinner nor a button until a status is
     * set.
     */
    private var status = LoadingStatus.COMPLETE
    private var message: String? = null
    private var listener: FooterViewHolder.Listener? = null

    fun setListener(listener: FooterViewHolder.Listener) {
        this.listener = listener
    }

    fun setLoadingStatus(status: LoadingStatus) {
        this.status = status
        // Starting a load clears the message left by an earlier error.
        if (status == LoadingStatus.LOADING) message = null
        // Position 0 is the footer's only row.
        notifyItemChanged(0)
    }

    fun setMessage(message: String?) {
        this.message = message
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = FOOTER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder =
        FooterViewHolder(LayoutInflater.from(parent.context).inflate(CardLayouts.footer, parent, false))

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        val view = holder.itemView
        view.findViewById<ProgressBar>(R.id.footer_progress).visibility =
            if (status == LoadingStatus.LOADING) View.VISIBLE else View.GONE
        val text = view.findViewById<TextView>(R.id.footer_message)
        text.text = message
        // A null or empty message hides the text view.
        text.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        val button = view.findViewById<Button>(R.id.footer_button)
        button.text = Translator.get("Load more")
        // The button appears only when the status is IDLE. In LOADING, ERROR and COMPLETE it is
        // gone.
        button.visibility = if (status == LoadingStatus.IDLE) View.VISIBLE else View.GONE
        // With no listener set, clicking the button does nothing.
        button.setOnClickListener { listener?.onButtonClick() }
    }

    private companion object {
        const val FOOTER_ID = -3L
    }
}

class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    interface Listener {
        fun onButtonClick()
    }
}

/**
 * Empty rows of a comment's height that hold the list's length until comments load.
 */
class PlaceholderViewAdapter : RecyclerView.Adapter<PlaceholderViewAdapter.Holder>() {
    private var count = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun setPlaceholderCount(count: Int) {
        /**
         * Setting the same count again returns early and does not rebind every row.
         */
        if (this.count == count) return
        this.count = count
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = count

    /**
     * Positions 0, 1, 2 get the ids -100, -101, -102. These ids never reach the header's -2 or the
     * footer's -3.
     */
    override fun getItemId(position: Int): Long = PLACEHOLDER_ID - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Each placeholder is a bare View that matches the parent's width and is one comment row
        // tall.
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            parent.resources.getDimensionPixelSize(CardDimens.commentItemHeight)
        )
        return Holder(view)
    }

    /**
     * Placeholder rows have no content to bind.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {}

    private companion object {
        const val PLACEHOLDER_ID = -100L
    }
}
