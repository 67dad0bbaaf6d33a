// Stand-in for the store billing libraries (Play Billing, RuStore, Huawei IAP; outside code): a
// service that is available and answers UNPAID. It holds no purchase until a test's own call to
// setPurchasesForTest puts one there.
package billingservice

import rs.core.RsError
import rs.core.task.Task

/**
 * One store's billing: its purchases and the product ids it loads details for.
 */
open class BillingService(val id: String) {
    /**
     * Called each time the purchases change.
     */
    var onPurchasesUpdated: (() -> Unit)? = null

    var purchases: List<BillingPurchase> = emptyList()
        private set

    var productIds: List<String> = emptyList()
        private set

    /**
     * Whether the store sells a one-time lifetime product.
     */
    var supportsLifetime = false

    /**
     * The stand-in store is reachable unless a test says otherwise.
     */
    var isAvailable = true

    val isIntroductorySubscriptionAlreadyOptained: Boolean
        get() = false

    var isAttached = true
        private set

    /**
     * Subscription pages opened so far, by product id.
     */
    val openedSubscriptionPages = ArrayList<String>()

    fun setProductIds(ids: List<String>) {
        productIds = ArrayList(ids)
    }

    /**
     * Tells the callback whether the store is unavailable.
     */
    fun checkAvailability(callback: (isUnavailable: Boolean) -> Unit) {
        callback(!isAvailable)
    }

    /**
     * Reloads the purchases: the request and the callback get the current list, and the update
     * listener is told.
     */
    fun refresh(
        request: BillingPurchaseRequest?,
        doRestorePurchaseVerdict: Boolean,
        callback: ((List<BillingPurchase>?, RsError?) -> Unit)? = null
    ) {
        if (!isAvailable) {
            callback?.invoke(null, RsError("billingUnavailable", "Billing service $id is unavailable"))
            return
        }
        request?.onPurchasesLoad(purchases)
        callback?.invoke(purchases, null)
        onPurchasesUpdated?.invoke()
    }

    /**
     * Product details of the product ids; the stand-in has none to load, so the task just ends.
     */
    fun createSkuDetailsTask(doRestorePurchaseVerdict: Boolean): Task = SkuDetailsTask()

    fun openSubscriptionPage(productId: String) {
        openedSubscriptionPages.add(productId)
    }

    fun detach() {
        isAttached = false
        onPurchasesUpdated = null
    }

    /**
     * Only a test sets purchases; the listener is told as the store would.
     */
    fun setPurchasesForTest(value: List<BillingPurchase>) {
        purchases = ArrayList(value)
        onPurchasesUpdated?.invoke()
    }

    private class SkuDetailsTask : Task() {
        override fun doStart() {
            done()
        }
    }
}

/**
 * A purchase the store reports.
 */
data class BillingPurchase(val productId: String)

/**
 * Told the purchases once they load.
 */
fun interface BillingPurchaseRequest {
    fun onPurchasesLoad(purchases: List<BillingPurchase>)
}

/**
 * Creates the billing service of a store id ("play", "rustore", "rustore_new", "huawei").
 */
fun interface BillingServiceFactory {
    fun createBillingService(id: String): BillingService
}
