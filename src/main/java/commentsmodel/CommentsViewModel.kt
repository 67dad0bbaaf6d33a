/*
 * Keeps a growing list of comments for one key, loaded page by page from CommentsService, and
 * publishes it as a LiveValue along with loading status, progress, sign-in state and errors. Each
 * reload starts over from offset 0 and bumps a generation counter, so replies to older requests
 * are dropped. Posts and edits go to the service with the token of the shared SignInViewModel
 * account, and each successful save reloads the list. A post made before a user name is set is
 * held back while onRequestName asks for the name, and setUserName then sends it.
 */
package commentsmodel

import androidx.lifecycle.ViewModel
import cardui.LoadingStatus
import commentsservice.CommentsService
import commentsservice.ServerComment
import core.AppContext
import rs.core.event.LiveValue
import signinservice.Account
import signinservice.SignInService

/**
 * The comments of one key: pages loaded from the comments server, the region filter, and posting
 * and editing under the signed-in account. A post asks for the author's name first, once.
 */
class CommentsViewModel : ViewModel() {
    private var key: String? = null
    private val loaded = ArrayList<CommentItem>()
    private var onRequestName: ((String) -> Unit)? = null
    private var onReply: ((Int, CommentItem) -> Unit)? = null
    /**
     * Holds the one post waiting for a name, as its text and optional parent id. A newer post made
     * before the name arrives replaces it.
     */
    private var pendingPost: Pair<String, String?>? = null
    /**
     * Incremented on every reload; a page callback that captured an older value is ignored.
     */
    private var generation = 0

    /**
     * The name comments are posted under; empty until the user gives one.
     */
    var userName = ""
        private set

    /**
     * The country whose comments are shown; null for all.
     */
    var region: String? = null
        private set

    private val comments = LiveValue<List<CommentItem>>()
    private val progress = LiveValue(false)
    private val signedIn = LiveValue(false)
    val loadingStatus = LiveValue(LoadingStatus.IDLE)
    val error = LiveValue<String?>()

    /**
     * The comment the user is editing; null when none.
     */
    val editRequest = LiveValue<CommentItem?>()

    /**
     * Runs on every account change, sign-out included. Before start no key is set, so nothing
     * loads.
     */
    private val accountListener: (Account?) -> Unit = { a ->
        signedIn.setValue(a != null)
        // Own comments are marked again for the new account.
        if (key != null) reload()
    }

    init {
        signedIn.setValue(SignInViewModel.account.getValue() != null)
        SignInViewModel.account.onChange.add(accountListener)
    }

    fun getComments(): LiveValue<List<CommentItem>> = comments

    fun getProgress(): LiveValue<Boolean> = progress

    fun getSignedIn(): LiveValue<Boolean> = signedIn

    fun setOnRequestName(listener: (String) -> Unit) {
        onRequestName = listener
    }

    fun setOnReply(listener: (Int, CommentItem) -> Unit) {
        onReply = listener
    }

    fun start(key: String) {
        // Calling start again with the same key keeps the loaded list instead of loading it again.
        if (this.key == key) return
        this.key = key
        reload()
    }

    private fun reload() {
        generation++
        loaded.clear()
        loadPage()
    }

    fun loadMore() {
        // While a page request is in flight, this call does nothing.
        if (loadingStatus.getValue() == LoadingStatus.LOADING) return
        loadPage()
    }

    private fun loadPage() {
        val k = key ?: return
        loadingStatus.setValue(LoadingStatus.LOADING)
        val gen = generation
        // The offset is the number of comments already loaded. With PAGE_SIZE 10, after two pages
        // the next request asks from offset 20.
        CommentsService.load(k, region, loaded.size, PAGE_SIZE) { page ->
            if (gen != generation) return@load
            // A comment counts as the user's own when its user id equals the signed-in account's
            // id at the moment the page arrives.
            val own = SignInViewModel.account.getValue()?.id
            loaded.addAll(page.comments.map { CommentItem(it, it.userId == own) })
            // Publishes a copy, so observers never see the list grow under them.
            comments.setValue(loaded.toList())
            // hasMore chooses between IDLE, where more pages may load, and COMPLETE.
            loadingStatus.setValue(if (page.hasMore) LoadingStatus.IDLE else LoadingStatus.COMPLETE)
        }
    }

    fun logout() {
        val a = SignInViewModel.account.getValue() ?: return
        progress.setValue(true)
        SignInService.signOut(a) {
            progress.setValue(false)
            SignInViewModel.account.setValue(null)
        }
    }

    /**
     * Switches between all comments and those of the device's country.
     */
    fun onRegionClick() {
        // Toggles between null, meaning all comments, and the country of the device's first
        // locale. In both directions the list reloads from the start.
        region = if (region == null) AppContext.getContext().resources.configuration.locales[0].country else null
        reload()
    }

    fun reply(position: Int) {
        // The position indexes the currently published list, and a position out of range does
        // nothing.
        val item = comments.getValue().getOrNull(position) ?: return
        onReply?.invoke(position, item)
    }

    fun edit(position: Int) {
        val item = comments.getValue().getOrNull(position) ?: return
        // Only the user's own comments can be edited; any other comment is ignored.
        if (item.isOwn) editRequest.setValue(item)
    }

    /**
     * Posts [text], as a reply to [parentId] when given; asks for the name first when there is
     * none yet.
     */
    fun post(text: String, parentId: String? = null) {
        if (userName.isEmpty()) {
            pendingPost = text to parentId
            // Passes the account's name, or an empty string, as the suggested name.
            onRequestName?.invoke(SignInViewModel.account.getValue()?.name ?: "")
            return
        }
        val k = key ?: return
        val account = SignInViewModel.account.getValue()
        progress.setValue(true)
        val country = AppContext.getContext().resources.configuration.locales[0].country
        // The country sent is the device's locale country, which does not depend on the region
        // filter.
        CommentsService.post(k, account?.token, userName, text, parentId, country) { c, message -> onSaved(c, message) }
    }

    fun saveEdit(item: CommentItem, text: String) {
        val k = key ?: return
        progress.setValue(true)
        CommentsService.edit(k, SignInViewModel.account.getValue()?.token, item.id, text) { c, message -> onSaved(c, message) }
        // Cleared as soon as the request is sent, not when it completes.
        editRequest.setValue(null)
    }

    /**
     * Both post and edit end here. A null comment means failure, and its message goes to error.
     * Success reloads from the first page so the saved comment appears.
     */
    private fun onSaved(comment: ServerComment?, message: String?) {
        progress.setValue(false)
        if (comment == null) {
            error.setValue(message)
            return
        }
        reload()
    }

    fun setUserName(name: String) {
        // An empty name counts as cancelling: the held post is dropped and userName stays empty.
        if (name.isEmpty()) {
            onNameCancelled()
            return
        }
        userName = name
        val post = pendingPost ?: return
        pendingPost = null
        // Calling post again now passes the name check and sends the held text.
        post(post.first, post.second)
    }

    fun onNameCancelled() {
        pendingPost = null
    }

    override fun onCleared() {
        // The account LiveValue is shared app-wide, so the listener is removed to stop it from
        // holding on to this view model.
        SignInViewModel.account.onChange.remove(accountListener)
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
