package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

/**
 * Persisted sampling state of the multiple-banner tracking: the flag is -1 until rolled, and the
 * fraction is the rate it was rolled with.
 */
class MultipleBannerData {
    var multipleBannerTrackingFlag = -1
    var multipleBannerTrackingFraction = 0.0
}
