package `in`.mellavo.admon.mediation.max

import com.applovin.mediation.MaxError
import `in`.mellavo.admon.AdmonMediation

/*
* A MAX controller for Flutter that forwards ad request starts and load failures to the MaxController.
* */

object AndroidMaxFlutterController : AndroidMaxController() {
    /**
     * Throws if the decision maker or its MAX controller is unset, so these callbacks must only
     * arrive after mediation setup.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onFlutterAdLoadFailed(
            adUnitId,
            createMaxErrorInfo(error)
        )
    }

    override fun onAdRequestStarted(adUnitId: String) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onFlutterAdRequestStarted(
            adUnitId
        )
    }
}
