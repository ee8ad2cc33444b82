/*
 * Holds the settings for an interstitial caching feature and replaces its built-in defaults with
 * values parsed from a delimited runtime string. loadRuntime splits the input on "##" and each
 * entry on ":". It applies the first valid entry whose field 0 passes
 * FeatureUtil.isUserVariantEligible and records that entry's index in runtimeId. Fields 0 to 21
 * must be present. Optional groups at index 22, indices 23 to 27 and indices 28 to 31 are read
 * only when the entry is long enough to hold them. toString joins most of the current values with
 * ":" for display.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ITCachingV3Runtime {

    //region Runtimes
    var runtimeId = -1
    var payerEligibleDiff = mutableListOf(-1, 14)
    var minMemoryAvailable = 500
    private var maxInterstitialAdUnits = 3
    var adLoadedBuckets = listOf(0, 1, 2)
    var priceHistImps = 25
    var floorSwitch = 0
    var bucketFloorMultiplier = listOf(listOf(0.0, 0.5), listOf(0.9, 1.0), listOf(1.2, 1.2))
    var bucketCeilMultiplier = listOf(listOf(4.0, 2.0), listOf(6.0, 5.0), listOf(100.0, 10.0))
    var bucketReloadCap = listOf(2, 4, 5)
    var payerEligibleDiffForVi = listOf(0, 0)
    var payerEligibleDiffForRv = listOf(0, 0)
    var minW2eDauDaysForRv = listOf(2, 2)
    var maxAvgW2eDauDaysForRv = listOf(0.9, 0.9)
    var payerMultiplierForRv = listOf(0.3, 0.4)
    var minFloorSwitchForRv = 1
    var reloadAdUnits = mutableListOf("IT0", "IT1", "IT2")
    var reloadAdUnitCount = 1
    var reloadCpmThreshold = 0.0
    var excludeCountry = listOf("-1")
    private var v3FixSwitch = listOf(1, 1)
    var timeToInitialize = 30
    private var otherSourceBucketChangeEligible = 0

    var retryTimeGap = listOf(2, 64)
    var maxAvgRvPlacementDauDayForRv = listOf(-1.0, 1.8)
    var rvToItRatio = listOf(0.2, 1.0)
    /**
     * Each entry pairs an integer pair with a double. It is parsed from field 26 in the form
     * "8_11^1.1@1_3^0.9", which gives exactly this default.
     */
    var localTimeFloorModifier = listOf(Pair(Pair(8, 11), 1.1), Pair(Pair(1, 3), 0.9))
    var reloadNotShownCooldown = 3600

    // V3.3 Runtimes
    private var doubleRequestFixSwitch = 0
    private var v3_1FixSwitch = 0
    /**
     * Evaluated once when the object is built, so the platform check picks the default per
     * instance, not per load.
     */
    var minMemoryBucket = listOf(if (MediationUtil.isIOS()) -1 else 500)
    var maxInterstitialAdUnitsBucket = listOf(3)
    //endregion

    /**
     * Loads the runtime of this feature into this object.
     * @param runtimeData : runtimes separated by ##, each with its values separated by :
     * @return false : If there is an issue with the runtime, if no runtime is eligible for the user or if unable to parse the runtime.
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: loadRuntime: runtimeData - $runtimeData")
        try {
            // The check below needs at least three "##"-separated parts, including empty ones. For
            // example, "a##b" yields two parts and fails before any parsing.
            val runtimes = runtimeData.split("##")
            if (runtimes.size < 3) {
                return false
            }

            // Entries are tried in order, and entries that MediationUtil.isValidString rejects are
            // skipped. Processing ends at the first entry that is too short or the first one that
            // is applied.
            for (i in runtimes.indices) {
                if (MediationUtil.isValidString(runtimes[i])) {
                    val runtime = runtimes[i].split(":")
                    // A short entry makes the whole call return false at once, even if a later
                    // entry would be eligible.
                    if (runtime.size < 22) {
                        return false
                    }

                    // Any non-integer token here throws, which is caught below and turns into a
                    // false result.
                    val variantEligibleCountries = runtime[0].split("_").map { it.toInt() }
                    if (!FeatureUtil.isUserVariantEligible(1, variantEligibleCountries)) {
                        continue
                    }

                    // From here on the fields are overwritten one by one. A parse error part-way
                    // leaves the fields already assigned, and runtimeId, changed, while the call
                    // still returns false.
                    runtimeId = i

                    payerEligibleDiff = runtime[1].split("_").map { it.toInt() }.toMutableList()
                    minMemoryAvailable = runtime[2].toInt()
                    maxInterstitialAdUnits = runtime[3].toInt()
                    adLoadedBuckets = runtime[4].split("_").map { it.toInt() }
                    priceHistImps = runtime[5].toInt()
                    floorSwitch = runtime[6].toInt()
                    bucketFloorMultiplier = runtime[7].split("@").map { it.split("_").map { str -> str.toDouble() } }
                    bucketCeilMultiplier = runtime[8].split("@").map { it.split("_").map { str -> str.toDouble() } }
                    bucketReloadCap = runtime[9].split("_").map { it.toInt() }
                    payerEligibleDiffForVi = runtime[10].split("_").map { it.toInt() }
                    payerEligibleDiffForRv = runtime[11].split("_").map { it.toInt() }
                    minW2eDauDaysForRv = runtime[12].split("_").map { it.toInt() }
                    maxAvgW2eDauDaysForRv = runtime[13].split("_").map { it.toDouble() }
                    payerMultiplierForRv = runtime[14].split("_").map { it.toDouble() }
                    minFloorSwitchForRv = runtime[15].toInt()
                    // Ad unit names stay strings. No conversion or check is applied, unlike the
                    // numeric lists around them.
                    reloadAdUnits = runtime[16].split("_").toMutableList()
                    reloadAdUnitCount = runtime[17].toInt()
                    reloadCpmThreshold = runtime[18].toDouble()
                    excludeCountry = runtime[19].split("_")
                    v3FixSwitch = runtime[20].split("_").map { it.toInt() }
                    timeToInitialize = runtime[21].toInt()
                    // Index 22 needs at least 23 fields. Otherwise otherSourceBucketChangeEligible
                    // keeps its prior value.
                    if (runtime.size > 22) {
                        otherSourceBucketChangeEligible = runtime[22].toInt()
                    }

                    // These runtimes are only read when there are more than 27 elements in the runtime string
                    if (runtime.size > 27) {
                        // The check above needs at least 28 fields. An entry with 24 to 27 fields
                        // therefore skips indices 23 to 26 entirely, even though they are present.
                        retryTimeGap = runtime[23].split("_").map { it.toInt() }
                        maxAvgRvPlacementDauDayForRv = runtime[24].split("_").map { it.toDouble() }
                        rvToItRatio = runtime[25].split("_").map { it.toDouble() }
                        // The literal "-1" clears the modifiers to an empty list. Any other value
                        // must split on "^" into two parts whose first part has at least two "_"
                        // integers, or an index exception is caught below.
                        localTimeFloorModifier = if (runtime[26] != "-1") {
                            val temp = runtime[26].split("@")
                            temp.map {
                                val temp2 = it.split("^")
                                val temp3 = temp2[0].split("_").map { x -> x.toInt() }
                                Pair(Pair(temp3[0], temp3[1]), temp2[1].toDouble())
                            }
                        } else {
                            emptyList()
                        }
                        reloadNotShownCooldown = runtime[27].toInt()
                    }

                    // At least 32 fields are needed. Indices 28 and 29 are applied directly, while
                    // 30 and 31 go through FeatureUtil validation first.
                    if (runtime.size > 31) {
                        doubleRequestFixSwitch = runtime[28].toInt()
                        v3_1FixSwitch = runtime[29].toInt()

                        // runtime[30] = minMemoryBucket, runtime[31] = maxInterstitialAdUnitsBucket
                        val parsedMinMemBuckets = FeatureUtil.parseAndValidateIntList(runtime[30], -1, true, "ITCachingV3:mib")
                        val parsedMaxAtBuckets = FeatureUtil.parseAndValidateIntList(runtime[31], 1, false, "ITCachingV3:mitib")

                        // Both bucket lists are replaced together or not at all. Their sizes must
                        // match, so, for example, three memory buckets with two ad unit buckets
                        // keeps the previous pair.
                        if (parsedMinMemBuckets != null && parsedMaxAtBuckets != null && parsedMinMemBuckets.size == parsedMaxAtBuckets.size) {
                            // Valid runtime - apply bucket values
                            minMemoryBucket = parsedMinMemBuckets
                            maxInterstitialAdUnitsBucket = parsedMaxAtBuckets
                        } else {
                            // Invalid runtime - keep defaults
                            Logger.e(
                                "Mediation: Max: Feature:",
                                "ITCachingV3: Invalid V3.3 bucket runtimes, using defaults"
                            )
                        }
                    }
                    // Each group of logs uses the same size checks as its parsing step, so only
                    // values read from this entry are logged, except the V3.3 bucket lines. Those
                    // print whatever values were kept.
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerEligibleDiff $payerEligibleDiff")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: minMemoryAvailable $minMemoryAvailable")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: maxInterstitialAdUnits $maxInterstitialAdUnits")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: adLoadedBuckets $adLoadedBuckets")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: priceHistImps $priceHistImps")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: floorSwitch $floorSwitch")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: bucketFloorMultiplier $bucketFloorMultiplier")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: bucketCeilMultiplier $bucketCeilMultiplier")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: bucketReloadCap $bucketReloadCap")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerEligibleDiffForVi $payerEligibleDiffForVi")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerEligibleDiffForRv $payerEligibleDiffForRv")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: minW2eDauDaysForRv $minW2eDauDaysForRv")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: maxAvgW2eDauDaysForRv $maxAvgW2eDauDaysForRv")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerMultiplierForRv $payerMultiplierForRv")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: minFloorSwitchForRv $minFloorSwitchForRv")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadAdUnits $reloadAdUnits")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadAdUnitCount $reloadAdUnitCount")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadCpmThreshold $reloadCpmThreshold")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: excludeCountry $excludeCountry")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: v3FixSwitch $v3FixSwitch")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: timeToInitialize $timeToInitialize")
                    if (runtime.size > 22) {
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: otherSourceBucketChangeEligible $otherSourceBucketChangeEligible")
                    }
                    if (runtime.size > 27) {
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: retryTimeGap $retryTimeGap")
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: maxAvgRvPlacementDauDayForRv $maxAvgRvPlacementDauDayForRv")
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: rvToItRatio $rvToItRatio")
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: localTimeFloorModifier $localTimeFloorModifier")
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadNotShownCooldown $reloadNotShownCooldown")
                    }
                    if (runtime.size > 31) {
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: doubleRequestFixSwitch $doubleRequestFixSwitch")
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: v3_1FixSwitch ${v3_1FixSwitch}")
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: minMemoryBucket ${minMemoryBucket}")
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: maxInterstitialAdUnitsBucket ${maxInterstitialAdUnitsBucket}")
                    }
                    // runtimeId was just set to a non-negative index, so this returns true.
                    return (runtimeId != -1)
                }
            }
        } catch (e: Exception) {
            // Any parse exception from the fields lands here, including number format and index
            // errors.
            Logger.e("Mediation: Max: Feature:", "ITCachingV3: Could not parse runtime of ITCachingV3", e)
            return false
        }
        // This is reached only when no entry was applied. It returns false on a fresh object, but
        // true if an earlier call had already set runtimeId.
        return runtimeId != -1
    }

    /**
     * Lists print in Kotlin's "[a, b]" form, so the output cannot be fed back into loadRuntime. It
     * omits runtimeId, otherSourceBucketChangeEligible and the values from indices 23 to 27.
     */
    override fun toString(): String {
        return "$payerEligibleDiff" +
                ":$minMemoryAvailable" +
                ":$maxInterstitialAdUnits" +
                ":$adLoadedBuckets" +
                ":$priceHistImps" +
                ":$floorSwitch" +
                ":$bucketFloorMultiplier" +
                ":$bucketCeilMultiplier" +
                ":$bucketReloadCap" +
                ":$payerEligibleDiffForVi" +
                ":$payerEligibleDiffForRv" +
                ":$minW2eDauDaysForRv" +
                ":$maxAvgW2eDauDaysForRv" +
                ":$payerMultiplierForRv" +
                ":$minFloorSwitchForRv" +
                ":$reloadAdUnits" +
                ":$reloadAdUnitCount" +
                ":$reloadCpmThreshold" +
                ":$excludeCountry" +
                ":$v3FixSwitch" +
                ":$timeToInitialize" +
                ":$doubleRequestFixSwitch" +
                ":$v3_1FixSwitch" +
                ":$minMemoryBucket" +
                ":$maxInterstitialAdUnitsBucket"
    }
}
