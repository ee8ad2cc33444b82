/*
 * Passes changes in the default network on to a set of listeners. It stays registered with the
 * system ConnectivityManager only while the set is non-empty: registration happens when the set
 * goes from zero to one entry, and unregistration when it goes from one to zero. Both callbacks
 * copy the set under its lock and notify outside it, so a listener may add or remove listeners
 * while it is being called.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.utility.DraraTixLog

internal class ConnectivityChangeMonitor(
    private val context: Context
) : ConnectivityManager.NetworkCallback(), ConnectivityChangeSource {

    /**
     * Because this is a HashSet, adding the same listener twice keeps only one entry.
     */
    private val listeners: HashSet<ConnectivityListener> = hashSetOf()

    override fun addListener(listener: ConnectivityListener) {
        synchronized(listeners) {
            listeners.add(listener)
            // A size of 1 right after the add marks the first listener, and that is what triggers
            // registration.
            if (listeners.size == 1) {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    connectivityManager.registerDefaultNetworkCallback(this)
                } catch (e: Exception) {
                    DraraTixLog.d(
                        "DefaultNetworkConnectionMonitorAPI24AndAbove",
                        "Exception caught registering the network monitor"
                    )
                }
            }
        }
    }

    override fun removeListener(listener: ConnectivityListener) {
        synchronized(listeners) {
            // Unregistering needs this call to have removed an entry and left the set empty, so
            // removing an unknown listener does nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    connectivityManager.unregisterNetworkCallback(this)
                } catch (e: IllegalStateException) {
                    DraraTixLog.d(
                        "DefaultNetworkConnectionMonitorAPI24AndAbove",
                        "Exception caught de-registering the network monitor"
                    )
                }
            }
        }
    }

    override fun onAvailable(network: Network) {
        synchronized(listeners) { listeners.toList() }.forEach { it.onConnectionAvailable() }
    }

    override fun onLost(network: Network) {
        synchronized(listeners) { listeners.toList() }.forEach {
            // Every listener must be a DraraTixBaseViewController here, or the cast throws.
            val controller = it as DraraTixBaseViewController
            DraraTixLog.d("DraraTixBaseViewController", "No internet connection detected.")
            controller.sharedConnector.onNetworkLost()
        }
    }
}
