/*
 * Turns a colon-separated configuration string into a W2eLetterRevealV2UserRuntime by picking
 * values out of two-level bucket tables. loadRuntimes must run first to split and check the
 * string. parseRuntimes then stores the preloaded user data, finds the clearsPerDauDay and
 * w2ePerDauDay bucket indices from fields 1 and 2, and resolves fields 3 to 13 through
 * getRuntimeForBuckets. Any lookup failure clears areRuntimesParsedCorrectly, which parseRuntimes
 * returns, while getJsonObject and toString expose the resolved runtime or a fallback when none
 * exists.
 */
package `in`.mellavo.admon.feature.w2eLetterRevealV2

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Manages the W2e Letter Reveal V2 runtime, parsed from a ":"-separated runtime string
 * where runtimeData[0] : minDiff
 * and the bucketed values are picked using the clearsPerDauDay and w2ePerDauDay buckets.
 */
public class W2eLetterRevealV2Runtime {

    /**
     * Assigned by loadRuntimes before its length and field checks, so it holds the split list even
     * when loadRuntimes returned false; parseRuntimes reads it by index, and an out-of-range
     * access lands in its catch and returns false.
     */
    private var runtimeData: List<String>? = null
    private var w2eLetterRevealV2Runtime: W2eLetterRevealV2UserRuntime? = null
    /**
     * Reset to true at the start of each parseRuntimes call and set false by any failed bucket
     * lookup, so it reflects only the latest parse.
     */
    var areRuntimesParsedCorrectly: Boolean = true
        private set

    private var w2eLetterRevealV2PreloadedData: W2eLetterRevealV2PreloadedData? = null
    /**
     * Holds (matched index, count of numeric thresholds); (-1, -1) means no thresholds or no
     * preloaded data.
     */
    private var clearsPerDauDayBucketInfo: Pair<Int, Int> = Pair(-1, -1)
    private var w2ePerDauDayBucketInfo: Pair<Int, Int> = Pair(-1, -1)

    /**
     * Splits the bucket string into individual elements of clearsPerDauDay buckets
     * @param bucketString String from which the buckets are split
     * @return Pair<Int, Int>(index in which the data is found, total number of buckets in that array)
     */
    private fun getClearsPerDauDayBucketInfo(bucketString: String): Pair<Int, Int> {

        // Pieces that are not numbers are dropped, so the count returned can be smaller than the
        // number of "_" pieces.
        val bucketList: MutableList<Double> = mutableListOf()
        bucketString.split("_").forEach {
            val value = it.toDoubleOrNull()
            if (value != null) {
                bucketList.add(value)
            }
        }
        if (bucketList.isEmpty()) return Pair(-1, -1)

        // Scans from the highest threshold down and takes the first one the value reaches. For
        // "0_5_10" with clearsPerDauDay 7, index 2 fails (7 < 10) and index 1 matches, giving (1,
        // 3); a value below every threshold gives (-1, 3).
        var i = bucketList.size - 1
        var index = -1

        // Without preloaded data there is nothing to compare, so the pair falls through to (-1,
        // -1).
        w2eLetterRevealV2PreloadedData?.let {
            while (i >= 0) {
                if (it.clearsPerDauDay >= bucketList[i]) {
                    index = i
                    break
                }
                i -= 1
            }

            return Pair(index, bucketList.size)
        }
        return Pair(-1, -1)
    }

