package dialog

/**
 * A native message dialog: a title, a text, an optional image and one action button. [show] hands
 * it to the presenter that opens it; the native side then calls [close], which reports the result
 * ([setOnResult]) and then the closing ([setOnClose]). [isAccepted] tells whether the button was
 * pressed.
 */
class MessageDialog(private val presenter: (MessageDialog) -> Unit) {
    var id: String? = null
        private set
    var title: String? = null
        private set
    var text: String? = null
        private set
    var buttonText: String? = null
        private set
    var imageUrl: String? = null
        private set

    /**
     * The language the image is made for, or null for any.
     */
    var imageLanguage: String? = null
        private set

    private var accepted = false
    private var onResult: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null

    fun setId(value: String?) {
        id = value
    }

    fun setTitle(value: String?) {
        title = value
    }

    fun setText(value: String?) {
        text = value
    }

    fun setButtonText(value: String?) {
        buttonText = value
    }

    fun setImageUrl(url: String?, language: String?) {
        imageUrl = url
        imageLanguage = language
    }

    fun setOnResult(callback: (() -> Unit)?) {
        onResult = callback
    }

    fun setOnClose(callback: (() -> Unit)?) {
        onClose = callback
    }

    fun isAccepted(): Boolean = accepted

    fun show() {
        accepted = false
        presenter(this)
    }

    /**
     * Called by the native side when the dialog closes; accepted when its button was pressed.
     */
    fun close(accepted: Boolean) {
        this.accepted = accepted
        onResult?.invoke()
        onClose?.invoke()
    }
}
