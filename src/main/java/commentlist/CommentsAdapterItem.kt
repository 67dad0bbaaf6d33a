package commentlist

import androidx.recyclerview.widget.RecyclerView
import commentsmodel.CommentItem

/**
 * A row of the comments list: its comment and the view holder it is shown in, if any.
 */
class CommentsAdapterItem(val comment: CommentItem) {
    internal var holder: RecyclerView.ViewHolder? = null

    fun getKey(): String = comment.id

    fun getViewHolder(): RecyclerView.ViewHolder? = holder
}
