/*
 * Tracks the game's current and previous screen names and a puzzle label from the JSON the game
 * sends on each screen change, sanitizing every name to lowercase letters. When screen transition
 * ads are eligible, it forwards the previous screen and the popup, ad and FTUE flags to that
 * feature. Otherwise only the stored names move along. Any exception is logged through the config,
 * and fields set before the failure keep their new values.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object GameInfo {
    /**
     * Both names start empty, so the first report has no stored current screen to prefer.
     */
    private var curScreen: String = ""
    private var lastScreen: String = ""

    val lastScreenName: String
        get() = lastScreen

    private var puzzleInfo: String = ""
    fun getPuzzleInfo(): String {
        return puzzleInfo
    }

    fun getScreenName(): String = curScreen
    fun onScreenChange(screenChangeJsonData: String) {
        try {
            // This throws when the input is not a JSON object, and the catch below handles it.
            val screenInfoData= Json.parseToJsonElement(screenChangeJsonData).jsonObject
            if (AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility) {
                val isPopup = screenInfoData["isPopup"]?.jsonPrimitive?.booleanOrNull ?: false
                var prevScreen=screenInfoData["prevScreen"]?.jsonPrimitive?.contentOrNull?:""
                prevScreen= MediationUtil.sanitizeToLowercaseAlphabets(prevScreen)
                val upcomingPopup = screenInfoData["upcomingPopup"]?.jsonPrimitive?.booleanOrNull ?: false
                val upcomingAd = screenInfoData["upcomingAd"]?.jsonPrimitive?.booleanOrNull ?: false
                val upcomingFTUE = screenInfoData["upcomingFTUE"]?.jsonPrimitive?.booleanOrNull?: false
                // A known current screen takes precedence over the reported previous screen
                if(MediationUtil.isStringValid(curScreen) && prevScreen!=curScreen) {
                    // For example, a stored curScreen "menu" and a reported prevScreen "level"
                    // yield "menu" for both lastScreen and the forwarded previous screen.
                    prevScreen = curScreen
                }
                lastScreen = prevScreen
                curScreen = MediationUtil.sanitizeToLowercaseAlphabets(screenInfoData["curScreen"]?.jsonPrimitive?.contentOrNull ?: "")
                AdmonMediation.instance.featureController.screenTransitionAds.onScreenChange( isPopup, prevScreen, upcomingPopup, upcomingAd, upcomingFTUE)
            }else{
                // Without eligibility, the reported prevScreen is ignored.
                lastScreen = curScreen
                curScreen = MediationUtil.sanitizeToLowercaseAlphabets( screenInfoData["curScreen"]?.jsonPrimitive?.contentOrNull ?: "")
            }
            // This is set after either branch, and a missing puzzleInfo becomes empty.
            puzzleInfo = MediationUtil.sanitizeToLowercaseAlphabets(screenInfoData["puzzleInfo"]?.jsonPrimitive?.contentOrNull?: "")
            Logger.d("mediation log: adsSdk: game screen data: onScreenChange $screenInfoData")
        }catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
            Logger.d("mediation log: adsSdk: game screen data: exception ${e.message}")
        }

    }
}
