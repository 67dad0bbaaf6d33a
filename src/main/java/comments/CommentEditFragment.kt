/*
 * Shows a comment box inside a given section view and sends its text through the parent fragment's
 * CommentsViewModel. The box posts a new comment unless an edit is under way. The view model's
 * editRequest, observed from attach until onDestroy, loads one of the user's own comments into the
 * box, and the next send saves it as an edit instead. attach must run before any edit request or
 * send can reach the box.
 */
package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel
import i18n.Translator
import yo.app.R

/**
 * The box where the user writes a new comment, or changes one of theirs when the view model
 * asks for an edit.
 */
class CommentEditFragment : Fragment() {
    private var box: View? = null
    private var editing: CommentItem? = null
    private var viewModel: CommentsViewModel? = null

    /**
     * Kept in one field so the same instance is both observed and later unobserved.
     */
    private val editListener: (CommentItem?) -> Unit = { item -> startEdit(item) }

    /**
     * Puts the box at the end of [section]; a new attach replaces the box.
     */
    fun attach(sectionView: View) {
        val section = sectionView as ViewGroup
        box?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val view = LayoutInflater.from(section.context).inflate(R.layout.comment_edit, section, false)
        section.addView(view)
        box = view
        val send = view.findViewById<Button>(R.id.comment_send)
        send.text = Translator.get("Send")
        send.setOnClickListener { send() }
        val vm = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        // Drops the listener from a view model that an earlier attach observed, so a second attach
        // does not register it twice.
        viewModel?.editRequest?.unobserve(editListener)
        viewModel = vm
        vm.editRequest.observe(editListener)
    }

    private fun input(): EditText = box!!.findViewById(R.id.comment_input)

    private fun startEdit(item: CommentItem?) {
        // An edit request that arrives before attach does nothing, and so does the null the view
        // model sets after saving.
        if (box == null || item == null) return
        editing = item
        input().setText(item.text)
        input().hint = Translator.get("Edit comment")
    }

    private fun send() {
        val vm = viewModel ?: return
        val text = input().text.toString().trim()
        // Blank or whitespace-only text sends nothing and leaves the box as it is.
        if (text.isEmpty()) return
        val item = editing
        if (item != null) {
            vm.saveEdit(item, text)
            // The edit ends here, so the next send posts a new comment.
            editing = null
        } else {
            vm.post(text)
        }
        input().setText("")
        input().hint = Translator.get("Add a comment")
    }

    override fun onDestroy() {
        viewModel?.editRequest?.unobserve(editListener)
        super.onDestroy()
    }
}
