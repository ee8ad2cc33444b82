/*
 * Holds the caching settings for one ad type, starting from built-in defaults, and replaces them
 * from a runtime string. loadRuntime splits that string on "##" into variations and each variation
 * on ":" into fields. The first variation with at least 19 fields whose leading id list passes
 * FeatureUtil.isUserVariantEligible for adType is parsed into the properties, and its position is
 * stored in runtimeId. validateBucketSizes then checks that the per-bucket lists agree in size. If
 * they do not, resetToDefaults copies every value from a fresh instance. The setters are private,
 * so only these methods change a value after construction.
 */
package `in`.mellavo.admon.feature.caching

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class FullScreenAdsCachingAdTypeRuntime(val adType: Int) {

    var payerNonPayerMinDiff : List<Int> = listOf(-1,14)
        private set
    /**
     * MediationUtil.isIOS picks the default: -1 on iOS and 500 otherwise. Field 2 replaces it.
     */
    var minMemoryAvailable : Int = if(!MediationUtil.isIOS()) {
        500
    } else
        -1
        private set
    /**
     * The size of this list sets how many entries validateBucketSizes expects in the floor,
     * ceiling, reload-cap and admob fix lists. The default has three entries, from field 3.
     */
    var adLoadedBuckets : List<Int> = listOf(0, 1, 2)
        private set
    var priceHistImps = 25
        private set
    /**
     * This value is private and is read only through floorSwitch, which is true only for exactly
     * 1. For example, field 5 set to "2" gives false.
     */
    private var floorSwitchFlag = 0

    var bucketFloorMultiplier: List<List<Double>> = listOf(
        listOf(0.0,0.5),
        listOf(0.9,1.0),
        listOf(1.2,1.2))
        private set

    /**
     * Same layout as bucketFloorMultiplier, read from field 7.
     */
    var bucketCeilMultiplier: List<List<Double>> = listOf(
        listOf(4.0,2.0),
        listOf(6.0,5.0),
        listOf(100.0,10.0))
        private set

    /**
     * One int per bucket, from field 8.
     */
    var bucketReloadCap: List<Int> = listOf(2,4,5)
        private set
    var payerEligibleDiffForVi: List<Int> = listOf(0,0)
        private set
    var timeToInitialize = 30
        private set
    var reloadNotShownCooldown = 3600
        private set
    /**
     * Field 12 must give exactly two values, such as "15_60". The size check does not depend on
     * the bucket count.
     */
    var retryTimeGap: MutableList<Int> = mutableListOf(15,60)
        private set
    var reloadCpmThreshold = 0.8
        private set

    /**
     * The size of this list is compared only with maxAdUnitsBucket, not with adLoadedBuckets.
     */
    var minMemoryBucket: List<Int> = if(MediationUtil.isIOS()) {
        listOf(-1)
    } else {
        listOf(500, 1000, 2000)
    }
        private set

    var maxAdUnitsBucket: List<Int> = listOf(3, 4, 5)
        private set
    /**
     * Field 16 is split on "@" and the parts are kept as strings. An empty field gives a list
     * holding one empty string.
     */
    var adUnitsToInit: List<String> = emptyList()
        private set
    /**
     * One value per bucket, from field 17. Its size is validated against adLoadedBuckets.
     */
    var admobFloorFixMultiplier: List<Double> = emptyList()
        private set
    var admobDefaultShowMultiplier = 1.0
        private set

    /**
     * Holds the index of the applied variation in the "##" split, or -1 when none has been
     * applied. It decides loadRuntime's result.
     */
    var runtimeId = -1
        private set

    /**
     * Returns true only if the per-bucket lists are consistent with adLoadedBuckets size
     * and minMemoryBucket matches maxAdUnitsBucket in size. Logs a warning otherwise.
     */
    private fun validateBucketSizes(): Boolean {
        val expected = adLoadedBuckets.size
        // For example, if field 3 is "0_1_2_3" and field 6 holds three "@" groups, expected is 4
        // and the floor size is 3. The check fails and everything resets.
        val sizesOk =
            bucketFloorMultiplier.size == expected &&
            bucketCeilMultiplier.size == expected &&
            bucketReloadCap.size == expected &&
            retryTimeGap.size == 2 &&
            admobFloorFixMultiplier.size == expected
        // minMemoryBucket and maxAdUnitsBucket must match each other.
        val newBucketsOk = minMemoryBucket.size == maxAdUnitsBucket.size

        if (!sizesOk || !newBucketsOk) {
            Logger.w("Feature:", "CachingRuntimeInterface($adType): size mismatch — " +
                "adLoadedBuckets=$expected floorMul=${bucketFloorMultiplier.size} " +
                "ceilMul=${bucketCeilMultiplier.size} reloadCap=${bucketReloadCap.size} " +
                "retryTimeGap=${retryTimeGap.size} admobFloorFix=${admobFloorFixMultiplier.size} " +
                "minMemoryBucket=${minMemoryBucket.size} maxAdUnitsBucket=${maxAdUnitsBucket.size}. " +
                "Rolling back all to defaults.")
            return false
        }
        return true
    }

    /**
     * Builds an instance with the same adType so the property initializers supply the defaults,
     * including the iOS-dependent ones. It then copies each value back, which sets runtimeId to
     * -1. A new property without a line here would keep its parsed value after a reset.
     */
    private fun resetToDefaults() {
        val d = FullScreenAdsCachingAdTypeRuntime(adType)
        payerNonPayerMinDiff = d.payerNonPayerMinDiff
        minMemoryAvailable = d.minMemoryAvailable
        adLoadedBuckets = d.adLoadedBuckets
        priceHistImps = d.priceHistImps
        floorSwitchFlag = d.floorSwitchFlag
        bucketFloorMultiplier = d.bucketFloorMultiplier
        bucketCeilMultiplier = d.bucketCeilMultiplier
        bucketReloadCap = d.bucketReloadCap
        payerEligibleDiffForVi = d.payerEligibleDiffForVi
        timeToInitialize = d.timeToInitialize
        reloadNotShownCooldown = d.reloadNotShownCooldown
        retryTimeGap = d.retryTimeGap
        reloadCpmThreshold = d.reloadCpmThreshold
        minMemoryBucket = d.minMemoryBucket
        maxAdUnitsBucket = d.maxAdUnitsBucket
        adUnitsToInit = d.adUnitsToInit
        admobFloorFixMultiplier = d.admobFloorFixMultiplier
        admobDefaultShowMultiplier = d.admobDefaultShowMultiplier
        runtimeId = d.runtimeId
    }

    val floorSwitch: Boolean
        get() = (floorSwitchFlag == 1)

    /**
     * Returns false for an invalid string, a parse exception or failed validation. Otherwise it
     * returns whether runtimeId holds an index. For example, "x##7_y:...", with 19 fields after
     * "##", skips "x" for having too few fields and tests ids [7] against eligibility.
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "CachingRuntimeInterface($adType): loadRuntime: adType runtimeData - ${runtimeData}")

        // Returns early without touching any property.
        if (!MediationUtil.isValidString(runtimeData)) {
            return false
        }

        try {
            // Indices count every segment, including empty or skipped ones, so runtimeId is a
            // position in this split.
            val systemVariations = runtimeData.split("##")
            for (i in systemVariations.indices) {

                if (MediationUtil.isValidString(systemVariations[i])) {
                    val systemVariationData = systemVariations[i].split(":")

                    // A variation with fewer than 19 fields is skipped silently. Extra fields are
                    // ignored.
                    if (systemVariationData.size < 19) continue

                    val precedenceUserVariantList = ArrayList<Int>()
                    // Ids that do not parse are dropped, so "3_b_5" gives [3, 5].
                    for (id in systemVariationData[0].split("_")) {
                        id.toIntOrNull()?.let { precedenceUserVariantList.add(it) }
                    }

                    if (FeatureUtil.isUserVariantEligible(adType, precedenceUserVariantList)) {
                        // Properties are assigned one at a time. If a later field throws, the
                        // catch returns false, but the values already assigned, including
                        // runtimeId, remain.
                        runtimeId = i
                        payerNonPayerMinDiff = systemVariationData[1].split("_").map { it.toInt() }
                        minMemoryAvailable = systemVariationData[2].toInt()
                        adLoadedBuckets = systemVariationData[3].split("_").map { it.toInt() }
                        priceHistImps = systemVariationData[4].toInt()
                        floorSwitchFlag = systemVariationData[5].toInt()
                        bucketFloorMultiplier = systemVariationData[6].split("@").map { elem -> elem.split("_").map { it.toDouble() } }
                        bucketCeilMultiplier = systemVariationData[7].split("@").map { elem -> elem.split("_").map { it.toDouble() } }
                        bucketReloadCap = systemVariationData[8].split("_").map { it.toInt() }
                        payerEligibleDiffForVi = systemVariationData[9].split("_").map { it.toInt() }
                        timeToInitialize = systemVariationData[10].toInt()
                        reloadNotShownCooldown = systemVariationData[11].toInt()
                        retryTimeGap = systemVariationData[12].split("_").map { it.toInt() } as MutableList<Int>
                        reloadCpmThreshold = systemVariationData[13].toDouble()
                        // Index 14 = minMemoryBucket, index 15 = maxAdUnitsBucket (one entry per bucket)
                        minMemoryBucket = systemVariationData[14].split("_").map { it.toInt() }
                        maxAdUnitsBucket = systemVariationData[15].split("_").map { it.toInt() }

                        adUnitsToInit = systemVariationData[16].split("@")
                        // Index 17 = admobFloorFixMultiplier (per-bucket)
                        admobFloorFixMultiplier = systemVariationData[17].split("_").map { it.toDouble() }
                        // Index 18 = admobDefaultShowMultiplier
                        admobDefaultShowMultiplier = systemVariationData[18].toDouble()
                        // Runs only after every field is assigned. On failure it resets and
                        // returns without trying later variations.
                        if (!validateBucketSizes()) {
                            resetToDefaults()
                            return false
                        }
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): payerNonPayerMinDiff ${payerNonPayerMinDiff}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): minMemoryAvailable ${minMemoryAvailable}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): adLoadedBuckets ${adLoadedBuckets}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): priceHistImps ${priceHistImps}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): floorSwitch ${floorSwitchFlag}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): bucketFloorMultiplier ${bucketFloorMultiplier}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): bucketCeilMultiplier ${bucketCeilMultiplier}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): bucketReloadCap ${bucketReloadCap}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): payerEligibleDiffForVi ${payerEligibleDiffForVi}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): timeToInitialize ${timeToInitialize}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): reloadCpmThreshold ${reloadCpmThreshold}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): reloadNotShownCooldown ${reloadNotShownCooldown}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): retryTimeGap $retryTimeGap")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): minMemoryBucket ${minMemoryBucket}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): maxAdUnitsBucket ${maxAdUnitsBucket}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): adUnitsToInit ${adUnitsToInit}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): admobFloorFixMultiplier ${admobFloorFixMultiplier}")
                        Logger.d("Feature:", "CachingRuntimeInterface($adType): admobDefaultShowMultiplier ${admobDefaultShowMultiplier}")
                        // The first eligible variation wins, so later ones are never parsed.
                        break
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.e("Feature:", "CachingRuntimeInterface($adType): Could not parse adType runtime ", ex)
            return false
        }
        return runtimeId != -1
    }

    /**
     * Joins the current values with ":" using each list's own toString, such as "[0, 1, 2]". The
     * result is not in the "_" and "@" format that loadRuntime reads. It leaves out runtimeId and
     * puts reloadCpmThreshold before reloadNotShownCooldown.
     */
    override fun toString(): String {
        return "$payerNonPayerMinDiff:$minMemoryAvailable:$adLoadedBuckets:$priceHistImps:$floorSwitchFlag:$bucketFloorMultiplier:$bucketCeilMultiplier:$bucketReloadCap:$payerEligibleDiffForVi:$timeToInitialize:$reloadCpmThreshold:$reloadNotShownCooldown:$retryTimeGap:$minMemoryBucket:$maxAdUnitsBucket:$adUnitsToInit:$admobFloorFixMultiplier:$admobDefaultShowMultiplier"
    }
}
