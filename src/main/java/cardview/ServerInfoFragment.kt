/*
 * Shows a landscape's server key and comment count in a view supplied through bindView. onCreate
 * reads the key from the arguments set by newInstance and asks CommentsService for the count. The
 * answer and the bound view can come in either order, so show runs on both and returns early until
 * a view is bound.
 */
package cardview

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import carddata.LandscapeItem
import cardres.CardIds
import commentsservice.CommentsService
import i18n.Translator

/**
 * What the comments server knows of the landscape: its key there and how many comments it has,
 * shown in the view it is bound to.
 */
class ServerInfoFragment : Fragment() {
    private var boundView: View? = null
    /**
     * The count is null until the CommentsService callback runs.
     */
    private var commentCount: Int? = null

    fun bindView(view: View) {
        boundView = view
        show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = checkNotNull(arguments?.getString("key"))
        // The callback stores the count before calling show, so a view bound later still gets the
        // count.
        CommentsService.count(key) { n ->
            commentCount = n
            show()
        }
    }

    private fun show() {
        val text = boundView?.findViewById<TextView>(CardIds.serverInfoText) ?: return
        val key = arguments?.getString("key")
        // Until the count arrives, the text reads "Comments: …". For a count of 12 it reads
        // "Comments: 12", on the line under the server id.
        val count = commentCount?.toString() ?: "…"
        text.text = Translator.format("Server id: {0}", key) + "\n" + Translator.format("Comments: {0}", count)
    }

    companion object {
        fun newInstance(item: LandscapeItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val args = Bundle()
            args.putString("key", item.commentsKey)
            fragment.arguments = args
            return fragment
        }
    }
}
