package commentsmodel

import commentsservice.ServerComment

/**
 * A comment as the card shows it; [isOwn] when the signed-in account wrote it.
 */
class CommentItem(val comment: ServerComment, val isOwn: Boolean) {
    class Author(private val name: String) {
        fun getName(): String = name
    }

    val id: String
        get() = comment.id

    val text: String
        get() = comment.text

    val parentId: String?
        get() = comment.parentId

    fun getAuthor(): Author = Author(comment.authorName)
}
