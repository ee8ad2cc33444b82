/*
 * Holds lists of ad unit strings for banner, interstitial, rvBackfill, video and app open; each
 * starts as a new, empty mutable list.
 */
package `in`.mellavo.admon.mediation.config.model

class AdUnitConfig {
    var bannerAdUnit: MutableList<String> = ArrayList()
    var interstitialAdUnit: MutableList<String> = ArrayList()
    var rvBackfillAdUnit: MutableList<String> = ArrayList()
    var videoAdUnit: MutableList<String> = ArrayList()
    var appOpenAdUnit: MutableList<String> = ArrayList()
}
