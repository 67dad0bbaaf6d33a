package app.store

import android.app.Activity
import billing.StoreIntentFactory
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreIntentsTest {
    @Test
    fun purchaseOpensTheStoreScreenAndAMissingStoreAppGivesAToast() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContext.setContext(activity)

        StoreIntents.startPurchase(activity, 1, 7)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        assertEquals(StoreIntentFactory.ACTION_STORE, started.intent.action)
        assertEquals(1, started.intent.getIntExtra(StoreIntentFactory.EXTRA_SUBSCRIPTION, -1))

        shadowOf(activity.application).checkActivities(true)
        StoreIntents.openUnlimitedStore(activity)
        assertEquals("No Activity found to open the store", ShadowToast.getTextOfLatestToast())
    }
}
