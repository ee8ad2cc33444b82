/*
 * Groups the banner, interstitial, video and app open configs and fills them from one JSON object.
 */
package `in`.mellavo.admon.mediation.config.model

import `in`.mellavo.admon.mediation.config.model.adConfig.AppOpenConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.BannerConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.InterstitialConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.VideoConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

class MaxConfig {
    val bannerConfig = BannerConfig()
    val interstitialConfig = InterstitialConfig()
    val videoConfig = VideoConfig()
    val appOpenConfig = AppOpenConfig()

    /**
     * The four parts are parsed in order: banners, interstitials, videos, appOpen. A missing key
     * throws NullPointerException, and a value that is not an array also throws, which leaves the
     * parts parsed before it already updated.
     */
    @Throws(NullPointerException::class)
    fun parseJson(config: JsonObject) {
        bannerConfig.parseJson(config["banners"]!!.jsonArray)
        interstitialConfig.parseJson(config["interstitials"]!!.jsonArray)
        videoConfig.parseJson(config["videos"]!!.jsonArray)
        appOpenConfig.parseJson(config["appOpen"]!!.jsonArray)
    }
}
