/*
 * Logs mediation milestones under the "Health: Mediation:" tag and passes each one to the
 * mediation tracker. Integration results and computed ad units go through trackHealth.
 * Initialization instead goes through trackAd with a leading "health" argument. The two
 * checkAdUnitsComputed overloads share one event name but format their ad-unit slot differently.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

object MediationHealth {

    private const val EVENT_MEDIATION_INTEGRATION = "mediation_integration"
    private const val EVENT_MEDIATION_INIT = "mediation_init"
    private const val EVENT_MEDIATION_ADUNITS = "mediation_adunits"

    fun checkIntegration(adType: String, integrationStatus: Boolean) {
        Logger.d("Health: Mediation:", "Integration: $adType integrationStatus - $integrationStatus")
        AdmonMediation.instance.mediation.trackHealth(EVENT_MEDIATION_INTEGRATION, adType, integrationStatus.toString(), "", "")
    }

    fun checkInitialization(adType: String) {
        Logger.d("Health: Mediation:", "Initialization: $adType")
        // Unlike the other methods, this one uses trackAd, passing "health" before the event name
        // and filling the remaining slots after adType with empty strings.
        AdmonMediation.instance.mediation.trackAd("health", EVENT_MEDIATION_INIT, adType, "", "", "")
    }

    fun checkAdUnitsComputed(placementName: String, adUnitId: String) {
        Logger.d("Health: Mediation:", "AdUnitsComputed: $placementName adUnit - $adUnitId")
        AdmonMediation.instance.mediation.trackHealth(EVENT_MEDIATION_ADUNITS, placementName, adUnitId, "", "")
    }

    /**
     * Each id is followed by "@", so ["a", "b"] becomes "a@b@" with a trailing separator, and an
     * empty list sends "". The single-id overload sends the bare id, so receivers may see either
     * format under the same event.
     */
    fun checkAdUnitsComputed(placementName: String, adUnitIds: List<String>) {
        Logger.d("Health: Mediation:", "AdUnitsComputed: $placementName adUnit - $adUnitIds")
        val adUnitBuilder = StringBuilder()
        for (adUnit in adUnitIds) {
            adUnitBuilder.append(adUnit).append("@")
        }
        AdmonMediation.instance.mediation.trackHealth(EVENT_MEDIATION_ADUNITS, placementName, adUnitBuilder.toString(), "", "")
    }
}