    /** Gets Runtime Value for the clearsPerDauDay & w2ePerDauDay Bucket based on index
     * @param runtimeString String containing the runtime buckets that is being checked
     * @return Int
     */
    private fun getRuntimeForBuckets(runtimeString: String): Int {
        // Stays -1 on every failure path, so callers get -1 in place of a value.
        var bucketValue = -1
        try {
            if (!MediationUtil.isValidString(runtimeString)) {
                areRuntimesParsedCorrectly = false
                return bucketValue
            }
            // The outer "@" split is indexed by the clearsPerDauDay bucket and the inner "_" split
            // by the w2ePerDauDay bucket. With "1_2@3_4@5_6", clears (1, 3) and w2e (0, 2), the
            // group "3_4" is chosen and 3 is returned.
            val bucketDiffList = runtimeString.split("@")
            if (clearsPerDauDayBucketInfo.first <= -1 || bucketDiffList.size != clearsPerDauDayBucketInfo.second) {
                areRuntimesParsedCorrectly = false
                return bucketValue
            }

            val gameCyclesList = bucketDiffList[clearsPerDauDayBucketInfo.first].split("_")

            if (w2ePerDauDayBucketInfo.first <= -1 || gameCyclesList.size != w2ePerDauDayBucketInfo.second) {
                areRuntimesParsedCorrectly = false
                return bucketValue
            }
            val runtimeStringElement = gameCyclesList[w2ePerDauDayBucketInfo.first]
            // A non-integer element throws here and is handled by the catch, which clears the flag
            // and leaves -1.
            bucketValue = runtimeStringElement.toInt()
        } catch (e: Exception) {
            areRuntimesParsedCorrectly = false
            Logger.e(
                "Feature:",
                "w2eLetterRevealV2: exception while calculating bucket runtimes $runtimeString",
                e
            )
        }

        return bucketValue
    }

    fun getJsonObject(): JsonObject? {
        val runtimeDataObject = buildJsonObject {
            put("awb", JsonPrimitive(w2eLetterRevealV2PreloadedData?.avgWalletBalanceLast7Days ?: 0.0))
            put("wpd", JsonPrimitive(w2eLetterRevealV2PreloadedData?.w2ePerDauDay ?: 0.0))
        }
        w2eLetterRevealV2Runtime?.let {
            // Map plus lets the right-hand side win, so "awb" and "wpd" override same-named keys
            // from the encoded runtime.
            return JsonObject(Json.encodeToJsonElement(it).jsonObject + runtimeDataObject)
        }
        return null
    }

    /**
     * Returns 0.0 until parseRuntimes has stored preloaded data.
     */
    fun getAvgWalletBalanceLast7Days(): Double {
        w2eLetterRevealV2PreloadedData?.let {
            return it.avgWalletBalanceLast7Days
        }
        return 0.0
    }

    /**
     * Gets Buckets string data according to the w2ePerDauDay data
     * @param bucketString String containing the runtime buckets that is being checked
     * @return Pair<Int, Int>(index in which the w2ePerDauDay data is found, total number of buckets in that array)
     */
    private fun getW2ePerDauBucketInfo(bucketString: String): Pair<Int, Int> {
        // Same threshold scan as the clearsPerDauDay lookup, but compared against w2ePerDauDay.
        val bucketList: MutableList<Double> = mutableListOf()
        bucketString.split("_").forEach {
            val value = it.toDoubleOrNull()
            if (value != null) {
                bucketList.add(value)
            }
        }

        if (bucketList.isEmpty()) {

            return Pair(-1, -1)
        }

        var i = bucketList.size - 1
        var index = -1

        w2eLetterRevealV2PreloadedData?.let {
            while (i >= 0) {
                if (it.w2ePerDauDay >= bucketList[i]) {
                    index = i
                    break
                }
                i -= 1
            }
            return Pair(index, bucketList.size)
        }
        return Pair(-1, -1)
    }

