/*
 * Waits initDelay seconds, then restores the saved request counter, which restarts at 1 in the
 * day's first session. It initializes the networks and flags them complete, then launches the
 * initial request in the given scope.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Initialize networks after a delay
 */
suspend fun PbAdModel.initializeAfterDelay(scope: CoroutineScope) {
    delay(runtimes!!.initDelay * 1000L)

    // The key includes the ad type, so each type keeps its own counter.
    val restoredRequestId = DataBaseHelper.getFromSettings("PB_RID_$mediationAdType")
    if (!restoredRequestId.isNullOrEmpty()) {
        requestId = restoredRequestId.toInt()
    }

    if (AdmonMediation.instance.applicationData.sessionNumOfTheDay == 1) {
        requestId = 1
    }

    initializeNetworks()
    networkInitCompleted = true
    Logger.d("PostBid:", "$mediationAdType: Network Initialization complete.")

    initialRequestWaitJob = scope.launch {
        sendInitialRequest()
    }
}
