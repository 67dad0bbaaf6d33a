/*
 * Checks, under Robolectric, that a BillingController started in a RuStore build picks the service
 * with id "rustore", builds its product ids from defaults and the remote config, and turns the
 * purchases its services report into YoModel.billingModel.purchase and the licence state. setUp
 * resets the shared YoModel singletons and installs a factory that records each BillingService it
 * builds, by id, in services, so the test can reach services the controller creates itself.
 * tearDown puts the store type and model back, because those singletons outlive each test.
 */
package yo.lib.mp.model.billing

import billingservice.BillingPurchase
import billingservice.BillingService
import billingservice.BillingServiceFactory
import core.AppContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.StoreConfig
import store.StoreType
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class BillingControllerTest {
    private val services = LinkedHashMap<String, BillingService>()

    @Before
    fun setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication())
        YoModel.remoteConfig.update(JsonObject(emptyMap()))
        YoModel.licenseManager.playCurrency = null
        YoModel.licenseManager.userOrigin = null
        YoModel.billingModel.purchase = null
        YoModel.billingModel.apply()
        // Each id maps to the latest service built for it, and services.getValue throws if the
        // controller never built a service with that id.
        YoModel.billingServiceFactory = BillingServiceFactory { id -> BillingService(id).also { services[id] = it } }
        // The first attach reads the current service for the lifetime SKU unless the build is
        // RuStore's, so the controller starts in a RuStore build.
        StoreConfig.storeType = StoreType.RUSTORE
    }

    @After
    fun tearDown() {
        StoreConfig.storeType = StoreType.PLAY_STORE
        YoModel.remoteConfig.update(JsonObject(emptyMap()))
        YoModel.billingModel.purchase = null
        YoModel.billingModel.apply()
    }

    @Test
    fun rustoreServiceLoadsProductIdsAndWritesTheUnlockingPurchase() {
        val controller = BillingController()
        controller.start()
        val rustore = controller.service
        assertEquals("rustore", rustore.id)
        assertEquals(listOf("unlimited_monthly", "unlimited_yearly", "unlimited_lifetime", "yearly_40_off"), rustore.productIds)
        // The stand-in answers UNPAID: no purchase, the licence stays free.
        assertNull(YoModel.billingModel.purchase)
        assertTrue(YoModel.licenseManager.isFree())

        // A month_sku of monthly_2 replaces unlimited_monthly, and an empty sale_year_sku drops
        // yearly_40_off, so three ids are left.
        YoModel.remoteConfig.update(JsonObject(mapOf("month_sku" to JsonPrimitive("monthly_2"), "sale_year_sku" to JsonPrimitive(""))))
        controller.requestSkuDetailsTask(false) { it.start() }
        assertEquals(listOf("monthly_2", "unlimited_yearly", "unlimited_lifetime"), rustore.productIds)

        // coins_100 is not one of the product ids, so owning it still unlocks nothing.
        rustore.setPurchasesForTest(listOf(BillingPurchase("coins_100")))
        assertNull(YoModel.billingModel.purchase)
        assertTrue(YoModel.licenseManager.isFree())

        // The new RuStore service's purchases count too.
        services.getValue("rustore_new").setPurchasesForTest(listOf(BillingPurchase("unlimited_lifetime")))
        // With unlimited_yearly here and unlimited_lifetime on rustore_new, the test expects this
        // service's yearly purchase to win.
        rustore.setPurchasesForTest(listOf(BillingPurchase("coins_100"), BillingPurchase("unlimited_yearly")))
        assertEquals("unlimited_yearly", YoModel.billingModel.purchase?.productId)
        assertFalse(YoModel.licenseManager.isFree())

        // Emptying this service's purchases leaves rustore_new's lifetime purchase as the one that
        // unlocks.
        rustore.setPurchasesForTest(emptyList())
        assertEquals("unlimited_lifetime", YoModel.billingModel.purchase?.productId)
    }
}
