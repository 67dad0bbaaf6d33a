/*
 * Runs the app through AppStart and checks billing service choice and purchase state, plus the
 * main window's banner, showcase and rate-page wiring. Billing starts on the play service, with
 * product ids from the remote config defaults. A listed purchase makes the licence paid, while a
 * RUB play currency or an RU user origin switches to another service. The finally block clears
 * those settings and the purchases. That way the closing assertions, and any later test, see play
 * again with a free licence.
 */
package app.store

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import app.App
import app.AppStart
import app.showcase.ShowcaseBuilder
import banner.adClickEvent
import billingservice.BillingPurchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

@RunWith(RobolectricTestRunner::class)
class StoreStartTest {
    @Test
    fun billingStartsOnPlayWithTheDefaultIdsAndFollowsPurchaseCurrencyAndOrigin() = AppStart().use { _ ->
        val licence = YoModel.licenseManager
        val billing = App.billingController
        val play = billing.service
        try {
            assertEquals("play", play.id)
            // The ids are the remote config's defaults, read from R.xml.remote_config_defaults.
            assertEquals("unlimited_monthly", YoModel.remoteConfig.getString("month_sku"))
            assertEquals(listOf("unlimited_monthly", "unlimited_yearly", "yearly_40_off"), play.productIds)
            // The stand-in answers unpaid.
            assertNull(YoModel.billingModel.purchase)
            assertTrue(licence.isFree())

            // The billing model takes unlimited_yearly from these two, so coins, which is not a
            // listed product id, does not become the purchase.
            play.setPurchasesForTest(listOf(BillingPurchase("coins"), BillingPurchase("unlimited_yearly")))
            assertEquals("unlimited_yearly", YoModel.billingModel.purchase?.productId)
            assertFalse(licence.isFree())

            licence.playCurrency = "RUB"
            assertEquals("rustore", billing.service.id)
            // Once the service switches, the play purchase no longer makes the licence paid.
            assertTrue(licence.isFree())
            // USD with no origin set brings back the same play service object.
            licence.playCurrency = "USD"
            assertSame(play, billing.service)
            // The user origin alone also selects the other service.
            licence.userOrigin = "RU"
            assertEquals("rustore", billing.service.id)
        } finally {
            licence.userOrigin = null
            licence.playCurrency = null
            play.setPurchasesForTest(emptyList())
        }
        assertSame(play, billing.service)
        assertTrue(licence.isFree())
    }

    @Test
    fun theWindowBindsTheBannerAndShowsTheShowcaseAndTheRatePage() = AppStart().use { app ->
        val window = app.window
        val banner = window.bannerController
        assertTrue(banner.isStarted)
        assertFalse(banner.isWindowStopped)
        // The banner's portrait flag follows whether the window allows a background.
        assertEquals(window.isBackgroundAllowed, banner.isPortraitOrientation)
        // Pausing and stopping the activity marks the banner's window stopped; starting and
        // resuming clears the mark.
        app.controller.pause().stop()
        assertTrue(banner.isWindowStopped)
        app.controller.start().resume()
        assertFalse(banner.isWindowStopped)
        // Opening and closing a native window pauses and resumes the banner as a pair.
        window.beforeNativeWindowOpen()
        assertTrue(banner.isWindowPaused)
        window.afterNativeWindowClosed()
        assertFalse(banner.isWindowPaused)
        var clicks = 0
        window.adClickEvent.add { _: Any? -> clicks++ }
        // A banner click reaches the window's adClickEvent exactly once.
        banner.onAdClicked.dispatch()
        assertEquals(1, clicks)

        val activity = app.activity
        val target = activity.findViewById<View>(R.id.main_container)
        var dismissed = 0
        val showcase = ShowcaseBuilder.createLandscapeShowcase(activity, target) { dismissed++ }
        assertSame(target, showcase.target)
        assertEquals("Create landscape from your photo", showcase.contentText)
        showcase.show()
        // Hiding the showcase runs the dismiss callback once.
        showcase.hide()
        assertEquals(1, dismissed)

        // The rate page opens in the store app, or else on the web.
        val market = "market://details?id=" + activity.packageName
        // With checkActivities on, startActivity fails for intents that nothing resolves, so each
        // case registers a handler first.
        shadowOf(activity.application).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(market)), browser)
        YoModelHelper.openStoreRatePage(activity)
        assertEquals(market, shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(activity.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(market)), "browser")
        // Once the market address has no handler, the rate page falls back to this web address.
        val web = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        YoModelHelper.openStoreRatePage(activity)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(activity.application).checkActivities(false)
    }
}
