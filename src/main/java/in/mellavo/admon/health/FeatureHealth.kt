/*
 * Logs feature eligibility and runtime outcomes under the "Health: Feature:" tag and passes each
 * one to trackHealth, with the feature name first and three detail strings after it. The Boolean
 * eligibility overload turns its flag into "true" or "false" and delegates to the String overload,
 * so both forms produce the same event shape. The String form also lets callers report statuses
 * that are not plain booleans.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

object FeatureHealth {

    private const val EVENT_FEATURE_ELIGIBILITY = "feature_eligibility"
    private const val EVENT_FEATURE_RUNTIME = "feature_runtime"

    fun checkEligibility(featureName: String, eligible: Boolean, eligibilityReason: String, eligibilityReasonValue: String) {
        checkEligibility(featureName, eligible.toString(), eligibilityReason, eligibilityReasonValue)
    }

    fun checkEligibility(featureName: String, eligibilityStatus: String, eligibilityReason: String, eligibilityReasonValue: String) {
        Logger.d("Health: Feature:", "Eligibility: $featureName eligibilityStatus: $eligibilityStatus eligibilityReason: $eligibilityReason eligibilityReasonValue: $eligibilityReasonValue")
        AdmonMediation.instance.mediation.trackHealth(EVENT_FEATURE_ELIGIBILITY, featureName, eligibilityStatus, eligibilityReason, eligibilityReasonValue)
    }

    fun checkRuntime(featureName: String, runtimeStatus: Boolean, runtimeReceived: String, runtimeUsed: String) {
        Logger.d("Health: Feature:", "Runtime: $featureName runtimeStatus: $runtimeStatus runtimeReceived: $runtimeReceived runtimeUsed: $runtimeUsed")
        // The runtime flag is sent as its text form "true" or "false" in the second slot, followed
        // by the received and used values exactly as the caller passed them.
        AdmonMediation.instance.mediation.trackHealth(EVENT_FEATURE_RUNTIME, featureName, runtimeStatus.toString(), runtimeReceived, runtimeUsed)
    }
}
