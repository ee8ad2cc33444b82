/*
 * Feature-level callback interface whose members mostly receive string payloads. Implementers must
 * supply showAdOnInactivityToaster and showScreenTransitionAdBreakScreen; every other member
 * defaults to a no-op.
 */
package `in`.mellavo.admon.callbacks

interface FeatureListeners {

    fun onP2EITAdReady() {}

    fun showAdOnInactivityToaster(duration: Int, minVisibleDuration: Int)

    fun updateAutoSurfacingEligibilityForBrightSdk(data: String) {}

    fun onW2eLadderSessionUpdated(data: String) {}

    fun onMysteryBoxSessionUpdated(data: String) {}

    fun onW2eLadderSaveNotificationData(notificationData: String) {}

    /**
     * This has no default body, so each implementer must handle it.
     */
    fun showScreenTransitionAdBreakScreen(configId:Int,loadTime:Int,json:String)

    fun rvCoolDownPayersData(data:String){}

    fun rvAfterRewardData(data:String){}
}
