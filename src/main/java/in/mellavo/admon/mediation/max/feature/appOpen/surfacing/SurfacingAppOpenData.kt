package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

class SurfacingAppOpenData {

    var appOpenPuzzleGap = 0
    /**
     * Sampling rate the current tracking flag was rolled with. A changed rate forces a re-roll.
     */
    var appOpenTrackingFraction = 0.0
    var screenAfterAppPause = ""

    /**
     * contains app open tracking eligibility flag
     * -1 means not yet tracked in this session
     * 0 means not to track in this session
     * 1 means to track in this session
     */
    var appOpenTrackingFlag = -1
}
