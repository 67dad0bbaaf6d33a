package billing

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Intents of the app's own store screen, where the unlimited version is bought.
 */
object StoreIntentFactory {
    const val ACTION_STORE = "yo.app.action.STORE"
    const val EXTRA_SUBSCRIPTION = "subscription"
    const val EXTRA_OPEN_STORE = "openStore"
    const val EXTRA_UNLOCK = "unlock"

    /**
     * [subscription] selects the offer shown first; [openStore] opens the store page itself;
     * [unlockIntent] tells that the user came to unlock a feature. A Context that is not an
     * Activity starts it in a new task.
     */
    @JvmStatic
    fun create(context: Context, subscription: Int, openStore: Boolean, unlockIntent: Boolean): Intent {
        val intent = Intent(ACTION_STORE)
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_SUBSCRIPTION, subscription)
        intent.putExtra(EXTRA_OPEN_STORE, openStore)
        intent.putExtra(EXTRA_UNLOCK, unlockIntent)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }
}
