// Stand-in for the account sign-in service (outside code: the platform's account picker and the
// comments server's login): signing in succeeds on the main thread's next turn with the device's
// one test account, whose token the comments stand-in accepts; signing out revokes the token.
package signinservice

import android.os.Handler
import android.os.Looper
import commentsservice.SignInTokens

class Account(val id: String, val name: String, val token: String)

object SignInService {
    const val TEST_ACCOUNT_ID = "user:device"
    const val TEST_ACCOUNT_NAME = "Device Owner"

    private val handler = Handler(Looper.getMainLooper())

    fun signIn(callback: (Account?) -> Unit) {
        handler.post { callback(Account(TEST_ACCOUNT_ID, TEST_ACCOUNT_NAME, SignInTokens.issue(TEST_ACCOUNT_ID))) }
    }

    fun signOut(account: Account, callback: () -> Unit) {
        SignInTokens.revoke(account.token)
        handler.post { callback() }
    }
}
