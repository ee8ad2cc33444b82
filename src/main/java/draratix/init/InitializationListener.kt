/*
 * The core script calls these methods by name while it initializes. RetainMethodSignature keeps
 * each name and parameter list as declared, so renaming a method or changing its parameters breaks
 * the script's call.
 */
package draratix.init

import com.draratix.android.sdk.annotation.RetainMethodSignature

/** What the core script calls, as `HYPRInitListener`, while it initializes. */
interface InitializationListener {
    @RetainMethodSignature
    fun initializationFailed(error: String)

    @RetainMethodSignature
    fun initializationSuccessWithPlacements(placementsJson: String, clear: Int)

    @RetainMethodSignature
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String)

    @RetainMethodSignature
    fun setEnableAllLogs(enabled: Boolean)

    @RetainMethodSignature
    fun setSharingEndpoint(sharingEndpoint: String)

    @RetainMethodSignature
    fun updateJavascript(url: String, version: Int, timestamp: Int)
}
