/*
 * Builds an unlock prompt dialog and turns its taps into a purchase or store launch. createDialog
 * inflates one of two layouts, fills in the title, message, button and optional image, and routes
 * clicks and dismissal back to this instance. Tapping the image or the button runs onAction, if
 * set, and then launchPurchase, which a build flag sends either to the unlimited store page or to
 * a purchase flow. On dismissal onCancel runs first, and then both listeners are cleared. They
 * must therefore be set again before this instance serves another dialog.
 */
package app.store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.R
import platform.BuildFlags
import features.FeatureToggles
import rs.core.log
import ui.ViewUtils

class UnlockDialog(private val activity: Activity, private val requestCode: Int) {
    /**
     * This is never set to false in this class, so every dismissal clears both listeners.
     */
    private var clearOnDismiss = true
    private var onCancel: (() -> Unit)? = null
    private var onAction: (() -> Unit)? = null

    fun createDialog(title: CharSequence, message: CharSequence, buttonText: CharSequence, image: Drawable? = null): AlertDialog {
        val b = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        val ft = FeatureToggles
        val unifiedLayout = ft.isUnifiedLayout()
        // Only an explicit true from the toggle selects the unified layout.
        val layoutID = if (unifiedLayout == true) R.layout.unlock_dialog_unified else R.layout.unlock_dialog
        val v = inflater.inflate(layoutID, null, false)
        val isPortrait =
            activity.getResources().configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = v.findViewById<ImageView>(R.id.image)
        // The image shows only when one is given. In landscape it also needs hideImageInLandscape
        // to be off, so a landscape dialog with that toggle on hides even a supplied image.
        ViewUtils.setVisible(imageView, image != null && (isPortrait || !ft.hideImageInLandscape()))
        if (image != null) {
            imageView.setImageDrawable(image)
            imageView.setOnClickListener { v: View -> this.onImageClick(v) }
        }

        val button = v.findViewById<Button>(R.id.unlock_button)
        button.setText(buttonText)

        button.setOnClickListener { v: View -> this.onUnlockClick(v) }

        val titleLabel = v.findViewById<TextView>(R.id.title)
        titleLabel.setText(title)

        val messageLabel = v.findViewById<TextView>(R.id.message)
        messageLabel.setText(message)

        b.setView(v)

        val result = b.create()
        // The listener is on dismissal rather than cancellation, so onCancel fires however the
        // dialog closes.
        result.setOnDismissListener { di: DialogInterface -> this.onDismiss(di) }

        return result
    }

    fun clearListeners() {
        this.onCancel = null
        this.onAction = null
    }

    fun setOnCancel(listener: (() -> Unit)?) {
        this.onCancel = listener
    }

    fun setOnAction(listener: (() -> Unit)?) {
        this.onAction = listener
    }


    private fun onImageClick(v: View) {
        log("UnlockDialog", "image clicked")
        if (this.onAction != null) {
            onAction!!.invoke()
        }
        launchPurchase()
    }


    private fun onUnlockClick(v: View) {
        log("UnlockDialog", "unlock button clicked")
        if (this.onAction != null) {
            this.onAction!!.invoke()
        }
        launchPurchase()
    }

    private fun onDismiss(di: DialogInterface?) {
        log("UnlockDialog", "dismiss")

        // onCancel is invoked before clearListeners, so a listener set for this dialog still fires
        // once on its own dismissal.
        if (this.onCancel != null) {
            this.onCancel!!.invoke()
        }

        if (this.clearOnDismiss) {
            clearListeners()
        }
    }

    private fun launchPurchase() {
        if (BuildFlags.openStoreOnUnlock) {
            StoreIntents.openUnlimitedStore(this.activity)
        } else {
            // The constant 1 reaches startPurchase as its subscription argument, which it forwards
            // to createPurchaseIntent.
            StoreIntents.startPurchase(this.activity, 1, this.requestCode)
        }
    }
}
