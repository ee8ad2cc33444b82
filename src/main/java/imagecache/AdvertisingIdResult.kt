/*
 * A successful lookup: the advertising ID plus the limit-ad-tracking flag.
 */
package imagecache

class AdvertisingIdResult(
    val limitAdTrackingEnabled: Boolean,
    val googleAdId: String
) : AdvertisingIdOutcome()
