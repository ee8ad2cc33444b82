package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.delay

/**
 * Send the session's first request after a 5 second wait
 */
suspend fun PbAdModel.sendInitialRequest() {
    delay(5000)
    // Skip if isSessionFirstRequest is false by the end of the wait.
    if (!isSessionFirstRequest) return

    sendingFreshRequest = true
    checkAndSendPostBidRequest()
    Logger.d("PostBid:", "$mediationAdType: Initial request sending to network complete.")
}
