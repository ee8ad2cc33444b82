/*
 * Computes seven revenue and payer signals for one user, keyed vn1 to vn7, and hands them both to
 * the in-app tracker and to the platform-specific setDataToVungleSdk. calculateData fills the
 * instance map, then sends tracking, then passes the map on with the runtime key list. The
 * lifetime figure vn7 is shifted by a pair held in the companion object, which
 * calculateInitialAdjustmentValues computes when its flag is absent from settings and otherwise
 * reads back from settings. Until that pair is set, vn7 is the unadjusted total. Any exception in
 * either method is logged and swallowed.
 */
package `in`.mellavo.admon.features.inAppDataSharing

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class IadsVungle (
    private val iads: IadsModel,
    private val historicClient: HistoricClient,
) {

    /**
     * Holds the latest vn1 to vn7 strings; each calculateData call overwrites them, and both
     * consumers read this same map.
     */
    private val vungleData = mutableMapOf<String, String>()
    private fun sendNetworkTracking() {
        try {
            val trackingParameters = mutableListOf<String>()
            for(i in 1..7) trackingParameters.add(vungleData["vn$i"]!!)
            iads.sendNetworkTracking("vungle", trackingParameters.joinToString("@"))
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * runtimeKeys is not read here; it is passed unchanged to setDataToVungleSdk, which uses it to
     * choose which fields to set.
     */
    suspend fun calculateData(runtimeKeys: String) {
        try {
            Logger.d("mediation log: adsSdk: iads: Vungle: Calculating data." )
            // Booleans are encoded as "1" or "0", and the Android setter compares them against
            // "1".
            vungleData["vn1"] = if(historicClient.getUserPayerStatus()) "1" else "0"
            vungleData["vn2"] = if(historicClient.getUserSubscriptionStatus()) "1" else "0"
            // Numbers are turned into strings with toNonScientificString, and the Android side
            // parses them back with toFloat.
            vungleData["vn3"] = MediationUtil.toNonScientificString(iads.getLastNDaysPLTV(7).toDouble())
            vungleData["vn4"] = MediationUtil.toNonScientificString(iads.getLastNDaysPLTV(27).toDouble())
            vungleData["vn5"] = MediationUtil.toNonScientificString(iads.getLastNDaysIapRevenue(7))
            vungleData["vn6"] = MediationUtil.toNonScientificString(iads.getLastNDaysIapRevenue(30))
            var lifetimeRev = historicClient.getTotalRevForUser().toDouble()
            // Lifetime revenue is corrected by the values stored on first use
            lifeTimeEarningsAdjustmentValues?.let {
                // With a stored pair of (40.0, 27.0) and a total of 100, vn7 becomes 100 + 40 - 27
                // = 113.
                lifetimeRev += it.first
                lifetimeRev -= it.second
            }
            vungleData["vn7"] = MediationUtil.toNonScientificString(lifetimeRev)
            Logger.d("mediation log: adsSdk: iads: Vungle: data calculated : $vungleData" )
            sendNetworkTracking()
            setDataToVungleSdk(vungleData, runtimeKeys)
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    companion object {
        /**
         * Shared by every instance. It stays null until calculateInitialAdjustmentValues assigns
         * it, and it also stays null when the flag exists but no values were stored.
         */
        private var lifeTimeEarningsAdjustmentValues: Pair<Double, Double>? = null
        suspend fun calculateInitialAdjustmentValues(historicClient: HistoricClient, settings: Settings) {
            try {
                //We want to calculate values for vungle at the first use for vn7 parameter
                //if we are calculating at 28th day, we want last 27 days earnings for this.

                if (settings.getStringOrNull("IADS_VUNGLE_ADJUSTMENT_FLAG_v2") != null) {
                    settings.getStringOrNull("IADS_VUNGLE_ADJUSTMENT_VALUES")?.let {
                        lifeTimeEarningsAdjustmentValues = Json.decodeFromString<Pair<Double, Double>?>(it)
                    }
                } else {
                    settings.putString("IADS_VUNGLE_ADJUSTMENT_FLAG_v2", "1")
                    // startDay is the later bound, one day back, and endDay the earlier bound, 28
                    // days back. This gives the 27-day span that the average below divides by.
                    val startDay = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
                    val endDay = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(28)
                    val calenderDay = AdmonMediation.getInstance().featureController.historicClient.getCalenderDayForUser()
                    val lastDaysRev = historicClient.getAdRevenueLastNDays(endDay, startDay).toDouble()
                    var lifetimeREv = lastDaysRev
                    // Users older than 28 days get the 27-day average scaled to their calendar
                    // age. For example, 54 earned over 27 days is 2 per day, so at day 40 the pair
                    // is (80, 54). At 28 days or fewer both parts are the raw sum, so they cancel
                    // in calculateData.
                    if(calenderDay> 28){
                        val averageAdRevenue = lifetimeREv/27
                        lifetimeREv = averageAdRevenue * calenderDay
                    }

                    lifeTimeEarningsAdjustmentValues = Pair(lifetimeREv, lastDaysRev)
                    // Stored as JSON, so later launches decode this same pair instead of
                    // recomputing it over a moving window.
                    settings.putString("IADS_VUNGLE_ADJUSTMENT_VALUES", Json.encodeToString(lifeTimeEarningsAdjustmentValues))
                }
                Logger.d("mediation log: adsSdk: iads: vungle: lifeTimeAdjusted Values: $lifeTimeEarningsAdjustmentValues")
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }
}
