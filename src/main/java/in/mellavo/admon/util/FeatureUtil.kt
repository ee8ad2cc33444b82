/*
 * Checks whether the current user qualifies for a feature by comparing config values with the
 * calendar day, payer status, puzzle count and active ad variant held by AdmonMediation.instance.
 * Two-slot lists keep the payer value at index 0 and the non-payer value at index 1.
 * parseAndValidateIntList builds such lists from underscore-separated strings and gives null when
 * any part is malformed.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object FeatureUtil {

    // Returns the index of the highest bucket whose start day the user's calendar day has reached, or 0
    fun getCohortBucketIndex(cohortBuckets: List<Int>): Int {
        val calendarDay = AdmonMediation.instance.applicationData.calendarDay
        // Scanning from the end finds the highest match: buckets [0, 7, 30] with day 10 skip 30
        // and return 1. An empty list, or a day below every start, also gives 0.
        for (i in cohortBuckets.indices.reversed()) {
            if (calendarDay >= cohortBuckets[i]) {
                return i
            }
        }
        return 0
    }

    fun isPayerEligibleDiffEligible(payerEligibleDiff: List<Int>): Boolean {
        if (MediationUtil.isValidList(payerEligibleDiff).not() || payerEligibleDiff.size < 2) {
            return false
        }
        // Payers read slot 0 and non-payers slot 1. With [3, -1] a payer qualifies from day 3 and
        // a non-payer never does, because a negative entry disables its slot.
        val index = if (!AdmonMediation.instance.applicationData.payerStatus) 1 else 0
        return (payerEligibleDiff[index] >= 0) && isUserCalendarDayEligible(payerEligibleDiff[index])
    }

    fun isUserCalendarDayEligible(day: Int): Boolean {
        return (AdmonMediation.instance.applicationData.calendarDay >= day)
    }

    fun isUserPayerFlagEligible(payerFlag: List<Int>): Boolean {
        if (MediationUtil.isValidList(payerFlag).not() || payerFlag.size < 2) {
            return false
        }
        return if (AdmonMediation.instance.applicationData.payerStatus) {
            // Only the value 1 enables a slot, so [1, 0] lets payers through and blocks
            // non-payers.
            payerFlag[0] == 1
        } else {
            payerFlag[1] == 1
        }
    }

    fun isUserPuzzleNumEligible(puzzleNum: Int): Boolean {
        return AdmonMediation.instance.applicationData.puzzle >= puzzleNum
    }

    // type: 1 = interstitial, 2 = banner, 3 = rewarded
    fun isUserVariantEligible(type: Int, eligibleVariants: List<Int>): Boolean {
        val mediation = AdmonMediation.instance.mediation

        val pVariant = when(type) {
            1 -> {
                if (mediation.getIsMultiMediationEnabled()) {
                    // A missing decision maker or controller yields -1, so the user matches only
                    // if -1 is listed.
                    mediation.multiMediationDecisionMaker?.interstitialController?.variant ?: -1
                } else {
                    mediation.mediationConfig.interstitialVariant
                }
            }
            2 -> {
                if (mediation.getIsMultiMediationEnabled()) {
                    mediation.multiMediationDecisionMaker?.bannerController?.getVariant() ?: -1
                } else {
                    mediation.mediationConfig.bannerVariant
                }
            }
            3 -> {
                if (mediation.getIsMultiMediationEnabled()) {
                    mediation.multiMediationDecisionMaker?.rewardedController?.variant ?: -1
                } else {
                    mediation.mediationConfig.videoVariant
                }
            }
            else -> {
                // Any other type yields 0, which matches only lists that contain 0.
                0
            }
        }

        return eligibleVariants.contains(pVariant)
    }

    fun parseAndValidateIntList(
        data: String,
        minValue: Int,
        validate: Boolean,
        logPrefix: String
    ): List<Int>? {
        val parts = data.split("_")
        val intList = mutableListOf<Int>()

        for (part in parts) {
            try {
                // Trim allows spaces around parts. An empty string or a doubled underscore gives
                // an empty part, so toInt throws and the whole result is null.
                val value = part.trim().toInt()
                if (value < minValue) {
                    Logger.d(
                        "Mediation: Max: Feature:",
                        "FeatureUtil: $logPrefix: invalid value (< $minValue): $value"
                    )
                    return null
                }
                intList.add(value)
            } catch (e: NumberFormatException) {
                Logger.d(
                    "Mediation: Max: Feature:",
                    "FeatureUtil: $logPrefix: invalid format: $part"
                )
                return null
            }
        }

        if (validate) {
            val sortedList = intList.sorted()
            // Matching the sorted copy, together with the duplicate check, means strictly
            // ascending order. -1 passes only as the sole element, so "-1" is kept and "-1_5" is
            // rejected, and -1 gets this far only when minValue is at most -1.
            val isSorted = intList == sortedList
            val hasDuplicates = intList.size != intList.toSet().size
            val hasInvalidMinusOne = sortedList.size > 1 && sortedList[0] == -1

            if (!isSorted || hasDuplicates || hasInvalidMinusOne) {
                Logger.d(
                    "Mediation: Max: Feature:",
                    "FeatureUtil: $logPrefix: not sorted in strictly ascending order or -1 is present when bucket size > 1: $intList"
                )
                return null
            }
        }
        return intList
    }
}
