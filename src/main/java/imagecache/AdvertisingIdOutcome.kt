package imagecache

/** The outcome of an advertising id lookup. */
sealed class AdvertisingIdOutcome

/** No id could be had (no Play services, or the lookup failed). */
object AdvertisingIdUnavailable : AdvertisingIdOutcome()
