/*
 * When the SDK reports initialization, onInitialized starts the MaxMediationAPS singleton and then
 * notifies the decision maker with source 1.
 */
package `in`.mellavo.admon.adSources.max

import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker

public class MaxInitCallback( decisionMaker : MultiMediationDecisionMaker) {
    private val decisionMaker = decisionMaker
    fun onInitialized(){
        MaxMediationAPS.getInstance().init()
        decisionMaker.onMediationSdkInitialized(1)
    }
}
