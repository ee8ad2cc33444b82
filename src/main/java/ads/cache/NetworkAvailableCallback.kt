/*
 * A network callback that, once any network becomes available, tells NetworkConnectivityMonitor to
 * stop monitoring for its owner.
 */
package ads.cache

import android.net.ConnectivityManager
import android.net.Network

class NetworkAvailableCallback(val owner: NetworkConnectivityMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        NetworkConnectivityMonitor.stopMonitoring(owner)
    }
}
