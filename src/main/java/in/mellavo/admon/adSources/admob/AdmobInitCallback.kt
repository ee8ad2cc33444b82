/*
 * Forwards completion of the Google ads SDK startup to the decision maker, passing the fixed value
 * 5.
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker

class AdmobInitCallback(private val decisionMaker: MultiMediationDecisionMaker) :
    MediationInitCallback {
    override fun onInitialized() {
        decisionMaker.onMediationSdkInitialized(5)
    }
}
