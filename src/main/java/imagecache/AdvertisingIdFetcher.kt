/*
 * Asks Google Play Services for the advertising ID and wraps the answer in an
 * AdvertisingIdOutcome. On success it returns an AdvertisingIdResult; on any failure it returns
 * AdvertisingIdUnavailable.
 */
package imagecache

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixLog

suspend fun Context.fetchAdvertisingId(): AdvertisingIdOutcome {
    var idInfo: AdvertisingIdClient.Info? = null
    // Every failure is logged and swallowed, so idInfo stays null and the caller gets
    // AdvertisingIdUnavailable instead of an exception.
    try {
        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this)
    } catch (e: GooglePlayServicesNotAvailableException) {
        DraraTixLog.d("FetchGAIDImpl", "Google Play Services not available on device.")
    } catch (e: NoClassDefFoundError) {
        DraraTixLog.d("FetchGAIDImpl", "Google Play Services not linked.")
    } catch (e: Throwable) {
        DraraTixLog.d("FetchGAIDImpl", "There was a problem retrieving GAID: $e ")
    }
    return if (idInfo != null) {
        // If the info arrives but its ID is null, the ID falls back to a string resource.
        AdvertisingIdResult(
            googleAdId = idInfo.id ?: getString(R.string.draratix_gaid_fallback),
            limitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled
        )
    } else {
        AdvertisingIdUnavailable
    }
}
