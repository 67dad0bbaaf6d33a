package landscape.card

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.AppStart
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import yo.host.ui.landscape.card.LandscapeCardActivity
import java.util.concurrent.TimeUnit

/**
 * Opens the landscape card from the started app as an organizer would: an intent to the card's
 * activity with the extras the card reads, started for a result. Test helper.
 */
class CardScreen(
    val app: AppStart,
    extras: Bundle,
    type: Class<out LandscapeCardActivity> = LandscapeCardActivity::class.java
) : AutoCloseable {
    val controller: ActivityController<out LandscapeCardActivity>

    init {
        app.activity.startActivityForResult(Intent(app.activity, type).putExtras(extras), 7)
        val started = checkNotNull(shadowOf(app.activity).nextStartedActivityForResult)
        controller = Robolectric.buildActivity(type, started.intent).setup()
        idle()
    }

    val activity: LandscapeCardActivity
        get() = controller.get()

    /**
     * Runs the main looper for [ms] of app time, frame by frame.
     */
    fun idle(ms: Long = 300) {
        repeat((ms / 16).toInt()) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    }

    fun <T : View> view(id: Int): T = checkNotNull(activity.findViewById<T>(id)) { "no view $id" }

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun isShown(id: Int): Boolean = activity.findViewById<View>(id)?.isShown == true

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * The shown views with [id], top to bottom.
     */
    fun <T : View> all(id: Int): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            @Suppress("UNCHECKED_CAST")
            if (v.id == id && v.isShown) out.add(v as T)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun texts(id: Int): List<String> = all<TextView>(id).map { it.text.toString() }

    /**
     * Types into the latest dialog's text field and presses OK.
     */
    fun typeIntoDialog(text: String) {
        val dialog = checkNotNull(latestDialog()) as AlertDialog
        fun find(v: View): android.widget.EditText? {
            if (v is android.widget.EditText) return v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        checkNotNull(find(dialog.window!!.decorView)).setText(text)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    val toast: String?
        get() = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Presses a button of the latest alert dialog.
     */
    fun press(which: Int) {
        (checkNotNull(latestDialog()) as AlertDialog).getButton(which).performClick()
        idle()
    }

    /**
     * Picks a row of the latest list dialog.
     */
    fun pick(row: Int) {
        val list = (checkNotNull(latestDialog()) as AlertDialog).listView
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        idle()
    }

    fun menu(itemId: Int) {
        shadowOf(activity).clickMenuItem(itemId)
        idle()
    }

    val result: Pair<Int, Intent?>
        get() = shadowOf(activity).resultCode to shadowOf(activity).resultIntent

    override fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    companion object {
        fun extras(vararg values: Pair<String, Any?>): Bundle = utils.MapBundles.toBundle(mapOf(*values))
    }
}
