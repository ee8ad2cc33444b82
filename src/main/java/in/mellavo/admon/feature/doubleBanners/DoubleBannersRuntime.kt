/*
 * Parses a runtime config string into double-banner settings and exposes them through getters.
 * loadRuntimes splits the string into "##"-separated entries. It skips malformed entries and those
 * whose variant list does not make the user eligible, then applies the first remaining entry to
 * the fields. Until that succeeds, the getters return -1, -1, 0, 0 and false, and toString joins
 * the same values with colons.
 */
package `in`.mellavo.admon.feature.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class DoubleBannersRuntime
{
    // <dbv> = <doubleBanner_run_time_id>:<minDiff>:<additionalRefreshInterval>:<additionalReloadInterval>:<multipleBannersSwitch>
    // e.g. dbv = 1:5:0:0:false
    private var runtimeId : Int = -1
    private var minDiff : Int = -1
    private var additionalRefreshInterval: Int = 0
    private var additionalReloadInterval: Int = 0
    private var multipleBannersSwitch: Boolean = false

    // Returns false at the first field rejected by MediationUtil.isValidString, so one bad field
    // drops the whole entry.
    private fun areRuntimeStringsValid(strings: List<String>): Boolean
    {
        for(string: String in strings)
        {
            if(!MediationUtil.isValidString(string))
            {
                return false
            }
        }

        return true
    }

    // Returns true as soon as one entry has been applied, so later entries are never read. It
    // returns false for an invalid string, when no entry qualifies, or after a caught exception.
    // In those cases, values from an earlier successful call are kept.
    fun loadRuntimes(runtimeString: String): Boolean
    {
        if(!MediationUtil.isValidString(runtimeString))
        {
            return false
        }

        try
        {
            for((index, runtimeValStr) in runtimeString.split("##").withIndex())
            {
                val runtimeStrArray: List<String> = runtimeValStr.split(":")
                // An entry needs at least the variant, minDiff and interval fields; the fourth
                // field, the switch, is optional.
                if(runtimeStrArray.size < 3 || !areRuntimeStringsValid(runtimeStrArray))
                {
                    continue
                }

                // Variant ids are "_"-separated, e.g. "1_3" gives [1, 3]. Non-numeric parts become
                // null and are dropped before the eligibility check, so "1_x" checks only [1].
                val eligibleVariants: List<Int?> = runtimeStrArray[0].split("_").map { it.toIntOrNull() }
                if(eligibleVariants.isEmpty() || !FeatureUtil.isUserVariantEligible(2, eligibleVariants.filterNotNull()))
                {
                    Logger.d("Feature:", "doubleBanners: user not eligible for set ${index + 1}")
                    continue
                }
                // Zero-based entry index. The second field holds two "_"-separated values, e.g.
                // "5_10": payers get 5 and non-payers get 10; a missing value gives -1.
                runtimeId = index

                // first value applies to payers, second to non-payers
                minDiff = if(AdmonMediation.instance.applicationData.payerStatus) runtimeStrArray[1].split("_").map { it.toIntOrNull() }[0] ?: -1 else runtimeStrArray[1].split("_").map { it.toIntOrNull() }.getOrNull(1) ?: -1

                // "4@6" sets the refresh addition to 4 and the reload addition to 6. A non-numeric
                // part becomes 0, and a field without "@" leaves both values unchanged.
                val listMOD = runtimeStrArray[2].split("@").map { it.toIntOrNull() }
                if(listMOD.isNotEmpty() && listMOD.size >= 2)
                {
                    additionalRefreshInterval = listMOD[0] ?: 0
                    additionalReloadInterval = listMOD[1] ?: 0
                }

                if(runtimeStrArray.size >= 4)
                {
                    // Inverted flag: "0" turns the switch on, while any other number or a
                    // non-number gives false.
                    multipleBannersSwitch = (runtimeStrArray[3].toIntOrNull() ?: 1) == 0
                }

                Logger.d("Feature:", "doubleBanners: runtime: minDiff: $minDiff")
                Logger.d("Feature:", "doubleBanners: runtime: additionalRefreshInterval: $additionalRefreshInterval")
                Logger.d("Feature:", "doubleBanners: runtime: additionalReloadInterval: $additionalReloadInterval")
                Logger.d("Feature:", "doubleBanners: runtime: multipleBannersSwitch: $multipleBannersSwitch")

                return true
            }
        }
        catch (e: Exception)
        {
            // The exception is logged and the method falls through to return false.
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return false
    }

    fun getRuntimeId(): Int
    {
        return runtimeId
    }

    fun getMinDiff(): Int
    {
        return minDiff
    }

    fun getAdditionalRefreshInterval(): Int
    {
        return additionalRefreshInterval
    }

    fun getAdditionalReloadInterval(): Int
    {
        return additionalReloadInterval
    }

    fun getMultipleBannersSwitch(): Boolean
    {
        return multipleBannersSwitch
    }

    override fun toString(): String
    {
        return runtimeId.toString() + ":" + minDiff.toString() + ":" + additionalRefreshInterval.toString() + ":" + additionalReloadInterval.toString() + ":" + multipleBannersSwitch.toString()    // <dbv> = <doubleBanner_id>:<minDiff>:<additionalRefreshInterval>:<additionalReloadInterval>:<multipleBannersSwitch>
    }
}
