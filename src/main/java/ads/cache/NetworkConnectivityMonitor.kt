/*
 * Runs onConnected when the device has internet. If a connection exists at construction,
 * onConnected runs at once. Otherwise the monitor registers a network callback for networks with
 * the internet capability. The static stopMonitoring acts only while internet is available: it
 * unregisters that callback and then runs onConnected. Register and unregister failures are
 * reported through reportError rather than thrown.
 */
package ads.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkConnectivityMonitor(
    private val context: Context, private val onConnected: () -> Unit
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = NetworkAvailableCallback(this)
    private val fallbackCallback = NetworkReceiver(this)

    /**
     * This check runs during construction, so onConnected can run before the constructor returns.
     */
    init {
        if (NetworkUtils.isInternetAvailable(context)) {
            onConnected.invoke()
        } else {
            startMonitoring()
        }
    }

    internal fun startMonitoring() {
        try {
            val request =
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (e: Throwable) {
            reportError(
                exceptionMessage = e.stackTraceToString(),
                reportCode = "startMonitoring_EXCEPTION"
            )
        }
    }

    internal companion object {

        @JvmStatic
        fun stopMonitoring(networkConnectivityMonitor: NetworkConnectivityMonitor) {
            // Does nothing while offline, so a call made without internet leaves the callback
            // registered and skips onConnected.
            if (NetworkUtils.isInternetAvailable(networkConnectivityMonitor.context)) {
                try {
                    networkConnectivityMonitor.connectivityManager.unregisterNetworkCallback(
                        networkConnectivityMonitor.networkCallback
                    )
                } catch (e: Throwable) {
                    reportError(
                        exceptionMessage = e.stackTraceToString(),
                        reportCode = "stopMonitoring_EXCEPTION"
                    )
                }
                // Runs even when unregistering threw, because the catch only reports the error.
                networkConnectivityMonitor.onConnected.invoke()
            }
        }

    }

}
