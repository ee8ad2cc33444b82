/*
 * Relays each full-screen lifecycle callback to whatever listener the launcher holds when the
 * event fires, so a listener assigned after launch still gets later events.
 */
package app.rtb.loader

import fullscreen.StaticAdListener

/**
 * Forwards [StaticAdListener] lifecycle callbacks set on
 * [tech.jalvalor.cracklertbsdk.ShowFullScreenStatic] to the listener held on
 * the [FullScreenLauncher].
 */
class FullScreenListenerForwarder(
    private val launcher: FullScreenLauncher
) : StaticAdListener {
    override fun onAdDismissed() {
        // If the launcher has no listener set, the event is dropped rather than queued.
        launcher.listener?.onAdDismissed()
    }

    override fun onError(errorCode: Int, errMsg: String) {
        launcher.listener?.onError(errorCode, errMsg)
    }

    override fun onAdClicked() {
        launcher.listener?.onAdClicked()
    }

    override fun onAdDisplayed() {
        launcher.listener?.onAdDisplayed()
    }

    override fun onAdViewabilityGenerated() {
        launcher.listener?.onAdViewabilityGenerated()
    }
}
