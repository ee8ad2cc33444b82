/*
 * Gives testers a dialog on the current settings activity that runs one of four mediation actions,
 * and returns fixed placement names through MediationTestingHelper. The dialog is built on the UI
 * thread, and the index of the item the tester picks selects the action. A single instance is
 * created on first access and reused after that.
 */
package `in`.mellavo.admon.automation

import android.app.AlertDialog

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings

class MediationTesting private constructor() {
     private fun handleDialogSelection(which: Int) {
        // The index follows the options array order in showMediationTestingPopup, so both lists
        // must change together.
        when (which) {
            0 -> AdmonMediation.instance.mediation.showMediationDebugger()
            1 -> AdmonMediation.instance.mediation.showInterstitial()
            2 -> AdmonMediation.instance.mediation.showRewardedVideo()
            3 -> AdmonMediation.instance.mediation.showBanner()
        }
    }

    fun showMediationTestingPopup() {
        val activity = AdmonMediationSettings.instance.activity
        // This throws a NullPointerException when no activity has been set in
        // AdmonMediationSettings.
        activity!!.runOnUiThread {
            val options = arrayOf("Show Debugger", "Show IT", "Show RV", "Show Banners")
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Mediation Testing")
            alertDialog.setItems(options) { _, which ->
                handleDialogSelection(which)
            }
            alertDialog.create().show()
        }
    }

    fun getPlacementNames(adType: String): Array<String> {
        return MediationTestingHelper.getPlacementNames(adType)
    }

    companion object {
        private var _instance: MediationTesting? = null
        val instance: MediationTesting
            get() {
                // The instance is created lazily on first access and then reused.
                if (_instance == null) {
                    _instance = MediationTesting()
                }
                return _instance!!
            }
    }
}
