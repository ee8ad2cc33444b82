package `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ConfirmedClickModel {
    var bannerUnClickable: Int = 0
        private set

    // one value for payers and one for non-payers is read from the runtime
    var minDiff: Int = 0
        private set

    var impsDay: List<Int> = listOf(50, 7)
        private set

    var networkThreshold: Map<String, Double> = hashMapOf()
        private set

    var alternateAdUnit: String = ""
        private set

    var trackingFraction: Double = 1.0
        private set

    // gets loaded when loadRuntime is called
    private var runtimeId: Int = -1 // -1 means no runtime is loaded

    /**
     * Loads runtime from runtime string. Runtimes are separated by "##" and have the following format.
     * If variant is in inited_at_variant_to_apply then corresponding runtime is applied with variant id runtimeId
     *
     * "inited_at_variant_to_apply:min_diff:imps_day@imps_day:network_threshold@network_threshold:banner_unclickable:is_alternate_au@alternate_au:tracking_fraction"
     *
     * @param runtimeString
     */
    fun loadRuntime(runtimeString: String): Boolean {
        if (!MediationUtil.isValidString(runtimeString)) {
            return false
        }
        try {
            val runtimeStrings = runtimeString.split("##")
            for ((runtime_id, runtimeEntry) in runtimeStrings.withIndex()) {
                val runtimeData = runtimeEntry.split(":")
                // A short entry ends the whole load with false, even if a later entry would match.
                // Entries after a match are never checked.
                if (runtimeData.size < 7){
                    return false
                }
                //inited at variants at index 0
                val variantList = if (runtimeData[0].contains("_")) runtimeData[0].split("_") else listOf(runtimeData[0])

                // variant is found then break and use it runtime
                if(variantList.map { it.toInt() }.contains(AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant)){
                    // note runtime id is stored in runtimeId for future use
                    runtimeId = runtime_id

                    // payer status index is 1 for non payer and 0 for payer
                    val payerStatusIndex = if( !AdmonMediation.instance.applicationData.payerStatus) 1 else 0

                    // min diff can have two values, one for payer and one for non-payer
                    val minDiff_ = if(runtimeData[1].contains("_")) runtimeData[1].split("_") else listOf(runtimeData[1])
                    // Index 0 holds the payer value and index 1 the non-payer value, so "20_40"
                    // gives 20 to payers and 40 to others. A single value serves only payers; for
                    // a non-payer it throws, and the load returns false.
                    minDiff = minDiff_.map{ it.toInt() }[payerStatusIndex]

                    // Fields are assigned one at a time. A parse error from here on leaves
                    // runtimeId and the earlier fields already updated, even though false is
                    // returned.
                    impsDay = runtimeData[2].split("@").map { it.toInt() }

                    // network_threshold is a map of network to threshold
                    networkThreshold = runtimeData[3].split("@").associate {
                        // Each pair is "name_value". Text after a second "_" is dropped, and a
                        // repeated name keeps its last value.
                        val networkData = it.split("_")
                        networkData[0] to networkData[1].toDouble()
                    }

                    bannerUnClickable = runtimeData[4].toInt()

                    // "0" or "1@alternate_au"
                    val alternateAdUnitElement = runtimeData[5].split("@")
                    // if first element is 1, then use the alternate au. Here we do not check for payer
                    if(alternateAdUnitElement.size > 1 && alternateAdUnitElement[0]=="1") alternateAdUnit = alternateAdUnitElement[1]

                    trackingFraction = runtimeData[6].toDouble()

                    Logger.d("Feature:", "ConfirmedClick: minDiff: $minDiff")
                    Logger.d("Feature:", "ConfirmedClick: impsDay: $impsDay")
                    Logger.d("Feature:", "ConfirmedClick: networkThreshold: $networkThreshold")
                    Logger.d("Feature:", "ConfirmedClick: bannerUnClickable: $bannerUnClickable")
                    Logger.d("Feature:", "ConfirmedClick: alternateAdUnit: $alternateAdUnit")
                    Logger.d("Feature:", "ConfirmedClick: trackingFraction: $trackingFraction")

                    break
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "ConfirmedClick: exception in loading runtime", e)
            return false
        }
        return runtimeId != -1 // runtime is loaded only if runtimeId is not -1
    }
}
