package cardui

import params.CardParams

/**
 * An activity the card asks its screen to start: the [uri] it opens, with [params] as extras; the
 * result comes back with [requestCode].
 */
class ActivityRequest(val uri: String, val params: CardParams?, val requestCode: Int)

/**
 * An option of the card: a button or a toggle, with its label and whether it shows.
 */
open class CardOption(val label: String, val isVisible: Boolean = true)

/**
 * An on/off option of the landscape (a manifest check box) under its [id].
 */
class ToggleOption(val id: String, label: String, private var checked: Boolean) : CardOption(label) {
    fun isChecked(): Boolean = checked

    fun setChecked(value: Boolean) {
        checked = value
    }
}

/**
 * A dialog the card asks for: a yes/no question ([message]) or a choice among [actions].
 */
class DialogRequest(val message: String?, val actions: List<String>? = null)

/**
 * How the card screen ends: the activity result code, the extras and the data uri.
 */
class FinishData(private val resultCode: Int, private val params: CardParams, private val uri: String? = null) {
    fun getResultCode(): Int = resultCode

    fun getParams(): CardParams = params

    fun getUri(): String? = uri
}

/**
 * Where the loading of the next comments page is.
 */
enum class LoadingStatus {
    IDLE, LOADING, ERROR, COMPLETE
}

/**
 * A toast's [text] and [duration] (SHORT or LONG).
 */
class ToastMessage(val text: String, val duration: Int = SHORT) {
    companion object {
        const val SHORT = 0
        const val LONG = 1
    }
}
