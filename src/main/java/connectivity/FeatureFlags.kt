/*
 * Reports whether the device has a connected network and offers a signal for network changes. The
 * system callback behind the signal is registered once, on the first call to getConnectionSignal.
 * Each time a network becomes available or is lost, the dispatch is posted to the main thread
 * before the signal fires.
 */
package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import core.AppContext
import platform.Platform
import rs.core.event.SimpleSignal

/**
 * Network state from Android's ConnectivityManager. The connection signal fires on the main thread
 * each time a network becomes available or is lost.
 */
object FeatureFlags {
    private val connectionSignal = SimpleSignal()
    private var callbackRegistered = false

    private fun manager(): ConnectivityManager? =
        AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @JvmStatic
    fun isNetworkConnected(): Boolean {
        // A missing manager and a missing active network both read as not connected.
        @Suppress("DEPRECATION")
        return manager()?.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    @Synchronized
    fun getConnectionSignal(): SimpleSignal {
        // Synchronized, so concurrent first calls register only one callback. The flag is set
        // before registering.
        if (!callbackRegistered) {
            callbackRegistered = true
            manager()?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = notifyChange()

                override fun onLost(network: Network) = notifyChange()
            })
        }
        return connectionSignal
    }

    private fun notifyChange() {
        // Network callbacks arrive on a ConnectivityManager thread, not the main thread, so the
        // dispatch is posted.
        Platform.mainThread.post { connectionSignal.dispatch() }
    }
}
