/*
 * Records an ad click, choosing where it goes by ad type. Type 2 clicks go into the model's
 * aggregates as a zero-revenue record stamped with today's local midnight. Any other type adds one
 * click to the full-screen impression held by handleImpressionReceived and rewrites it to settings
 * under the same key, so that handler must have run first.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json

internal suspend fun HistoricClient.handleAdClick(
    adType: Int,
    gamePlacement: Int,
    mediationSource: Int,
    adUnitName: String?
) {
    try {
        when (adType) {
            2 -> {
                val impressionData: ImpressionData = ImpressionData(
                    adType = adType.toLong(),
                    gamePlacement = gamePlacement.toLong(),
                    mediationSource = mediationSource.toLong(),
                    revenue = 0.0,
                    impTimeStampUTC = MediationUtil.getTodayMidNightTimeStampLocalMs(),
                    clicks = 0L,
                    adUnitName = adUnitName
                )
                historicClientModel!!.updateAggregatedValuesForImpression(
                    impressionData, 0.0, 0L, 1
                )
            }

            else -> {
                // When no full-screen impression is held, the click is dropped without error.
                fullScreenImpressionData?.let {
                    it.clicks += 1
                    settings!!.putString(
                        "FULL_SCREEN_IMPRESSION_DATA_STORE",
                        Json.encodeToString(ImpressionData.serializer(), it)
                    )
                }
            }
        }
    } catch (e: Exception) {
        AdmonMediation.getInstance().admonConfig.logException(e)
    }

}
