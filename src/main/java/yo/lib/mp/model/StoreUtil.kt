package yo.lib.mp.model

import core.AppContext

/**
 * Store page addresses of this app, built from its package name.
 */
object StoreUtil {
    private fun packageName(): String = AppContext.getContext().packageName

    @JvmStatic
    fun getProductPageUrl(): String = "https://play.google.com/store/apps/details?id=" + packageName()

    /**
     * Opens the store app on the rating part of the page.
     */
    @JvmStatic
    fun getProductRatePageUrl(): String = "market://details?id=" + packageName()

    /**
     * The unlimited version is sold inside this app, so its page is the product page.
     */
    @JvmStatic
    fun getUnlimitedStorePageUrl(): String = getProductPageUrl()
}