    fun getW2eLetterRevealV2Runtimes(): W2eLetterRevealV2UserRuntime? = w2eLetterRevealV2Runtime
    override fun toString(): String {
        w2eLetterRevealV2Runtime?.let {
            // Joins the 14 resolved runtime values, not the raw input fields, so the output
            // differs from the string given to loadRuntimes.
            return "${it.minDiff}:${it.walletBalanceCap}:${it.minDailyPuzzle}:${it.w2eLetterHelpTimer}:" +
                    "${it.minScreenChanges}:${it.minWordFails}:${it.minIdleTime}:${it.puzzleOpenSwitch}:${it.puzzleSurfacingCap}:" +
                    "${it.puzzleGrantCap}:${it.dailyGrantCap}:${it.spawnLogic}:${it.popupSwitch}:${it.closeButtonSwitch}"
        }
        return "unresolved_runtime"
    }
    /**
     * Load the runtime string into runtimeData
     * @param runtimeString String
     * @return A boolean value describing if the Runtime string loaded is Proper
     */
    fun loadRuntimes(runtimeString: String): Boolean {
        // An invalid string returns early without touching runtimeData, so any list from an
        // earlier call stays in place.
        if (!MediationUtil.isValidString(runtimeString)) return false

        try {
            val list = runtimeString.split(":")
            runtimeData = list
            // parseRuntimes reads indices 0 to 15, so at least 16 fields are needed; extra fields
            // are ignored.
            if (list.size < 16) {
                Logger.d(
                    "Feature:",
                    "w2eLetterRevealV2: runtime length less ${list.size}"
                )
                return false
            }

            list.forEach {
                // This return leaves loadRuntimes itself because forEach is inline, so one invalid
                // field fails the whole load.
                if (!MediationUtil.isValidString(it)) return false
            }
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "w2eLetterRevealV2: exception in loading runtimes", e)
            return false
        }
    }

    /**
     * Parses Runtimes from the runtimeData to its appropriate Data Classes
     * @param data
     * @return A boolean value describing if parsing was correct or not
     */
    fun parseRuntimes(data: W2eLetterRevealV2PreloadedData): Boolean {
        try {
            val runtimeDataList = runtimeData
            if (runtimeDataList == null) {
                Logger.d("Feature:", "w2eLetterRevealV2: runtimeData is null")
                return false
            }
            // Stored before the bucket lookups because both bucket-info methods compare against
            // this data.
            w2eLetterRevealV2PreloadedData = data

            areRuntimesParsedCorrectly = true
            clearsPerDauDayBucketInfo = getClearsPerDauDayBucketInfo(runtimeDataList[1])
            w2ePerDauDayBucketInfo = getW2ePerDauBucketInfo(runtimeDataList[2])

            // If either value falls below its lowest threshold or its table has no numbers,
            // parsing fails and any earlier w2eLetterRevealV2Runtime is left unchanged.
            if (clearsPerDauDayBucketInfo.first != -1 && w2ePerDauDayBucketInfo.first != -1) {
                // The toInt calls on fields 0, 14 and 15 throw on non-integers; the catch returns
                // false and keeps the earlier runtime.
                val minDiff = runtimeDataList[0].toInt()

                val mOneC = getRuntimeForBuckets(runtimeDataList[3])
                val mOneD = getRuntimeForBuckets(runtimeDataList[4])

                val mTwoC = getRuntimeForBuckets(runtimeDataList[5])
                val mTwoD = getRuntimeForBuckets(runtimeDataList[6])

                val mThreeC = getRuntimeForBuckets(runtimeDataList[7])
                val mThreeD = getRuntimeForBuckets(runtimeDataList[8])

                val mFourC = getRuntimeForBuckets(runtimeDataList[9])
                val mFourD = getRuntimeForBuckets(runtimeDataList[10])

                val mFiveC = getRuntimeForBuckets(runtimeDataList[11])
                val mFiveD = getRuntimeForBuckets(runtimeDataList[12])

                val mSixC = getRuntimeForBuckets(runtimeDataList[13])

                val creativePoolSwitch = runtimeDataList[14].toInt()

                val creativePoolCap = runtimeDataList[15].toInt()

                // Built even when some lookups returned -1, so the stored runtime can hold -1
                // fields while the method reports false.
                w2eLetterRevealV2Runtime = W2eLetterRevealV2UserRuntime(
                    minDiff,
                    mOneD,
                    mOneC,
                    mTwoC,
                    mTwoD,
                    mThreeC,
                    mThreeD,
                    mFourC,
                    mFourD,
                    mFiveC,
                    mFiveD,
                    mSixC,
                    creativePoolSwitch,
                    creativePoolCap
                )

                return areRuntimesParsedCorrectly
            }
            return false
        } catch (e: Exception) {
            Logger.e("Feature:", "w2eLetterRevealV2: exception in parsing runtimes", e)
            return false
        }
    }
}
