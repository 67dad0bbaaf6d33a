package store

import android.app.Activity
import app.store.UnlockDialog
import i18n.Translator

/**
 * The screens that offer to unlock the paid landscapes.
 */
object UnlockScreens {
    /**
     * The unlock dialog; its button starts the purchase of [subscription] for [requestCode].
     */
    fun open(activity: Activity, subscription: Int, requestCode: Int) {
        val dialog = UnlockDialog(activity, requestCode)
        dialog.createDialog(
            Translator.get("Unlock all landscapes"),
            Translator.get("Get the full version to use this landscape"),
            Translator.get("Unlock")
        ).show()
    }

    /**
     * In restricted mode the purchase is not offered here: the dialog only tells where to unlock.
     */
    fun openAlternative(activity: Activity) {
        android.app.AlertDialog.Builder(activity)
            .setTitle(Translator.get("Unlock all landscapes"))
            .setMessage(Translator.get("The landscape can be unlocked in the full app"))
            .setPositiveButton(Translator.get("OK"), null)
            .create()
            .show()
    }
}
