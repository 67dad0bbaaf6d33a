/*
 * Chooses a billing service, reads the unlocking purchase into BillingModel, and collects the
 * product ids to query. Services are created once per id and cached in serviceMap. attach makes
 * one of them the current service and hooks its purchase updates. start attaches the service from
 * model.selectedServiceId or from store rules, checks availability, and then requests purchases
 * and product details. When the license manager asks to check RuStore purchases in Play, the
 * "play", "rustore" and "rustore_new" services are all queried and their purchases combined.
 * Currency and user-origin events from the license manager can switch the attached service.
 */
package yo.lib.mp.model.billing

import billingservice.BillingPurchase
import billingservice.BillingPurchaseRequest
import billingservice.BillingService
import features.FeatureFlags
import logging.AppLogger
import rs.core.MpLogger
import rs.core.event.EventDispatcher
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task
import store.StoreConfig
import store.StoreType
import yo.lib.mp.model.YoModel

class BillingController {
    /**
     * Read from YoModel on each access, so the controller keeps no model reference of its own.
     */
    val model: BillingModel
        get() {
            return YoModel.billingModel
        }
    val onStart = EventDispatcher()

    /**
     * Billing services created so far, by service id.
     */
    private var serviceMap: MutableMap<String, BillingService> = LinkedHashMap()
    private var _service: BillingService? = null
    /**
     * Throws IllegalStateException until attach has run; check isServiceAttached first.
     */
    val service: BillingService
        get() = checkNotNull(_service)
    val isServiceAttached: Boolean
        get() = _service != null

    /**
     * Setting the same value fires nothing; each real change, to true or to false, fires onStart.
     */
    var isStarted = false
        set(value) {
            if (field == value) return
            field = value
            onStart.fire()
        }

