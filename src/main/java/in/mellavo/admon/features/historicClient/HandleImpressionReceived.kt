/*
 * Turns an incoming ad impression into an ImpressionData stamped with the current local time and
 * counts it for its placement in this session. It then passes the impression to the model
 * according to ad type. Types 2 and 6 each get their own model update. Any other type replaces the
 * single held full-screen impression and is persisted, so handleAdClick can later add clicks to
 * it.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal suspend fun HistoricClient.handleImpressionReceived(
    adType: Int,
    gamePlacement: Int,
    mediationSource: Int,
    revenue: Double,
    adUnitName: String?,
    multiplierValue: Double
) {
    try {
        val impressionData: ImpressionData = ImpressionData(
            adType = adType.toLong(),
            gamePlacement = gamePlacement.toLong(),
            mediationSource = mediationSource.toLong(),
            revenue = revenue,
            impTimeStampUTC = MediationUtil.getLocalTimestampMs(),
            clicks = 0L,
            adUnitName = adUnitName,
            multiplierValue = multiplierValue
        )
        // The count is raised before dispatch, so a failing model update still leaves it raised. A
        // placement's first impression starts from 0 and becomes 1.
        placementImpsCurrSession[gamePlacement] =
            (placementImpsCurrSession[gamePlacement] ?: 0) + 1
        when (adType) {
            2 -> {
                historicClientModel!!.updateForAdImpression(impressionData)
            }

            6 -> {
                historicClientModel!!.updateImpressionLevelData(impressionData)
            }

            else -> {
                //full screen ads, interstitials and rv.
                fullScreenImpressionData = impressionData
                if (gamePlacement == 1) {
                    historicClientModel!!.updateInterstitialSeenOnPuzzleClear()
                }
                settings!!.putString(
                    "FULL_SCREEN_IMPRESSION_DATA_STORE",
                    Json.encodeToString(
                        ImpressionData.serializer().nullable,
                        fullScreenImpressionData
                    )
                )
            }
        }
    } catch (e: Exception) {
        AdmonMediation.getInstance().admonConfig.logException(e)
    }

}
