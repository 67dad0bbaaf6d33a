/*
 * Builds an AlertDialog around a single-line EditText that starts with initialValue and accepts at
 * most maxLength characters. The callbacks are read only when a button is pressed or the dialog is
 * cancelled, so they may be set after create.
 */
package base

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.widget.EditText

/**
 * A dialog that asks for one line of text; OK gives it to [onSubmit], cancelling calls [onCancel].
 */
class TextInputDialog(private val activity: Activity) {
    var onCancel: (() -> Unit)? = null
    var onSubmit: ((String) -> Unit)? = null

    fun create(title: String, hint: String, initialValue: String, maxLength: Int): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        input.setText(initialValue)
        input.setSingleLine()
        // OK hands over the trimmed text, so "  Home " arrives as "Home"; whitespace-only input
        // arrives as an empty string.
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onSubmit?.invoke(input.text.toString().trim()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
    }
}
