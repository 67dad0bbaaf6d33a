package host

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import base.ListMenuItem

/**
 * A dialog listing [adapter]'s rows; a tap calls [onSelect] with the row and closes it.
 */
object ListDialogs {
    fun create(activity: Activity, adapter: ListMenuAdapter, onSelect: (Int) -> Unit): AlertDialog {
        return AlertDialog.Builder(activity)
            .setAdapter(adapter) { _, which -> onSelect(which) }
            .create()
    }
}

/**
 * Rows of menu items: the emoji, when there is one, before the label.
 */
class ListMenuAdapter(private val activity: Activity, private val items: List<ListMenuItem>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ListMenuItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView as TextView? ?: TextView(activity)
        val item = items[position]
        view.text = if (item.emoji != null) item.emoji + "  " + item.label else item.label
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        view.setPadding(padding, padding, padding, padding)
        return view
    }
}
