package yo.lib.mp.model

import app.geolocation.GeoCodec
import app.notification.NotificationOptions
import database.ShowcaseRepo
import rs.core.RsError
import rs.core.severe
import rs.core.task.Task
import yo.core.location.LocationManager
import yo.core.options.AppOptions
import yo.core.options.RootOptions
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions

/**
 * The app's model: options, licence, remote config, locations and landscapes. [loadTask] reads
 * them from storage; the app starts it once and waits for it before reading the model.
 */
object YoModel {
    val options: RootOptions = RootOptions

    val remoteConfig = RemoteConfig()

    val licenseManager = LicenseManager(remoteConfig)

    /**
     * The purchase billing found; it reaches the licence when billing applies it.
     */
    val billingModel = yo.lib.mp.model.billing.BillingModel(licenseManager)

    /**
     * Creates the billing services; the app sets it before billing starts.
     */
    var billingServiceFactory: billingservice.BillingServiceFactory? = null

    val locationManager = LocationManager()

    /**
     * Ads: whether they may be requested and the rewarded videos' results.
     */
    val ad = yo.lib.mp.model.ad.AdModel()

    /**
     * The device-location side of the locations.
     */
    val geoCodec: GeoCodec
        get() = locationManager.geoCodec

    val landscapeManager = LandscapeManager(locationManager)

    /**
     * The stored showcase records.
     */
    val showcaseRepo = ShowcaseRepo()

    /**
     * The files the app downloaded from the appdata server and until when each is in use.
     */
    val appdataRepo = yo.lib.mp.model.appdata.AppdataRepository()

    /**
     * Created on first use, on the thread that uses it.
     */
    val loadTask: Task by lazy { LoadTask() }

    init {
        options.addChild(AppOptions)
        options.addChild(UiOptions)
        options.addChild(SoundOptions)
        options.addChild(DebugOptions)
        options.addChild(EggHuntOptions)
        options.addChild(NotificationOptions)
    }

    /**
     * Reads the model on the thread it is started on. The location manager is read last, as its
     * onLoaded tells that the model is ready.
     */
    private class LoadTask : Task() {
        init {
            name = "YoModel.loadTask"
        }

        override fun doStart() {
            try {
                options.load()
                // Writes the running version code at once, so the next run sees this one as its
                // previous version.
                options.save()
                remoteConfig.load()
                licenseManager.load()
                NativeLandscapeInfos.load()
                landscapeManager.load()
                locationManager.load()
            } catch (e: Exception) {
                severe("YoModel load failed: $e")
                errorFinish(RsError("modelLoad", e.message, e))
                return
            }
            done()
        }
    }
}