    /**
     * In multi-service mode the first unlocking purchase found in play, then rustore, then
     * rustore_new wins. On RuStore the attached service must be the "rustore" one, with
     * "rustore_new" as fallback. Elsewhere only the attached service is read. model.apply runs in
     * every branch.
     */
    private val onPurchasesUpdated: () -> Unit = {
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            // Outside the Play Store this throws IllegalStateException unless MpLogger.rd is set.
            check(StoreConfig.store == StoreType.PLAY_STORE || MpLogger.rd)
            val googleBillingService = requestService("play")
            val ruStoreBillingService = requestService("rustore")
            val ruStoreBillingServiceNew = requestService("rustore_new")
            val purchase = findPurchase(googleBillingService.purchases)
                ?: findPurchase(ruStoreBillingService.purchases)
                ?: findPurchase(ruStoreBillingServiceNew.purchases)
            model.purchase = purchase
        } else if (StoreConfig.store != StoreType.RUSTORE) {
            model.purchase = findPurchase(service.purchases)
        } else {
            val ruStoreBillingService = requestService("rustore")
            check(ruStoreBillingService == service)
            val ruStoreBillingServiceNew = requestService("rustore_new")
            val purchase = findPurchase(ruStoreBillingService.purchases)
                ?: findPurchase(ruStoreBillingServiceNew.purchases)
            model.purchase = purchase
        }
        model.apply()
    }

    fun attach(serviceId: String) {
        val service = requestService(serviceId)
        if (isServiceAttached) {
            // Detaching the old service also clears the model's purchase state before the new
            // service reports.
            this.detach()
        }
        // The new service is passed in, because this.service still refers to the previous one at
        // this point.
        val productIds = this.collectProductIds(service)
        service.setProductIds(productIds)
        service.onPurchasesUpdated = onPurchasesUpdated
        _service = service
    }

    /**
     * Ids are added in order: month, year, lifetime, sale year, then the Huawei extra. A missing
     * remote value takes the default, and an empty string skips that id; an unset month_sku adds
     * unlimited_monthly.
     */
    private fun collectProductIds(service: BillingService = this.service): ArrayList<String> {
        val ids = ArrayList<String>()
        val yoModel = YoModel

        // month SKU
        var sku = yoModel.remoteConfig.getString("month_sku")
        if (sku == null) sku = "unlimited_monthly"
        if (sku != "") ids.add(sku)

        // year SKU
        var yearSku: String? = yoModel.remoteConfig.getString("year_sku")
        // Debug builds on RuStore and AppBazar replace the year id with a test product, whatever
        // the remote config says.
        if (StoreConfig.store == StoreType.RUSTORE && MpLogger.rd) {
            yearSku = "test_day_2"
        }
        if (StoreConfig.store == StoreType.APPBAZAR && MpLogger.rd) {
            yearSku = "test_day_16"
        }
        if (yearSku == null) {
            AppLogger.logException(IllegalStateException("yearSku is null"))
            yearSku = "unlimited_yearly"
        }
        if (yearSku != "") ids.add(yearSku)
        // lifetime SKU
        if (StoreConfig.store == StoreType.RUSTORE || service.supportsLifetime) {
            ids.add(model.lifetimeSku)
        }

        // sale year SKU
        var saleYearSku = yoModel.remoteConfig.getString("sale_year_sku")
        if (saleYearSku == null) saleYearSku = "yearly_40_off"
        if (saleYearSku != "") ids.add(saleYearSku)
        if (StoreConfig.store == StoreType.HUAWEI) {
            ids.add("one_year_40_off")
        }
        return ids
    }

    /**
     * Returns the last purchase that unlocks the app.
     */
    private fun findPurchase(purchases: List<BillingPurchase>): BillingPurchase? {
        var found: BillingPurchase? = null
        // Later matches overwrite earlier ones, so for unlimited_yearly followed by
        // unlimited_monthly the result is unlimited_monthly. The sale id yearly_40_off passes
        // through the yearly substring.
        for (purchase in purchases) {
            val sku = purchase.productId
            if (!sku.contains("monthly") && !sku.contains("yearly")
                && (sku != "unlimited_lifetime" || StoreConfig.store != StoreType.PLAY_STORE && StoreConfig.store != StoreType.RUSTORE)
                && sku != "test_inapp_40" && sku != "test_day_2" && sku != "test_day_16"
            ) {
                continue
            }
            found = purchase
        }
        return found
    }

    private fun onUserOriginChange() {
        updateService()
    }

    private fun onPlayCurrencyRubChange(value: String) {
        log("onPlayCurrencyRubChange(), value=" + value + ", preferred serviceId=" + findPreferredServiceId())
        updateService()
    }

    /**
     * Returns the id of the billing service to use.
     */
    private fun findPreferredServiceId(): String {
        // Play and Beta builds use "rustore" only when Play billing is estimated blocked and
        // isRustoreBlocked() also returns true.
        if (StoreConfig.store == StoreType.PLAY_STORE ||
            StoreConfig.store == StoreType.BETA) {
            return if (YoModel.licenseManager.isPlayBillingBlockedEstimation &&
                StoreConfig.isRustoreBlocked())
                "rustore"
            else
                "play"
        }

        // Other stores prefer "rustore" when available, then "huawei" on Huawei, else "play".
        if (StoreConfig.isRustoreAvailable) {
            return "rustore"
        } else if (StoreConfig.store == StoreType.HUAWEI) {
            return "huawei"
        } else {
            return "play"
        }
    }

    fun requestPurchases(
        onPurchasesLoad: BillingPurchaseRequest?,
        doRestorePurchaseVerdict: Boolean
    ) {
        // With the feature flag off, no purchases are requested.
        if (!FeatureFlags.isEnabled()) return

        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            // In single-service mode the refresh runs after the availability answer, whatever it
            // is; load errors are only logged.
            service.checkAvailability { _ ->
                service.refresh(onPurchasesLoad, doRestorePurchaseVerdict) { _, e ->
                    if (e != null) {
                        severe("Purchases load error: " + e.message)
                    }
                }
            }
            return
        }

        // Multi-service mode is allowed on the Play Store, or in debug builds on any store but
        // RuStore.
        check(StoreConfig.store == StoreType.PLAY_STORE ||
                (MpLogger.rd && StoreConfig.store != StoreType.RUSTORE)
        )

        val googleBillingService = requestService("play")
        val ruStoreBillingService = requestService("rustore")
        val ruStoreBillingServiceNew = requestService("rustore_new")

        // Play is refreshed unconditionally. Both RuStore services refresh only when RuStore is
        // available or a purchase verdict restore is requested.
        googleBillingService.refresh(onPurchasesLoad, doRestorePurchaseVerdict)

        ruStoreBillingService.checkAvailability { isUnavailable ->
            if (doRestorePurchaseVerdict || !isUnavailable) {
                ruStoreBillingService.refresh(onPurchasesLoad, doRestorePurchaseVerdict)
                ruStoreBillingServiceNew.refresh(onPurchasesLoad, doRestorePurchaseVerdict)
            }
        }
    }

    /**
     * Attaches the billing service and requests purchases and product details once it is available.
     */
    fun start() {
        val selectedServiceId = model.selectedServiceId
        // An explicitly selected service id overrides the store-based choice.
        attach(selectedServiceId ?: findPreferredServiceId())

        // Availability is probed on Play in multi-service mode, on "rustore_new" where RuStore is
        // available, else on the attached service.
        val availabilityService = if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            requestService("play")
        } else if (StoreConfig.isRustoreAvailable) {
            requestService("rustore_new")
        } else {
            service
        }
        availabilityService.checkAvailability { isUnavailable ->
            if (isUnavailable) {
                // Fall back to Google Play billing
                if (StoreConfig.store == StoreType.PLAY_STORE) {
                    val googleBillingService = requestService("play")
                    googleBillingService.refresh(null, false)
                    // collectProductIds() here uses the attached service's lifetime support, not
                    // Play's.
                    googleBillingService.setProductIds(collectProductIds())
                }
                return@checkAvailability
            }
            requestPurchases(null, false)
            requestSkuDetailsTask(false) { task -> task.start() }
        }

        // Later currency or user-origin changes re-pick the service through updateService.
        YoModel.licenseManager.onPlayCurrencyRubChange.add(::onPlayCurrencyRubChange)
        YoModel.licenseManager.onUserOriginChange.add(::onUserOriginChange)
    }

    private fun detach() {
        // In multi-service mode the service stays connected; only the model's purchase fields are
        // reset and applied.
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.detach()
        }
        model.purchase = null
        model.hasUserTriedIntroductorySubscription = false
        model.werePurchasesUpdated = false
        model.apply()
    }

    val isDiscountStillGranted: Boolean
        get() {
            // Throws IllegalStateException when no service is attached.
            if (service.isIntroductorySubscriptionAlreadyOptained) return true
            return false
        }

    fun openSubscriptionPage(subscription: BillingPurchase) {
        service.openSubscriptionPage(subscription.productId)
    }

    /**
     * Builds the product details task and passes it to the callback.
     */
    fun requestSkuDetailsTask(
        doRestorePurchaseVerdict: Boolean,
        callback: (Task) -> Unit
    ) {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.setProductIds(collectProductIds())
            callback(service.createSkuDetailsTask(doRestorePurchaseVerdict))
            return
        }
        // In multi-service mode the callback runs only after RuStore answers availability, so the
        // task may arrive later. "rustore_new" is not part of it.
        val skuDetailsRequestTask = CompositeTask()
        val googleBillingService = requestService("play")
        val ruStoreBillingService = requestService("rustore")
        googleBillingService.setProductIds(collectProductIds())
        skuDetailsRequestTask.add(googleBillingService.createSkuDetailsTask(doRestorePurchaseVerdict))
        ruStoreBillingService.checkAvailability { isUnavailable ->
            if (doRestorePurchaseVerdict || !isUnavailable) {
                ruStoreBillingService.setProductIds(collectProductIds())
                skuDetailsRequestTask.add(ruStoreBillingService.createSkuDetailsTask(doRestorePurchaseVerdict))
            }
            callback(skuDetailsRequestTask)
        }
    }

    private fun updateService() {
        // A selected service id pins the service, and the same preferred id keeps the current one
        // attached.
        if (model.selectedServiceId != null) return
        val updService = findPreferredServiceId()
        if (service.id == updService) return
        attach(updService)
    }

    /**
     * Returns the service for the id, creating it on first request.
     */
    private fun requestService(id: String): BillingService {
        val existing = serviceMap[id]
        if (existing != null) return existing
        // The factory must be set on YoModel before the first request for a new id, or this throws
        // IllegalStateException.
        val factory = checkNotNull(YoModel.billingServiceFactory)
        val result = factory.createBillingService(id)
        serviceMap[id] = result
        return result
    }

}
