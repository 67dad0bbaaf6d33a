package comments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cardui.LoadingStatus
import commentsmodel.CommentsViewModel

/**
 * Loads the comments of its key into the parent fragment's [CommentsViewModel] and tells the
 * loading status and errors. The comment of "commentHex", when given, is scrolled to once loaded.
 */
class CommentsFragment : Fragment() {
    private var onLoadingStatusChange: ((LoadingStatus) -> Unit)? = null
    private var onError: ((String?) -> Unit)? = null
    private lateinit var viewModel: CommentsViewModel
    private var recyclerView: RecyclerView? = null
    private val statusObserver: (LoadingStatus) -> Unit = { status -> onLoadingStatusChange?.invoke(status) }
    private val errorListener = rs.core.event.EventListeners.create<String?> { message -> onError?.invoke(message) }
    private val commentsObserver: (List<commentsmodel.CommentItem>) -> Unit = { list -> scrollToHighlighted(list) }

    fun setOnLoadingStatusChange(listener: (LoadingStatus) -> Unit) {
        onLoadingStatusChange = listener
    }

    fun setOnError(listener: (String?) -> Unit) {
        onError = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel.loadingStatus.observe(statusObserver)
        viewModel.error.addListener(errorListener)
        viewModel.getComments().observe(commentsObserver)
        viewModel.start(checkNotNull(arguments?.getString("key")))
    }

    override fun onDestroy() {
        viewModel.loadingStatus.unobserve(statusObserver)
        viewModel.error.removeListener(errorListener)
        viewModel.getComments().unobserve(commentsObserver)
        super.onDestroy()
    }

    fun bind(recyclerView: RecyclerView, adapter: CommentsAdapter) {
        this.recyclerView = recyclerView
        // Comments already loaded change the adapter at once, which RecyclerView rejects during the
        // layout pass the header is bound in: the adapter takes them after the pass.
        recyclerView.post { adapter.setViewModel(viewModel) }
        // Comments loaded before the list was bound are scrolled to now.
        val loaded: List<commentsmodel.CommentItem>? = viewModel.getComments().getValue()
        if (loaded != null) scrollToHighlighted(loaded)
    }

    private fun scrollToHighlighted(list: List<commentsmodel.CommentItem>) {
        val hex = arguments?.getString("commentHex") ?: return
        val index = list.indexOfFirst { it.id == hex }
        if (index < 0 || recyclerView == null) return
        arguments?.remove("commentHex")
        recyclerView?.post { recyclerView?.scrollToPosition(index + 1) }
    }

    companion object {
        fun newInstance(key: String, commentHex: String?, domain: String?): CommentsFragment {
            val fragment = CommentsFragment()
            val args = Bundle()
            args.putString("key", key)
            args.putString("commentHex", commentHex)
            args.putString("domain", domain)
            fragment.arguments = args
            return fragment
        }
    }
}
