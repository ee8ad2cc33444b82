/*
 * Reports whether the active network declares internet capability, using ConnectivityManager. It
 * returns false when there is no active network or its capabilities can't be read, and true when
 * the check itself throws.
 */
package ads.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    fun isInternetAvailable(context: Context): Boolean {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.activeNetwork ?: return false

            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            // NET_CAPABILITY_INTERNET says the network is meant to reach the internet, not that it
            // has been validated.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (t: Throwable) {
            // A SecurityException yields true without a report; any other Throwable is reported
            // first.
            if (t !is SecurityException) {
                ErrorReporter.reportErrorWithDefaults(
                    t.stackTraceToString(), "IS_INTERNET_AVAILABLE_EXCEPTION"
                )
            }
            // Assume connectivity when the check itself fails
            true
        }
    }
}
