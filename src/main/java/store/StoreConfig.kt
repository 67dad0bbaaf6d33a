package store

import platform.BuildFlags

/**
 * The store the app was built for, and where its servers are: each server is
 * "http://NAME." + the host, unless a URL was set for it (tests point them at loopback).
 */
object StoreConfig {
    /**
     * The production domain, the reverse of the built-in landscapes' "com.yowindow." prefix.
     */
    private const val DEFAULT_HOST = "yowindow.com"

    @JvmStatic
    var storeType: StoreType = StoreType.PLAY_STORE

    val store: StoreType
        get() = storeType

    /**
     * The edition this build is.
     */
    var edition: Edition = Edition.STANDARD

    /**
     * A restricted build leaves out what the store does not allow; the build sets the flag.
     */
    @JvmStatic
    fun isRestricted(): Boolean = BuildFlags.isRestricted

    /**
     * The stores whose builds show weather alerts; a store's build without them is left out.
     */
    private val alertStores = java.util.EnumSet.allOf(StoreType::class.java)

    /**
     * The stores whose builds show the weather radar.
     */
    private val radarStores = java.util.EnumSet.allOf(StoreType::class.java)

    @JvmStatic
    fun isAlertsSupported(): Boolean = storeType in alertStores

    @JvmStatic
    fun isRadarSupported(): Boolean = storeType in radarStores

    /**
     * Whether a Play build may bill through RuStore where Play billing is blocked; the build sets it.
     */
    @JvmStatic
    var rustoreBlocked = true

    @JvmStatic
    fun isRustoreBlocked(): Boolean = rustoreBlocked

    /**
     * RuStore builds bill through RuStore.
     */
    val isRustoreAvailable: Boolean
        get() = storeType == StoreType.RUSTORE

    private var host: String? = null
    private val serverUrls = HashMap<String, String>()

    @JvmStatic
    fun defaultHost(): String = DEFAULT_HOST

    @JvmStatic
    fun getHost(): String = host ?: defaultHost()

    @JvmStatic
    fun setHost(value: String?) {
        host = value
    }

    /**
     * The base URL of the named server, without a trailing slash.
     */
    @JvmStatic
    @Synchronized
    fun serverUrl(name: String): String = serverUrls[name] ?: "http://$name.${getHost()}"

    /**
     * Points the named server at another base URL; null returns it to the host.
     */
    @JvmStatic
    @Synchronized
    fun setServerUrl(name: String, url: String?) {
        if (url == null) serverUrls.remove(name) else serverUrls[name] = url.trimEnd('/')
    }
}
