/*
 * Holds a variant number and a user type string for each of banner, interstitial, video and app
 * open, starting at 0 and "d". toString lists all eight fields as name: value pairs.
 */
package `in`.mellavo.admon.mediation.config.model

class UserConfig {
    var bannerVariant = 0
    var bannerUserType = "d"
    var interstitialVariant = 0
    var interstitialUserType = "d"
    var videoVariant = 0
    var videoUserType = "d"
    var appOpenVariant = 0
    var appOpenUserType = "d"
    override fun toString(): String {
        return "bannerVariant: $bannerVariant" +
                ", bannerUserType: $bannerUserType" +
                ", interstitialVariant: $interstitialVariant" +
                ", interstitialUserType: $interstitialUserType" +
                ", videoVariant: $videoVariant" +
                ", videoUserType: $videoUserType" +
                ", appOpenVariant: $appOpenVariant" +
                ", appOpenUserType: $appOpenUserType"
    }
}
