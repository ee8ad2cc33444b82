/*
 * Parses a colon-separated runtime string into runtimeMap, keyed by the colon-separated names from
 * GameSpecificUtil.adInfraVideoRuntimeKey. Segments 0 and 1 hold underscore-separated payer and
 * non-payer cohort buckets. When cohorts are switched on, these buckets set each group's size and
 * chosen index. Each later segment may itself be an underscore list, and the value at the payer or
 * non-payer cohort index is taken from it.
 */
package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AdSurfacingVideoRuntime {
    /**
     * Accumulates across loadRuntime calls: entries are added or overwritten but never removed.
     */
    var runtimeMap = mutableMapOf<String, String>()
    /**
     * Starts true and only getRuntimeValue can switch it off. Once it is false, later lists fall
     * back to their first element and loadRuntime returns false.
     */
    private var validListData = true

    private var cohortSizePayer = 0
    private var cohortSizeNonPayer = 0
    private var cohortIndexPayer = 0
    private var cohortIndexNonPayer = 0

    /**
     * Example: with cohortSizePayer 3 and cohortIndexPayer 1, a type starting with "p" and the
     * value "5_10_15" yields "10" and keeps validListData true. The value "5_10" also yields "10"
     * but sets validListData false, because 2 differs from 3. A single value such as "7" is
     * returned as is.
     */
    private fun getRuntimeValue(runtimeValues: String, runtimeType: String): String {
        val cohortData = false
        // Any type name beginning with "p" uses the payer cohort, and all others use the non-payer
        // one.
        val isPayer = runtimeType.startsWith("p")
        val runTimeValuesList = runtimeValues.split("_")
        val cohortBucketSize = if (isPayer) cohortSizePayer else cohortSizeNonPayer
        val cohortIndex = if (isPayer) cohortIndexPayer else cohortIndexNonPayer
        return if (runTimeValuesList.size > 1 && validListData) {
            validListData = cohortBucketSize == runTimeValuesList.size || cohortData
            runTimeValuesList[cohortIndex]
        } else {
            runTimeValuesList[0]
        }
    }

    /**
     * Expects at least two segments whose underscore parts are all integers. A non-integer part
     * throws NumberFormatException, which loadRuntime catches and turns into false.
     */
    private fun initialiseCohortBuckets(runtimeValuesList: List<String>) {
        val cohortBucketPayer = runtimeValuesList[0].split("_")
            .map { e -> e.toInt() }
        val cohortBucketNonPayer = runtimeValuesList[1].split("_")
            .map { e -> e.toInt() }

        cohortSizePayer = cohortBucketPayer.size
        cohortSizeNonPayer = cohortBucketNonPayer.size

        cohortIndexPayer = FeatureUtil.getCohortBucketIndex(cohortBucketPayer)
        cohortIndexNonPayer = FeatureUtil.getCohortBucketIndex(cohortBucketNonPayer)

        Logger.d("Feature:", "AdSurfacing: Video: cohortBucketPayer $cohortBucketPayer cohortIndex $cohortIndexPayer")
        Logger.d("Feature:", "AdSurfacing: Video: cohortBucketPayer $cohortBucketNonPayer cohortIndex $cohortIndexNonPayer")
    }

    fun loadRuntime(runtimeData: String): Boolean {
        val runtimeRead = true
        Logger.d("Feature:", "AdSurfacing: Video: loadRuntime: runtimeData - $runtimeData")
        try {
            if (!MediationUtil.isValidString(runtimeData))
                return false
            // Values and type names are matched by position, so value segments beyond the length
            // of the type list are ignored.
            val runtimeValuesList: List<String> = runtimeData.split(":")
            val runtimeTypesList: List<String> =
                GameSpecificUtil.adInfraVideoRuntimeKey().split(":")
            if (runtimeValuesList.size >= runtimeTypesList.size) {
                if (GameSpecificUtil.adInfraVideoCohort() == "1")
                    initialiseCohortBuckets(runtimeValuesList)

                // Starts at 2 because positions 0 and 1 hold the cohort bucket definitions, not
                // feature values.
                for (i in 2 until runtimeTypesList.size) {
                    val runtimeType = runtimeTypesList[i]
                    val runtimeValue = getRuntimeValue(runtimeValuesList[i], runtimeType)
                    runtimeMap[runtimeType] = runtimeValue
                    Logger.d("Feature:", "AdSurfacing: Video: $runtimeType $runtimeValue")
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Video: error while reading runtime values ", e)
            return false
        }
        return runtimeRead && validListData
    }

    override fun toString(): String {
        return runtimeMap.toString()
    }
}
