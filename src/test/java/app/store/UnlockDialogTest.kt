/*
 * Checks the layout that UnlockDialog.createDialog builds for the screen configuration Robolectric
 * emulates, and what a tap on its image does when nothing can open the store. Each test builds a
 * fresh activity, registers it as the AppContext, shows the dialog and reads its views by id. The
 * tablet test also raises BuildFlags.openStoreOnUnlock, and tearDown lowers it again so that later
 * tests start from false.
 */
package app.store

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.R
import core.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import platform.BuildFlags

@RunWith(RobolectricTestRunner::class)
class UnlockDialogTest {
    /**
     * Builds a started activity and sets it as the AppContext before any dialog exists, so code
     * that reads AppContext during the test gets this activity.
     */
    private fun activity(): Activity =
        Robolectric.buildActivity(Activity::class.java).setup().get().also { AppContext.setContext(it) }

    @After
    fun tearDown() {
        // The flag is global to the process, so resetting it here keeps the tablet test's setting
        // out of other tests.
        BuildFlags.openStoreOnUnlock = false
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun tabletUsesTheUnifiedLayoutAndOpensTheStorePage() {
        val activity = activity()
        BuildFlags.openStoreOnUnlock = true
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent. That throw is what leads to the toast checked below.
        shadowOf(activity.application).checkActivities(true)
        val d = UnlockDialog(activity, 5).createDialog("Unlock", "Message", "Open", ColorDrawable(0))
        d.show()
        val button = d.findViewById<Button>(R.id.unlock_button)
        // On sw600dp the button spans the dialog's full width instead of wrapping its text.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, button.layoutParams.width)
        // Tablets keep the image in landscape.
        assertEquals(View.VISIBLE, d.findViewById<ImageView>(R.id.image).visibility)

        // No store app and no browser: the toast tells it.
        d.findViewById<ImageView>(R.id.image).performClick()
        assertEquals("No Activity found to open the store", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "land")
    fun phoneInLandscapeHidesTheImage() {
        val d = UnlockDialog(activity(), 5).createDialog("Unlock", "Message", "Buy", ColorDrawable(0))
        d.show()
        assertEquals(View.GONE, d.findViewById<ImageView>(R.id.image).visibility)
    }
}
