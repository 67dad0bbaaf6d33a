/*
 * Manages a reply panel that it inflates into a container and then shows or hides. attach adds the
 * panel hidden. open stores the target comment, clears the text and shows the panel. send posts
 * the trimmed text as a reply to that comment through the parent fragment's CommentsViewModel and
 * then closes. Each open and close tells the visibility listener whether the comments section
 * should be visible, which is the opposite of the panel's state. Before attach, open and close do
 * nothing.
 */
package comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel
import i18n.Translator
import yo.app.R

/**
 * The reply panel at the bottom of the card: opened for a comment, it posts the typed text as a
 * reply to it and closes.
 */
class ReplyFragment : Fragment() {
    private var panel: View? = null
    private var container: ViewGroup? = null
    private var comment: CommentItem? = null
    private var onVisibilityChange: ((Boolean) -> Unit)? = null

    fun setOnVisibilityChange(listener: (Boolean) -> Unit) {
        onVisibilityChange = listener
    }

    /**
     * Puts the (closed) panel into [container].
     */
    fun attach(container: ViewGroup) {
        this.container = container
        val view = LayoutInflater.from(container.context).inflate(R.layout.reply_panel, container, false)
        view.visibility = View.GONE
        container.addView(view)
        view.findViewById<Button>(R.id.reply_send).text = Translator.get("Send")
        view.findViewById<Button>(R.id.reply_send).setOnClickListener { send() }
        panel = view
    }

    /**
     * False before attach as well as when the panel is closed.
     */
    fun isOpen(): Boolean = panel?.visibility == View.VISIBLE

    fun open(item: CommentItem, title: String) {
        val view = panel ?: return
        comment = item
        view.findViewById<TextView>(R.id.reply_title).text = title
        view.findViewById<EditText>(R.id.reply_text).setText("")
        view.visibility = View.VISIBLE
        // The comments section hides behind the open panel.
        onVisibilityChange?.invoke(false)
    }

    fun close() {
        val view = panel ?: return
        view.visibility = View.GONE
        // Clearing the target makes any send after close do nothing.
        comment = null
        onVisibilityChange?.invoke(true)
    }

    private fun send() {
        val item = comment ?: return
        val text = panel!!.findViewById<EditText>(R.id.reply_text).text.toString().trim()
        // Empty text keeps the panel open with nothing sent.
        if (text.isEmpty()) return
        // The view model may hold this post while it asks for the user's name, and the panel
        // closes either way.
        viewModel().post(text, item.id)
        close()
    }

    /**
     * Looked up on each send instead of stored; ViewModelProvider returns the same instance for
     * the same parent fragment.
     */
    private fun viewModel(): CommentsViewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)

    override fun onDestroy() {
        // Takes the panel out of the container that attach put it in.
        panel?.let { container?.removeView(it) }
        panel = null
        super.onDestroy()
    }
}
