package base

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import cardmodel.GeoBindingModel

/**
 * The dialog where the user picks how the landscape binds to locations; a pick sets the model's
 * selected id and closes it.
 */
class GeoBindingDialog(private val model: GeoBindingModel, private val activity: Activity) {
    var cancelable = true

    fun create(): Dialog {
        val items = model.items
        val checked = items.indexOfFirst { it.id == model.selectedId.getValue() }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(model.title)
            .setSingleChoiceItems(items.map { it.label }.toTypedArray(), checked) { d, which ->
                model.selectedId.setValue(items[which].id)
                d.dismiss()
            }
            .create()
        dialog.setCancelable(cancelable)
        return dialog
    }
}
