/*
 * Computes in-app-purchase revenue and a projected yearly revenue from historic client data, and
 * sends a tracking counter for each network at most once per local day. Network keys come from a
 * colon-separated runtime string and are later passed to the vungle and inmobi helpers, which also
 * receive this model. The day each network last sent tracking is read from settings when the model
 * is built. That record is written back only in onAppPause.
 */
package `in`.mellavo.admon.features.inAppDataSharing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import r5.b_2

class IadsModel(private val historicClient: HistoricClient, private val settings: b_2) {
    /**
     * Holds only the keys "vungle" and "inmobi", filled by loadRuntimes; a key stays absent until
     * a valid value for it is parsed.
     */
    private val networkKeys: MutableMap<String, String> = LinkedHashMap()
    private val vungle = IadsVungle(this, historicClient)
    private val inmobi = IadsInmobi(this, historicClient)
    /**
     * Maps a network name to the local-midnight timestamp of the day its tracking was last sent.
     */
    private var trackingSentTimeStamp: MutableMap<String, Long> = LinkedHashMap()

    init {
        // If the stored value is missing or fails to decode, the map stays empty, so every network
        // may send again today.
        try {
            val value = settings.getStringOrNull("IADS_TRACKING_TIME")
            if (value != null) {
                val json = Json
                trackingSentTimeStamp = json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), value) as MutableMap<String, Long>
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }
    }

    fun getLastNDaysIapRevenue(n: Int): Double {
        // The end is yesterday's midnight, so the window runs from the midnight n days back up to
        // yesterday's midnight and excludes today.
        val endTs = MediationUtil.getTodayMidNightTimeStampLocalMs() - 86400000L
        val startTs = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(n)
        return historicClient.getIapRevLastNDays(startTs, endTs)
    }

    suspend fun getLastNDaysPLTV(dayCount: Int): Double {
        val endTs = MediationUtil.getTodayMidNightTimeStampLocalMs() - 86400000L
        val startTs = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(dayCount)
        // With data 30.0, days 10 and dayCount 30, the result is 30.0 / 10 * 365 = 1095.0.
        val data = historicClient.getTotalRevLastNDays(startTs, endTs)
        val days = AdmonMediation.getInstance().getFeatureController().getHistoricClient().getCalenderDayForUser()
        // The day count is the divisor below, so zero or less returns 0.0 instead.
        if (days <= 0) {
            return 0.0
        }
        // Average daily revenue over the shorter of the user's age and the window, projected to a year
        return (data / (if (days <= dayCount) days else dayCount) * 365)
    }

    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isStringValid(runtimeString)) {
            return false
        }

        try {
            // "abc:def" gives vungle = abc and inmobi = def; parts after the second are ignored,
            // and an invalid part leaves any earlier key for that network unchanged.
            val split = runtimeString.split(":")
            // A string with no colon yields one part and returns false without changing any key.
            if (split.size < 2) {
                return false
            }

            if (MediationUtil.isStringValid(split[0])) {
                networkKeys["vungle"] = split[0]
            }

            if (MediationUtil.isStringValid(split[1])) {
                networkKeys["inmobi"] = split[1]
            }

            Logger.d("mediation log: adsSdk: iads: keys for vungle: " + networkKeys["vungle"])
            Logger.d("mediation log: adsSdk: iads: keys for inmobi: " + networkKeys["inmobi"])

            return true
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }

        return false
    }

    fun onAppPause() {
        val json = Json
        // This is the only place the send-day map is saved, so sends recorded after the last pause
        // are lost if the process ends first.
        settings.putString("IADS_TRACKING_TIME", json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), trackingSentTimeStamp))
    }

    fun sendNetworkTracking(networkName: String, trackingMetrics: String) {
        try {
            val sentTimestamp: Long? = trackingSentTimeStamp[networkName]
            // Skips a network already sent today; a stamp from an earlier day lets it send again.
            if (sentTimestamp != null && sentTimestamp == MediationUtil.getTodayMidNightTimeStampLocalMs()) return

            Logger.d("mediation log: adsSdk: iads: Sending tracking for $networkName")
            AdmonMediation.getInstance().getAdmonConfig().trackCounter(
                "ad_tracking",
                "iads",
                "values",
                networkName,
                trackingMetrics,
                "",
                ""
            )
            // Stamped only after trackCounter returns, so an exception there leaves the network
            // free to retry.
            trackingSentTimeStamp[networkName] = MediationUtil.getTodayMidNightTimeStampLocalMs()
        } catch(e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }
    }
    suspend fun updateNetworkData() {
        // Only networks given a key by loadRuntimes are calculated, vungle before inmobi; before
        // loadRuntimes succeeds this does nothing.
        networkKeys["vungle"]?.let {
            vungle.calculateData(it)
        }

        networkKeys["inmobi"]?.let {
            inmobi.calculateData(it)
        }
    }

    
}
