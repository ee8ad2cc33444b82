package player

/** What the full-screen video player (ShowFullScreenVideo) tells the ad it plays. */
interface AdListener {
    fun onAdDisplayed()
    fun onAdImpression()
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onComplete()
    fun onMute()
    fun onUnmute()
    fun onSkip()
    fun onClick(isVideoClick: Boolean)
    fun onPrivacyIconClick()
    fun onCreativeView()
    fun onAdViewabilityGenerated()
    fun onError(errorCode: Int, errMsg: String)

    /** The player closed; [events] are the playback events it saw, with their times. */
    fun onTrackingEvents(events: List<Pair<Long, String>>)
}
