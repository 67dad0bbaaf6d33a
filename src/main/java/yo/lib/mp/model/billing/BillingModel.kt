package yo.lib.mp.model.billing

import billingservice.BillingPurchase
import rs.core.event.Signal
import yo.lib.mp.model.LicenseManager

/**
 * What billing found: the purchase that unlocks the app, or null. [apply] hands it to the
 * licence and tells listeners; nothing unlocks before that.
 */
class BillingModel(private val licenseManager: LicenseManager) {
    /**
     * Dispatched by [apply].
     */
    val onChange = Signal()

    var purchase: BillingPurchase? = null

    var hasUserTriedIntroductorySubscription = false

    var werePurchasesUpdated = false

    /**
     * A billing service id chosen by hand ("play", "rustore"...); null lets the store decide.
     */
    var selectedServiceId: String? = null

    /**
     * The one-time product that unlocks the app for good.
     */
    val lifetimeSku: String
        get() = "unlimited_lifetime"

    fun apply() {
        licenseManager.updatePurchase(purchase?.productId)
        onChange.dispatch(this)
    }
}
