package app.showcase

import android.app.Activity
import android.view.View
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ui.UiUtil

@RunWith(RobolectricTestRunner::class)
class ShowcaseBuilderTest {
    @Test
    fun landscapeShowcaseTargetsTheViewAndTellsItsDismissal() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContext.setContext(activity)
        val target = View(activity)
        var dismissed = 0
        val showcase = ShowcaseBuilder.createLandscapeShowcase(activity, target) { dismissed++ }

        assertSame(target, showcase.target)
        assertEquals("Create landscape from your photo", showcase.contentText)
        assertEquals(activity.getColor(app.R.color.showcase), showcase.maskColor)
        assertEquals(UiUtil.dpToPx(activity, 48) / 2, showcase.shapePadding)
        assertTrue(showcase.dismissOnTouch && showcase.targetTouchable && showcase.dismissOnTargetTouch)

        showcase.show()
        assertEquals(0, dismissed)
        showcase.hide()
        assertEquals(1, dismissed)
    }
}
