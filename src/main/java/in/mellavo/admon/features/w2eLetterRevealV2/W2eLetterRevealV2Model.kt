/*
 * Turns a colon-separated config string into a W2eLetterRevealV2Runtimes object, where most values
 * are chosen from grids by the user's activity over the last seven days, and exposes them as JSON
 * together with two derived metrics. loadRuntimes first picks a 14-field block by payer status. It
 * then computes two bucket indices and their bucket counts from historicClient data and stores
 * them in fields. Each grid lookup in getRuntimeValueBasedOnBuckets reads those fields, so both
 * bucket methods must run before any lookup. getJsonObject returns null until a load has stored
 * runtimes.
 */
package `in`.mellavo.admon.features.w2eLetterRevealV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class W2eLetterRevealV2Model(private val historicClient: HistoricClient) {


    /**
     * Stays null until loadRuntimes reaches its storing step; a later failed load leaves the
     * previous value in place.
     */
    var w2eLetterRevealV2Runtimes: W2eLetterRevealV2Runtimes? = null
        private set

    /**
     * Row (clears) and column (w2e) positions into every grid, or -1 before they are computed or
     * when no bucket bound is reached.
     */
    private var clearPerDauDayBucketIndex = -1
    private var w2ePerDauDayBucketIndex = -1

    /**
     * Set as a side effect of the two bucket-index methods and used only to check each grid's
     * shape.
     */
    private var clearsPerDauDayBucketSize = -1
    private var w2ePerDauDayBucketSize = -1
    /**
     * Starts true and is cleared on any grid shape mismatch; nothing sets it back to true, so once
     * cleared, every later load returns false.
     */
    private var runtimesParsedCorrectly = true


    /**
     * Checks each entry with MediationUtil.isStringValid and stops at the first entry that fails.
     */
    private fun areRuntimeStringsValid(runtimes: List<String>): Boolean {
        for (runtime in runtimes) {
            if (!MediationUtil.isStringValid(runtime)) {
                return false
            }
        }
        return true
    }


    private suspend fun getClearsPerDauDayBucketIndex(runtimeString: String): Int {

        // A non-numeric bound throws NumberFormatException, which loadRuntimes catches.
        val clearsPerDauDayBucket = runtimeString.split("_").map { it.toDouble() }

        // The window runs from midnight seven days ago to midnight yesterday, the same window used
        // by the other history queries here.
        val dMinus1DayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val dMinus7DayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
        val dauDays = historicClient.getDauDaysLastNDays(dMinus7DayTimestamp, dMinus1DayTimestamp)
        val clears =
            historicClient.getPuzzleClearCount("main", dMinus7DayTimestamp, dMinus1DayTimestamp)
        Logger.d("mediation log: adsSdk: dau and clears $dauDays ${clears.first}")
        // With no DAU days the rate is 0.0, which only reaches buckets whose lower bound is 0 or
        // below.
        val clearsPerDAU = if (dauDays > 0) clears.first.toDouble() / dauDays else 0.0

        // Highest bucket whose lower bound is reached
        var index = -1
        // Scans from the last bound down, e.g. bounds "0_2_5" with a rate of 3.4 fail 5 and pass
        // 2, giving index 1; a rate below every bound gives -1.
        for (i in clearsPerDauDayBucket.size - 1 downTo 0) {
            if (clearsPerDAU >= clearsPerDauDayBucket[i]) {
                index = i
                break
            }
        }

        clearsPerDauDayBucketSize = clearsPerDauDayBucket.size

        return index
    }

    // Config is a grid: "@" separates clears-per-DAU buckets, "_" separates w2e-per-DAU buckets
    private fun getRuntimeValueBasedOnBuckets(configString: String): Int {
        // Grid "1_2@3_4@5_6" has three rows of two; toInt throws on a non-integer cell.
        val configs = configString.split("@").map { s -> s.split("_").map { it.toInt() } }

        // The row count must equal the number of clears buckets, e.g. three bounds need three
        // "@"-separated rows.
        if (configs.size != clearsPerDauDayBucketSize) {
            runtimesParsedCorrectly = false
            return -1
        }

        if(configs.isNotEmpty()){
            for(config in configs){
                // Every row must have one cell per w2e bucket; otherwise the lookup returns -1 and
                // the load is marked bad.
                if (config.size != w2ePerDauDayBucketSize) {
                    runtimesParsedCorrectly = false
                    return -1
                }
            }
        }
        // With row index 2 and column index 0, the grid "1_2@3_4@5_6" yields 5.
        return configs[clearPerDauDayBucketIndex][w2ePerDauDayBucketIndex]
    }

    private suspend fun getW2ePerDauBucketIndex(runtimeString: String): Int {

        val w2ePerDauDayBucket = runtimeString.split("_").map { it.toDouble() }

        val dMinus1DayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val dMinus7DayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
        val dauDays = historicClient.getDauDaysLastNDays(dMinus7DayTimestamp, dMinus1DayTimestamp)
        val w2eSum = historicClient.getPlacementImpsLastNDays(
            filterType = 3,
            owner = 1,
            dMinus7DayTimestamp,
            dMinus1DayTimestamp
        )
        Logger.d("mediation log: adsSdk: dau and w2e sum $dauDays ${w2eSum.first}")
        // Same bucket scan as for clears, here applied to the average w2e placement impressions
        // per DAU day.
        val w2ePerDauDay = if (dauDays > 0) w2eSum.first.toInt().toDouble() / dauDays else 0.0

        // Highest bucket whose lower bound is reached
        var index = -1
        for (i in w2ePerDauDayBucket.size - 1 downTo 0) {
            if (w2ePerDauDay >= w2ePerDauDayBucket[i]) {
                index = i
                break
            }
        }

        w2ePerDauDayBucketSize = w2ePerDauDayBucket.size

        return index
    }

    /**
     * Metrics are recomputed from history on every call, while the runtimes come from the last
     * successful load.
     */
    suspend fun getJsonObject(): JsonObject? {
        val dMinus1DayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val dMinus7DayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
        val dauDays = historicClient.getDauDaysLastNDays(dMinus7DayTimestamp, dMinus1DayTimestamp)
        val awbSum = historicClient.getWalletBalanceSumLastNDays(
            dMinus7DayTimestamp,
            dMinus1DayTimestamp
        )
        val w2eSum = historicClient.getPlacementImpsLastNDays(
            filterType = 3,
            owner = 1,
            dMinus7DayTimestamp,
            dMinus1DayTimestamp,
        )

        var awb7d = 0.0
        var wpd7d = 0.0
        // Both averages stay 0.0 when there were no DAU days, which avoids a division by zero.
        if (dauDays > 0) {
            awb7d = awbSum.toDouble() / dauDays
            wpd7d = w2eSum.first.toDouble() / dauDays
        }

        val metrics = buildJsonObject {
            put("awb", JsonPrimitive(awb7d))
            put("wpd", JsonPrimitive(wpd7d))
        }

        val runtimesJsonObject = w2eLetterRevealV2Runtimes?.let {
            val runtimesJson =
                Json.encodeToJsonElement(W2eLetterRevealV2Runtimes.serializer(), it).jsonObject
            // Map plus lets the right side win, so "awb" and "wpd" from metrics replace any
            // runtime field with the same key.
            runtimesJson?.let { runtimesObj -> JsonObject(runtimesObj + metrics) }
        }

        return runtimesJsonObject

    }

    suspend fun loadRuntimes(configString: String): Boolean {
        if (!MediationUtil.isStringValid(configString)) return false
        try {
            val runtimes = configString.split(":")
            // Fields 0–13 form the payer block, 14–27 the non-payer block, and 28–29 are shared by
            // both.
            if (runtimes.size < 30) {
                return false
            }

            if (!areRuntimeStringsValid(runtimes)) {
                return false
            }

            // Payer runtimes start at 0, non-payer runtimes at 14
            val autoCheckIndex = if (historicClient.userPayerStatus) 0 else 14

            // Offsets 1 and 2 hold "_"-separated bucket bounds, not grids.
            val clearsPerDauDayBucketRuntimeIndex = autoCheckIndex + 1
            val w2ePerDauDayBucketRuntimeIndex = autoCheckIndex + 2

            clearPerDauDayBucketIndex = getClearsPerDauDayBucketIndex(runtimes[clearsPerDauDayBucketRuntimeIndex])
            w2ePerDauDayBucketIndex = getW2ePerDauBucketIndex(runtimes[w2ePerDauDayBucketRuntimeIndex])

            // Returns before any grid is read; the bucket index fields keep the values just
            // computed.
            if (clearPerDauDayBucketIndex == -1 || w2ePerDauDayBucketIndex == -1) {
                return false
            }

            // Offset 0 is a plain integer, while offsets 3–13 are grids resolved through the
            // bucket indices.
            val isAutoProbable = runtimes[autoCheckIndex].toInt()
            val dismissDays = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 3])
            val dismissStartFromBab = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 4])
            val openIntBetween = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 5])
            val blockDuration = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 6])
            val dismissIntBetween = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 7])
            val playsInBlock = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 8])
            val minPlaysInCrurentBlock = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 9])
            val enabledForBab = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 10])
            val minutesToDisableOffer =
                getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 11])
            val dismissDaysPerDauDayBucket = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 12])

            val giveAdsForProbableAdBab = getRuntimeValueBasedOnBuckets(runtimes[autoCheckIndex + 13])

            // Read from fixed positions, so both payer and non-payer users get the same two
            // values.
            val minWpdToAdAsProbable = runtimes[28].toInt()
            val minAwbToAdAsProbable = runtimes[29].toInt()

            val w2eLetterRevealV2Runtimes = W2eLetterRevealV2Runtimes(
                isAutoProbable,
                dismissStartFromBab,
                dismissDays,
                openIntBetween,
                blockDuration,
                dismissIntBetween,
                playsInBlock,
                minPlaysInCrurentBlock,
                enabledForBab,
                minutesToDisableOffer,
                dismissDaysPerDauDayBucket,
                giveAdsForProbableAdBab,
                minWpdToAdAsProbable,
                minAwbToAdAsProbable
            )

            // Stored even when a grid lookup returned -1, in which case the method still returns
            // false.
            this.w2eLetterRevealV2Runtimes = w2eLetterRevealV2Runtimes
            Logger.d("mediation log: adsSdk: w2eLetterRevealV2: runtimes $w2eLetterRevealV2Runtimes")

        } catch (e: Exception) {
            // Any parse or index error is logged and reported as false, and the fields written
            // earlier in this call are kept.
            AdmonMediation.getInstance().admonConfig.logException(e)
            return false
        }


        return runtimesParsedCorrectly
    }

}
