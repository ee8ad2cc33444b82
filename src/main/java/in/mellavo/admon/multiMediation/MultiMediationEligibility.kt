/*
 * Decides whether multi-mediation is on for the current user and which mediation codes it may use.
 * loadRuntimesAndCheckEligible picks a runtime string by experiment variant and passes it to
 * loadRuntimes. loadRuntimes parses that string into the shared fields: the eligible mediation
 * list, disabled countries, minimum memory and a phase cutoff. It then applies country, memory and
 * phase gates to those fields. getDefaultAdUnitName and isAdUnitMediationEligible read the same
 * list, so until loadRuntimes succeeds they see the default AM and MX list. All callers share one
 * lazily created instance.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/*
Runtime string format (parts separated by ':'):
defaultMediations:sources:disabledCountries:minMemoryAvailable:userPhaseToTurnOffMultiMed

defaultMediations and disabledCountries are '_' separated lists.
sources is a '|' separated list of
installSource@payerMinDay_payerMaxDay&nonPayerMinDay_nonPayerMaxDay@mediations
 */
class MultiMediationEligibility private constructor() {
    /**
     * When true, checkIsMultiMediationEnabled returns the cached isMultiMediationEligible without
     * reading settings again.
     */
    private var eligibilityChecked = false

    /**
     * Holds the last result read from the stored settings flag by checkIsMultiMediationEnabled.
     */
    private var isMultiMediationEligible = false

    // Default is AM_MX
    private var eligibleMediation: MutableList<String> = mutableListOf("AM", "MX")

    /**
     * Compared against the lowercased country code, so entries only match if written in lowercase;
     * the entries "-1" and "1" act as switches in loadRuntimesAndCheckEligible rather than country
     * codes.
     */
    private var disabledCountries: MutableList<String> = mutableListOf()

    /**
     * Compared against DeviceUtil.getAvailableMemory(); with -1, any non-negative reading passes
     * the gate.
     */
    private var minMemoryAvailable = -1 // -1 as no values defined

    /**
     * When not -1, users whose currentPhase is at or above this value are excluded.
     */
    private var userPhaseToTurnOffMultiMed = -1 // -1 as no value defined


    /**
     * Returns the current list object; loadRuntimes replaces the field with a new list instead of
     * mutating it, so a reference taken earlier keeps the older contents.
     */
    val eligibleMediationList: List<String>
        get() = eligibleMediation

    /**
     * The experiment key depends on dtBuild(); 0 means control, and 1 to 3 select which runtime
     * string loadRuntimesAndCheckEligible reads.
     */
    val userMultiMedVariant: Int
        get() =
            if (AdmonMediation.instance.admonConfig.dtBuild())
                AdmonMediation.instance.admonConfig
                    .getExperimentVariant("admon_multi_mediation_dt_v2")
            else
                AdmonMediation.instance.admonConfig
                    .getExperimentVariant("admon_multi_mediation_v2")


    /**
     * Reads the stored settings value and treats only the exact string "1" as enabled; any other
     * value, including null, yields false.
     */
    fun checkIsMultiMediationEnabled(): Boolean {
        if (eligibilityChecked){
            return isMultiMediationEligible
        }

        isMultiMediationEligible = DataBaseHelper.getFromSettings("multi_mediation_flag") == "1"
        return isMultiMediationEligible
    }

    //Default is AM
    fun getDefaultAdUnitName(mediationFlag: Int): String {
        try {
            // Only the first eligible entry sets the prefix, matched case-insensitively and
            // limited to LP, MX or AM; e.g. ["mx","am"] gives "MX", and ["XY"] or an empty list
            // gives "AM".
            var mediationPrefix = "AM"
            if (eligibleMediation.isNotEmpty()) {
                mediationPrefix = when(eligibleMediation[0].uppercase()){
                    "LP" ->  "LP"
                    "MX" -> "MX"
                    "AM" -> "AM"
                    else -> "AM"
                }
            }

            // The flag picks the suffix: 1 gives IT0, 2 BN0, 3 RV0 and 4 AO0, so ["MX"] with flag
            // 2 returns "MXBN0"; any other flag falls through and returns an empty string.
            if (mediationFlag == 1){
                return "${mediationPrefix}IT0"
            }else if (mediationFlag == 2){
                return "${mediationPrefix}BN0"
            } else if (mediationFlag == 3 ){
                return "${mediationPrefix}RV0"
            }else if (mediationFlag == 4 ){
                return "${mediationPrefix}AO0"
            }


        }catch (ex:Exception){
            Logger.e("MultiMediation:", "Exception in multimediation", ex)
        }

        return ""
    }

