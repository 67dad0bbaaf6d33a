package yo.lib.mp.model

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YoModelHelperTest {
    private fun resolvable(url: String): ResolveInfo = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = "browser"
            name = "browser.Main"
        }
    }

    @Test
    fun ratePageOpensTheStoreAppOrFallsBackToTheWebPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContext.setContext(activity)
        val market = "market://details?id=" + activity.packageName

        // A store app is there: the rate page opens in it.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(market)), resolvable(market))
        YoModelHelper.openStoreRatePage(activity)
        assertEquals(market, shadowOf(activity).nextStartedActivity.dataString)

        // No store app: the Play web page opens instead.
        shadowOf(activity.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(market)), "browser")
        val web = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), resolvable(web))
        YoModelHelper.openStoreRatePage(activity)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun remoteConfigDefaultsComeFromTheXmlResource() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContext.setContext(activity)
        val config = RemoteConfig()
        config.setDefaults(YoModelHelper.getRemoteConfigDefaultsXmlLocator())
        assertEquals("unlimited_monthly", config.getString("month_sku"))
        assertEquals("unlimited_yearly", config.getString("year_sku"))
        assertEquals("yearly_40_off", config.getString("sale_year_sku"))
        assertEquals(null, config.getString("radar"))
    }
}
