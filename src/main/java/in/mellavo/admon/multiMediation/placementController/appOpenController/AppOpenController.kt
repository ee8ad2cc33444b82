/*
 * Records in the shared mediation data that the screen shown after an app pause was an app-open
 * ad, once such an ad has been displayed.
 */
package `in`.mellavo.admon.multiMediation.placementController.appOpenController

import `in`.mellavo.admon.AdmonMediation

class AppOpenController {

   fun onAdDisplayed(){
      var mediation =  AdmonMediation.instance.mediation
      var mediationData = mediation.mediationData
      mediationData.screenAfterAppPause = "appOpen"
   }

   fun onAdDisplayFailed(error: String) {}

   fun onAdHidden() {}

   fun setFlagsForAppOpenAds(
           itCompareSwitch: String,
           backFillSwitch: String,
           itMultiplier: String
   ) : Boolean {
      return true
   }

}