    /**
     * The ad unit's mediation code is uppercased but list entries are kept as parsed, so only
     * uppercase runtime entries can ever match.
     */
    fun isAdUnitMediationEligible(adUnitName: String): Boolean{
        val adUnitMediation = MediationUtil.getMediationCodeForAdUnitName(adUnitName)

        // AdUnitName -> MX -> eligibility = AM bid_ad -> MX
        // AdUnitName -> LP -> eligibility = AM bid_ad -> MX -> LP

        return eligibleMediation.contains(
            adUnitMediation.uppercase())

    }

    /**
     * Example: "AM_MX:organic@0_30&3_10@AM_LP:in_br:2048:5" for a non-payer organic user on day 5
     * matches the non-payer range 3 to 10, giving list [AM, LP], disabled [in, br], minMemory 2048
     * and cutoff phase 5. Fewer than two ':' parts, or a blank string, returns false with nothing
     * changed.
     */
    fun loadRuntimes(runtimesString: String): Boolean {
        try {
            if (runtimesString.isBlank()) {
                return false
            }

            val mediationStringParts: List<String> = runtimesString.split(":")

            if (mediationStringParts.size < 2) {
                return false
            }

            // An empty first part keeps whatever list is already set, whether the default or one
            // from an earlier call.
            if (mediationStringParts[0].isNotEmpty()){
                eligibleMediation = mediationStringParts[0].split("_").toMutableList()
            }

            Logger.d("MultiMediation:", "eligibility: default mediation list: " +
                    eligibleMediation)

            // Failures in source parsing, such as a non-numeric day, are caught here and logged.
            // Parsing then goes on to the remaining parts, keeping whatever list was set before
            // the failure.
            try {
                val userInstallSource: String =
                    AdmonMediation.instance.admonConfig.installSource()
                val isPayer: Boolean =
                    AdmonMediation.instance.applicationData.payerStatus
                val userAge: Int = AdmonMediation.instance.applicationData.calendarDay

                // Checking if the current user is eligible for multiMediation
                if (mediationStringParts[1].isNotEmpty()) {
                    val sourceString: List<String> = mediationStringParts[1].split("|").toMutableList()

                    // Malformed entries are skipped, and the break below means the first fully
                    // matching source wins; later sources are ignored.
                    for (currentSource in sourceString) {

                        Logger.d("MultiMediation:", "eligibility: " +
                                "checking single source " + currentSource)

                        val parsedSourceString: List<String> = currentSource.split("@")

                        if (parsedSourceString.size != 3) {
                            continue
                        }

                        Logger.d("MultiMediation:", "eligibility: " +
                                "userInstallSource:" + userInstallSource + " currentSource " +
                                parsedSourceString[0]
                        )
                        // Install sources are compared case-insensitively.
                        if (parsedSourceString[0].lowercase() == userInstallSource.lowercase()) {

                            Logger.d("MultiMediation:", "eligibility: " +
                                    "userInstallSource:" + userInstallSource +
                                    " valid for " + sourceString
                            )
                            // Source is matching with user source
                            val sourceParameters: List<String> = parsedSourceString[1].split("&")
                            // The middle section must split on '&' into exactly two ranges: the
                            // payer range first and the non-payer range second.
                            if (sourceParameters.size != 2) {
                                continue
                            }

                            var phasePair: List<String>
                            if (isPayer) {
                                // isPayer
                                phasePair = sourceParameters[0].split("_")
                            } else {
                                // Not payer
                                phasePair = sourceParameters[1].split("_")
                            }

                            // The range bounds are inclusive, so "0_7" accepts calendarDay 7 and
                            // skips day 8; a non-numeric bound throws into the inner catch.
                            if (phasePair.size != 2) {
                                continue
                            }

                            // userAge check
                            if (userAge < phasePair[0].toInt() || userAge > phasePair[1].toInt()) {
                                continue
                            }


                            Logger.d("MultiMediation:", "eligibility: " +
                                    "userInstallSource: " + sourceString + ", All checks " +
                                    "passed, assigning mediation list")
                            // Overwrites the default list with this source's list; e.g. "AM_LP"
                            // becomes [AM, LP].
                            eligibleMediation = parsedSourceString[2].split("_").toMutableList()

                            break
                        }
                    }
                }


            }catch (ex:Exception){
                Logger.e("MultiMediation:", "Exception in multimediation", ex)
            }


            // Parts three to five are optional and only overwrite their field when non-empty. A
            // non-numeric memory or phase value throws to the outer catch, which returns false
            // after the earlier fields have already been changed.
            if (mediationStringParts.size >= 3){
                // Contains disabled Countries
                if (mediationStringParts[2].isNotEmpty()) {
                    disabledCountries = mediationStringParts[2].split("_").toMutableList()
                }

            }

            if (mediationStringParts.size >= 4){
                // Minimum ram required
                if (mediationStringParts[3].isNotEmpty()) {
                    minMemoryAvailable = mediationStringParts[3].toInt()
                }

            }

            // When user phase to turn off multi mediation
            if (mediationStringParts.size >= 5){

                if (mediationStringParts[4].isNotEmpty()) {
                    userPhaseToTurnOffMultiMed = mediationStringParts[4].toInt()
                }

            }


            Logger.d("MultiMediation:", "ELIGIBILITY: Final mediation list: " +
                    eligibleMediation)

            Logger.d("MultiMediation:", "ELIGIBILITY: disabled countries" +
                    " list: " + disabledCountries)

            Logger.d("MultiMediation:", "ELIGIBILITY: " +
                    "minMemoryAvailable : " + minMemoryAvailable)

            Logger.d("MultiMediation:", "ELIGIBILITY: " +
                    "userPhaseToTurnOffMultiMed : " + userPhaseToTurnOffMultiMed)



            return true
        }catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception in multimediation", ex)
            return false
        }
    }

    /**
     * The gates run in order: variant, runtime load, country blacklist, US-only switch, memory,
     * phase. The first failing gate returns false, and any exception also returns false.
     */
    fun loadRuntimesAndCheckEligible(): Boolean {
        try {
            // Checking if the user is in control, need to return as no need to check other conditions
            val userMultiMedVariant: Int = userMultiMedVariant
            if (userMultiMedVariant == 0) {
                Logger.d("MultiMediation:",
                    "eligibility: user in control, returning..")
                return false
            }

            var eligibilityRuntimeString = ""

            // A variant outside 1 to 3 leaves the string empty, which returns false below.
            when (userMultiMedVariant) {
                1 -> eligibilityRuntimeString = AdmonMediation.instance.admonConfig.getRuntime(
                    "admon_multimed_var1"
                )
                2 -> eligibilityRuntimeString = AdmonMediation.instance.admonConfig.getRuntime(
                    "admon_multimed_var2"
                )
                3 -> eligibilityRuntimeString = AdmonMediation.instance.admonConfig.getRuntime(
                    "admon_multimed_var3"
                )
            }

            Logger.d("MultiMediation:",
                "eligibility: runtime string is: $eligibilityRuntimeString")

            if (eligibilityRuntimeString.isEmpty()) {
                return false
            }

            val loadRuntimesProperly = loadRuntimes(eligibilityRuntimeString)

            if (!loadRuntimesProperly) {
                Logger.d("MultiMediation:",
                    "eligibility: load runtime failure, returning..")
                return false
            }


            val userCountry: String = AdmonMediation.instance.admonConfig.countryCode().lowercase()

            val availableMemory = DeviceUtil.getAvailableMemory()
            // Unless disabledCountries contains "-1", a user whose lowercased country appears in
            // the list is rejected. Separately, an entry "1" rejects everyone outside "us", e.g.
            // country "IN" becomes "in" and fails.
            Logger.d("MultiMediation:",
                "eligibility: checking country: $userCountry, memoryAvailable: $availableMemory")

            // Check if user belongs to the disabled country
            if (!disabledCountries.contains("-1") && disabledCountries
                    .contains(
                        AdmonMediation.instance.admonConfig.countryCode().lowercase()
                    )
            ) {
                Logger.d("MultiMediation:",
                    "eligibility: user belongs to disabled countries, returning..")
                return false
            }

            // Only US users are eligible
            if (disabledCountries.contains("1")
                &&  AdmonMediation.instance.admonConfig.countryCode().lowercase() != "us") {
                Logger.d("MultiMediation:",
                    "eligibility: only US country eligible, user not present in US.")
                return false
            }

            // Min memory required
            if (minMemoryAvailable > DeviceUtil.getAvailableMemory()) {
                // Reached when the runtime minimum exceeds the current reading; with the default
                // -1 this happens only if the reading itself is below -1.
                Logger.d("MultiMediation:",
                    "eligibility: available memory is less than minEligible memory")
                return false
            }

            // Example: with cutoff 5, currentPhase 5 or higher disables multi-mediation, while
            // phase 4 passes.
            val currentPhase: Int = AdmonMediation.instance.applicationData.currentPhase
            if (userPhaseToTurnOffMultiMed != -1 && currentPhase >= userPhaseToTurnOffMultiMed) {
                Logger.d("MultiMediation:",
                    "eligibility: user phase for limited adTypes greater than " + userPhaseToTurnOffMultiMed)
                return false
            }


            Logger.d("MultiMediation:", "eligibility: All checks passed, " +
                    "MultiMediation Enabled.")
            return true
        }catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception in multimediation", ex)
            return false
        }
    }

    companion object {
        /**
         * Created on first access of instance; the constructor is private, so every caller shares
         * this one object and its parsed state.
         */
        private var multiMediationEligibility: MultiMediationEligibility? = null

        val instance: MultiMediationEligibility
            get() {
                if (multiMediationEligibility == null) {
                    multiMediationEligibility = MultiMediationEligibility()
                }
                return multiMediationEligibility!!
            }
    }
}
