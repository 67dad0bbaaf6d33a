/*
 * Builds and launches intents that take the user to a purchase flow or a store page. When the
 * license manager reports subscription-powered mode, purchase and store intents come from
 * StoreIntentFactory. Otherwise a view intent for the unlimited-store URL is used. A failed launch
 * falls back to a fixed store listing URL. If that also fails inside openUrl, a short toast is
 * shown.
 */
package app.store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import billing.StoreIntentFactory
import analytics.Analytics
import logging.AppLogger
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreIntents {
    @JvmStatic
    fun createPurchaseIntent(context: Context, requestCode: Int): Intent {
        // In subscription-powered mode the requestCode is passed to the factory as its
        // subscription argument. Otherwise it is ignored and a plain view intent for the
        // unlimited-store URL is returned.
        return if (YoModel.licenseManager.isSubscriptionPowered()) {
            createIntent(context, requestCode)
        } else {
            createUnlimitedStoreIntent()
        }
    }


    private fun createUnlimitedStoreIntent(): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK lets these intents start from a non-Activity Context, as openUrl does.
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            data = Uri.parse(StoreUtil.getUnlimitedStorePageUrl())
        }
    }

    private fun createViewIntent(data: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.data = Uri.parse(data)
        }
    }

    @JvmStatic
    fun startPurchase(activity: Activity, subscription: Int, requestCode: Int) {
        val intent = createPurchaseIntent(activity, subscription)

        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            AppLogger.logException(e)
            activity.startActivityForResult(
                createViewIntent("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"),
                requestCode
            )
        }
    }

    @JvmStatic
    fun openStore(c: Context, unlockIntent: Boolean) {
        if (YoModel.licenseManager.isSubscriptionPowered()) {
            val intent = StoreIntentFactory.create(c, 0, true, unlockIntent)
            try {
                c.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                AppLogger.logException(e)
            }
        } else {
            openUnlimitedStore(c)
        }
    }

    @JvmStatic
    fun openFreeStore(c: Context) {
        openUrl(c, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
    }

    @JvmStatic
    fun openUnlimitedStore(c: Context) {
        val url = StoreUtil.getUnlimitedStorePageUrl()
        openUrl(c, url)
    }

    private fun openUrl(c: Context, url: String) {
        val intent = createViewIntent(url)
        try {
            c.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val secondaryIntent = createViewIntent("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            try {
                c.startActivity(secondaryIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(c, "No Activity found to open the store", Toast.LENGTH_SHORT).show();
            }
        }
        // The event is logged after the launch attempts whether or not either succeeded, including
        // when openFreeStore is the caller.
        Analytics.logEvent("click_open_unlimited_in_store", null)
    }

    fun createIntent(context: Context, subscription: Int): Intent {
        // Passes false for both flags, unlike openStore, which passes true and its unlockIntent.
        return StoreIntentFactory.create(context, subscription, false, false)

    }
}
