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
import org.xmlpull.v1.XmlPullParser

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
        val parser = YoModelHelper.getRemoteConfigDefaultsXmlLocator().openParser()
        val defaults = LinkedHashMap<String, String>()
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") defaults[key!!] = parser.text.trim()
                XmlPullParser.END_TAG -> tag = null
            }
        }
        assertEquals(
            mapOf("month_sku" to "unlimited_monthly", "year_sku" to "unlimited_yearly", "sale_year_sku" to "yearly_40_off"),
            defaults
        )
    }
}
