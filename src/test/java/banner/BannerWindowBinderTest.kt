package banner

import app.preload.NativeUi
import app.tutorial.TutorialHost
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.thread.ThreadController
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.window.DialogHelper
import yo.lib.mp.window.YoWindow

@RunWith(RobolectricTestRunner::class)
class BannerWindowBinderTest {
    private class TestWindow : YoWindow("test") {
        val banner = BannerController()
        var portrait = true

        override val isBackgroundAllowed: Boolean
            get() = portrait

        override fun createBannerController(): BannerController = banner
        override fun onFirstLocationMissing() {}
        override fun onPreloadReady() {}
        override fun onRequestUpdate() {}
        override fun createLocationHelper(): TutorialHost = throw UnsupportedOperationException()
        override fun onNativeUiAction(action: NativeUi.Action) {}
        override fun createNativePopupAdController(): NativePopupAdController = throw UnsupportedOperationException()
        override fun createDialogHelper(): DialogHelper = throw UnsupportedOperationException()
        override fun onContentReady() {}
        override fun onSessionReady() {}
        override fun onPaused() {}
        override fun onResumed() {}
        override fun onContentStart() {}
        override fun onContentStop() {}
    }

    @Test
    fun windowStateReachesTheBannerAndAdClicksFireTheWindowEvent() {
        AppContext.setContext(RuntimeEnvironment.getApplication())
        val win = TestWindow()
        // The GL side is not there: its queue takes nothing.
        win.glThreadController = ThreadController().apply { isDisposing = true }
        val banner = win.banner
        val binder = BannerWindowBinder(win)
        binder.start()
        assertTrue(banner.isStarted)
        assertTrue(banner.isWindowStopped)
        assertTrue(banner.isPortraitOrientation)
        assertFalse(banner.isWindowPaused)

        win.onStart()
        assertFalse(banner.isWindowStopped)
        win.onStop()
        assertTrue(banner.isWindowStopped)

        win.beforeNativeWindowOpen()
        assertTrue(banner.isWindowPaused)
        win.afterNativeWindowClosed()
        assertFalse(banner.isWindowPaused)

        win.portrait = false
        win.shakeEvent.dispatch()
        assertFalse(banner.isPortraitOrientation)

        var clicks = 0
        win.adClickEvent.add { _: Any? -> clicks++ }
        banner.onAdClicked.dispatch()
        assertEquals(1, clicks)

        binder.dispose()
        assertFalse(banner.isStarted)
        win.onStart()
        assertTrue(banner.isWindowStopped)
    }
}
