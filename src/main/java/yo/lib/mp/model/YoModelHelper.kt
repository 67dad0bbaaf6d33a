/*
 * Keeps one shared locator for the remote config defaults XML resource and opens a product rating
 * page from an activity, retrying with a fixed web address when the first link has no handler.
 */
package yo.lib.mp.model

import core.AppContext

import xml.ResourceXmlLocator
import xml.XmlLocator

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import yo.lib.mp.model.mp.R

object YoModelHelper {
    /**
     * Created on first access to the object, so the app context must be available by then.
     */
    private val remoteConfigDefaultsXmlLocator: XmlLocator = ResourceXmlLocator(AppContext.getContext(), R.xml.remote_config_defaults)

    fun initNetworking() {
    }

    fun getRemoteConfigDefaultsXmlLocator(): XmlLocator {
        return remoteConfigDefaultsXmlLocator
    }

    // Falls back to the Play Store web page when no app can handle the store link
    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        var intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(StoreUtil.getProductRatePageUrl())

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            // A failure here is not caught and reaches the caller.
            activity.startActivity(intent)
        }
    }
}
