package yo.lib.mp.model

import kotlin.math.ceil
import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.core.json.JsonUtil
import time.TimeUtils
import yo.core.options.OptionsJson
import yo.lib.mp.model.storage.YoStorage

/**
 * The user's licence. It is the free one unless billing reports an active purchase in this run;
 * a purchase is never read from storage. A free licence may be in a trial until its stored end
 * time. Also keeps what billing needs to pick a store: the Play currency and the user's country.
 */
class LicenseManager(private val remoteConfig: RemoteConfig) {
    /**
     * Dispatched when the licence or its trial changes.
     */
    val onChange = Signal()

    /**
     * Dispatched with the new currency when the Play currency becomes or stops being roubles.
     */
    val onPlayCurrencyRubChange = Signal()

    val onUserOriginChange = SimpleSignal()

    private var purchaseProductId: String? = null
    private var trialEndTime = 0L
    private var currency: String? = null
    private var origin: String? = null

    val isFree: Boolean
        @JvmName("isFreeValue") get() = purchaseProductId == null

    fun isFree(): Boolean = isFree

    /**
     * Billing reports the product of the purchase that unlocks the app, or null when there is none.
     */
    fun updatePurchase(productId: String?) {
        if (purchaseProductId == productId) return
        purchaseProductId = productId
        onChange.dispatch(this)
    }

    /**
     * A trial runs until its end time.
     */
    val isTrial: Boolean
        get() = TimeUtils.now() < trialEndTime

    /**
     * Starts a trial of the given days from now and saves it.
     */
    fun startTrial(days: Int) {
        trialEndTime = TimeUtils.now() + days * DAY_MS
        save()
        onChange.dispatch(this)
    }

    /**
     * Whole days left in the trial, counting a started day; -1 when there is no trial.
     */
    fun getLimitedDaysCount(): Int {
        if (!isTrial) return -1
        return ceil((trialEndTime - TimeUtils.now()).toDouble() / DAY_MS).toInt()
    }

    /**
     * Unlimited is sold as a subscription unless the remote config leaves out both the month and
     * the year SKU (an empty value).
     */
    fun isSubscriptionPowered(): Boolean =
        !(remoteConfig.getString("month_sku") == "" && remoteConfig.getString("year_sku") == "")

    /**
     * The currency Play billing shows prices in, such as "RUB"; null until known.
     */
    var playCurrency: String?
        get() = currency
        set(value) {
            if (currency == value) return
            val wasRub = currency == RUB
            currency = value
            save()
            if (wasRub != (value == RUB)) onPlayCurrencyRubChange.dispatch(value)
        }

    /**
     * The user's country code, such as "RU"; null until known.
     */
    var userOrigin: String?
        get() = origin
        set(value) {
            if (origin == value) return
            origin = value
            save()
            onUserOriginChange.dispatch()
        }

    /**
     * Play billing is taken as blocked when it prices in roubles or the user is from Russia.
     */
    val isPlayBillingBlockedEstimation: Boolean
        get() = playCurrency == RUB || userOrigin == ORIGIN_RU

    /**
     * Users from Russia may have bought through RuStore, so their RuStore purchases are checked too.
     */
    val toCheckRustorePurchasesInPlay: Boolean
        get() = userOrigin == ORIGIN_RU

    fun load() {
        val j = YoStorage.readJson(STORAGE_NAME)
        trialEndTime = OptionsJson.getLong(j, "trialEndTime", 0)
        currency = JsonUtil.getString(j, "playCurrency")
        origin = JsonUtil.getString(j, "userOrigin")
    }

    private fun save() {
        val map = LinkedHashMap<String, Any>()
        OptionsJson.setLong(map, "trialEndTime", trialEndTime, 0)
        JsonUtil.setString(map, "playCurrency", playCurrency)
        JsonUtil.setString(map, "userOrigin", userOrigin)
        YoStorage.writeJson(STORAGE_NAME, JsonUtil.toObject(map))
    }

    private companion object {
        const val STORAGE_NAME = "license"
        const val DAY_MS = 24 * 60 * 60 * 1000L
        const val RUB = "RUB"
        const val ORIGIN_RU = "RU"
    }
}
