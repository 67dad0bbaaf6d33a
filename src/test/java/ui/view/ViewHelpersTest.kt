/*
 * Tests the Activity window and launch helpers and the fade helpers under Robolectric, each test
 * on a fresh Activity. The window flags and the started intent are read back through Robolectric
 * shadows. Since nothing advances animations here, runAnimation drives each animation from start
 * to end by hand. That lets the test check how AnimationHelper changes visibility and fires its
 * show and hide events.
 */
package ui.view

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.view.animation.Transformation
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewHelpersTest {
    @Test
    fun theWindowShowsOverTheLockScreenAndTurnsTheScreenOn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each flag is turned on and then off, and the shadow's recorded value is checked after
        // each change.
        activity.enableShowWhenLocked()
        activity.enableTurnScreenOn()
        assertTrue(shadowOf(activity).showWhenLocked)
        assertTrue(shadowOf(activity).turnScreenOn)
        activity.disableShowWhenLocked()
        activity.disableTurnScreenOn()
        assertFalse(shadowOf(activity).showWhenLocked)
        assertFalse(shadowOf(activity).turnScreenOn)
        activity.clearDismissKeyguard()
        // Masking the window flags with FLAG_DISMISS_KEYGUARD gives 0 only when that bit is
        // cleared.
        assertEquals(0, activity.window.attributes.flags and @Suppress("DEPRECATION") WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    @Test
    fun aUriOpensInAnotherAppOrAToastTellsTheError() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val uri = Uri.parse("https://example.com/page")
        activity.openUriExternally(uri)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(uri, started.data)
        // The started intent must carry FLAG_ACTIVITY_NEW_TASK besides the URI.
        assertTrue(started.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the helper's failure path shows the "Error" toast.
        shadowOf(activity.application).checkActivities(true)
        activity.openUriExternally(Uri.parse("nohandler://x"))
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }

    private fun runAnimation(view: View) {
        // Fails at once if the helper attached no animation to the view.
        val anim = checkNotNull(view.animation)
        val t = Transformation()
        // The first call at the start time begins the animation at elapsed 0. The second is 99,000
        // ms later, far past a 200 ms duration, so the animation ends and its end listeners run.
        anim.startTime = 1000L
        anim.getTransformation(1000L, t)
        anim.getTransformation(100_000L, t)
    }

    @Test
    fun theViewFadesInAndOutAndHides() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FrameLayout(activity)
        activity.setContentView(view)
        val helper = AnimationHelper(view)
        var shown = 0
        var hidden = 0
        helper.showEvent.add { _: Any? -> shown++ }
        helper.hideEvent.add { _: Any? -> hidden++ }

        helper.show()
        assertTrue(helper.isAnimating)
        // While the fade-in runs, the view is still INVISIBLE. It becomes VISIBLE only when the
        // animation ends.
        assertEquals(View.INVISIBLE, view.visibility)
        assertEquals(200L, view.animation.duration)
        runAnimation(view)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1, shown)
        assertEquals(0, hidden)

        helper.hide()
        runAnimation(view)
        assertEquals(View.INVISIBLE, view.visibility)

        // The view is shown again so the static fade-out starts from a visible view.
        view.visibility = View.VISIBLE
        AnimationHelper.fadeOutAndHide(view)
        assertNotNull(view.animation)
        runAnimation(view)
        assertEquals(View.GONE, view.visibility)
        // Counting both hide() and the static fade-out, hideEvent has fired exactly once.
        assertEquals(1, hidden)
    }
}
