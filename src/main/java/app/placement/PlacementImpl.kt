/*
 * Handles one named placement. It asks the core script to load its ad and starts the full-screen
 * show, and each step runs only once the SDK state is INITIALIZATION_COMPLETE.
 */
package app.placement

import app.scripts.SdkSingleton
import app.scripts.ShowFullscreenAdJob
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.utility.DraraTixLog

class PlacementImpl(
    val id: PlacementID,
    override val type: PlacementType,
    override val name: String,
) : Placement {

    override var placementListener: PlacementListener? = null
    var adAvailable = false

    override fun isAdAvailable(): Boolean = adAvailable

    override fun loadAd() {
        val controller = SdkSingleton.controller
        // With no controller, the safe call gives a null state, which also fails the check, so
        // controller is non-null below.
        if (type == PlacementType.INVALID || controller?.state != DraraTixState.INITIALIZATION_COMPLETE) {
            DraraTixLog.e("Placement", "Placement $name cannot load: invalid or SDK not initialized")
            placementListener?.onAdNotAvailable(this)
            return
        }
        // The id's text goes into the script call, so id 42 gives
        // HYPRPlacementController.loadAd('42');.
        controller.module.jsEngine.evaluate("HYPRPlacementController.loadAd('$id');")
    }

    /** Without a loaded ad the core script shows the no-offers screen. */
    override fun showAd() {
        val controller = SdkSingleton.controller
        if (controller?.state != DraraTixState.INITIALIZATION_COMPLETE) {
            placementListener?.onAdDisplayError(this, "DraraTix is not initialized")
            return
        }
        // Cleared before the show, so isAdAvailable returns false until the controller's
        // adAvailable sets it again.
        adAvailable = false
        ShowFullscreenAdJob(controller, this).run()
    }
}
