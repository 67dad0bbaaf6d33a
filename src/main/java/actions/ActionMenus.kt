package actions

import android.app.Activity
import android.app.AlertDialog

/**
 * The icons of the card's menu actions and the dialog that offers a choice of actions.
 */
object ActionMenus {
    const val SELECT = 1
    const val SURPRISE = 2
    const val SHARE = 16
    const val EDIT = 4096
    const val OPTIONS = 65536
    const val REPORT = 1048576
    const val DELETE = 16777216
    const val MENU = 268435456

    /**
     * The framework's icons stand for the app's.
     */
    fun getIconId(actionId: Int): Int = when (actionId) {
        SELECT -> android.R.drawable.ic_menu_add
        SURPRISE -> android.R.drawable.star_on
        SHARE -> android.R.drawable.ic_menu_share
        EDIT -> android.R.drawable.ic_menu_edit
        OPTIONS -> android.R.drawable.ic_menu_preferences
        REPORT -> android.R.drawable.ic_dialog_alert
        DELETE -> android.R.drawable.ic_menu_delete
        else -> android.R.drawable.ic_menu_more
    }

    fun createChoiceDialog(activity: Activity, actions: List<String>, onSelect: (Int) -> Unit): AlertDialog {
        return AlertDialog.Builder(activity)
            .setItems(actions.toTypedArray()) { _, which -> onSelect(which) }
            .create()
    }
}
