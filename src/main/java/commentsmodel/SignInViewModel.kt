package commentsmodel

import androidx.lifecycle.ViewModel
import rs.core.event.LiveValue
import signinservice.Account
import signinservice.SignInService

/**
 * The account the comments are written under. One account for the whole app: [account] is shared
 * by every view model that reads it.
 */
class SignInViewModel : ViewModel() {
    private var onBusy: ((Boolean) -> Unit)? = null

    fun setOnBusy(listener: (Boolean) -> Unit) {
        onBusy = listener
    }

    fun signIn() {
        onBusy?.invoke(true)
        SignInService.signIn { a ->
            onBusy?.invoke(false)
            if (a != null) account.setValue(a)
        }
    }

    fun signOut() {
        val a = account.getValue() ?: return
        onBusy?.invoke(true)
        SignInService.signOut(a) {
            onBusy?.invoke(false)
            account.setValue(null)
        }
    }

    fun dispose() {
        onBusy = null
    }

    companion object {
        /**
         * The signed-in account; null when signed out.
         */
        val account = LiveValue<Account?>()
    }
}
