/*
 * Binds the CommentsViewModel's list to RecyclerView rows and sends row clicks back to it.
 * setViewModel subscribes to the list. Each new list replaces every row wrapper and redraws the
 * whole list, and binding records the holder in its wrapper. Reply and Edit clicks pass a row
 * position to the view model, which looks the comment up in its own current list, so the rows and
 * that list must keep the same order.
 */
package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import commentlist.CommentsAdapterItem
import commentsmodel.CommentsViewModel
import i18n.Translator
import yo.app.R

/**
 * The comments rows: author, text, Reply, and Edit on the user's own comments. Replies are
 * indented.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    private var items: List<CommentsAdapterItem> = emptyList()
    private var viewModel: CommentsViewModel? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The observer is untyped, so each element is cast to CommentItem, and an element of any other
     * type throws.
     */
    private val listener: (List<*>) -> Unit = { list ->
        items = list.map { CommentsAdapterItem(it as commentsmodel.CommentItem) }
        notifyDataSetChanged()
    }

    fun setViewModel(vm: CommentsViewModel) {
        // Unsubscribes from a previous view model so that one adapter never follows two lists.
        viewModel?.getComments()?.unobserve(listener)
        viewModel = vm
        vm.getComments().observe(listener)
    }

    fun getItem(position: Int): Any = items[position]

    override fun getItemCount(): Int = items.size

    /**
     * Row ids come from the hash of the comment id, so two different ids with equal hashes get the
     * same row id.
     */
    override fun getItemId(position: Int): Long = items[position].getKey().hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        item.holder = holder
        val comment = item.comment
        val view = holder.itemView
        view.findViewById<TextView>(R.id.comment_author).text = comment.getAuthor().getName()
        view.findViewById<TextView>(R.id.comment_text).text = comment.text
        // A reply, meaning any comment with a parent id, is indented by twice padding_medium, and
        // a top-level comment gets no left padding. Rows are recycled, so the padding is set in
        // both cases.
        val indent = if (comment.parentId != null) view.resources.getDimensionPixelSize(R.dimen.padding_medium) * 2 else 0
        view.setPadding(indent, view.paddingTop, view.paddingRight, view.paddingBottom)
        val reply = view.findViewById<Button>(R.id.comment_reply)
        reply.text = Translator.get("Reply")
        // Reads the holder's position when the click happens, not when the row was bound.
        reply.setOnClickListener { viewModel?.reply(holder.bindingAdapterPosition) }
        val edit = view.findViewById<Button>(R.id.comment_edit)
        edit.text = Translator.get("Edit")
        edit.visibility = if (comment.isOwn) View.VISIBLE else View.GONE
        edit.setOnClickListener { viewModel?.edit(position) }
    }
}
