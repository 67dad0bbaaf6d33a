// Stand-in for the comments server the landscape cards talk to (outside code): it keeps the
// comments of each key in memory, in this process, and answers on the main thread's next turn as
// a server's answer would arrive. It starts with no comments; only a test's own call to
// [CommentsService.addComment] puts comments there that were not posted through the app.
package commentsservice

import android.os.Handler
import android.os.Looper

/**
 * A comment as the server keeps it. [parentId] is the comment it replies to; [userId] its author's
 * account; [region] the author's country code.
 */
class ServerComment(
    val id: String,
    val parentId: String?,
    val userId: String,
    val authorName: String,
    var text: String,
    val region: String,
    val time: Long
)

/**
 * A page of comments, newest first, and whether more follow.
 */
class CommentsPage(val comments: List<ServerComment>, val hasMore: Boolean)

object CommentsService {
    private val comments = HashMap<String, MutableList<ServerComment>>()
    private var nextId = 1
    private var clock = 0L
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A test's own call: a comment by someone else, as if posted before.
     */
    fun addComment(key: String, authorName: String, text: String, region: String = "US"): ServerComment =
        store(key, null, "user:" + authorName, authorName, text, region)

    fun clear() {
        comments.clear()
    }

    private fun store(key: String, parentId: String?, userId: String, authorName: String, text: String, region: String): ServerComment {
        val comment = ServerComment("c" + nextId++, parentId, userId, authorName, text, region, ++clock)
        comments.getOrPut(key) { ArrayList() }.add(comment)
        return comment
    }

    /**
     * [limit] comments from [offset], newest first; only those of [region] when it is not null.
     */
    fun load(key: String, region: String?, offset: Int, limit: Int, callback: (CommentsPage) -> Unit) {
        val all = (comments[key] ?: emptyList<ServerComment>())
            .filter { region == null || it.region == region }
            .sortedByDescending { it.time }
        val page = all.drop(offset).take(limit)
        handler.post { callback(CommentsPage(page, offset + page.size < all.size)) }
    }

    /**
     * How many comments [key] has.
     */
    fun count(key: String, callback: (Int) -> Unit) {
        val n = comments[key]?.size ?: 0
        handler.post { callback(n) }
    }

    /**
     * Posts a comment by the account of [token]; the callback gets it, or an error text.
     */
    fun post(key: String, token: String?, authorName: String, text: String, parentId: String?, region: String, callback: (ServerComment?, String?) -> Unit) {
        val userId = SignInTokens.userOf(token)
        handler.post {
            when {
                userId == null -> callback(null, "Not signed in")
                text.isBlank() -> callback(null, "Empty comment")
                else -> callback(store(key, parentId, userId, authorName, text, region), null)
            }
        }
    }

    /**
     * Changes the text of a comment of the account of [token].
     */
    fun edit(key: String, token: String?, commentId: String, text: String, callback: (ServerComment?, String?) -> Unit) {
        val userId = SignInTokens.userOf(token)
        val comment = comments[key]?.firstOrNull { it.id == commentId }
        handler.post {
            when {
                comment == null -> callback(null, "Comment not found")
                userId == null || comment.userId != userId -> callback(null, "Not allowed")
                else -> {
                    comment.text = text
                    callback(comment, null)
                }
            }
        }
    }
}

/**
 * The tokens the sign-in stand-in hands out, by account.
 */
object SignInTokens {
    private val users = HashMap<String, String>()

    fun issue(userId: String): String {
        val token = "token-" + userId + "-" + (users.size + 1)
        users[token] = userId
        return token
    }

    fun revoke(token: String?) {
        users.remove(token)
    }

    fun userOf(token: String?): String? = users[token]
}
