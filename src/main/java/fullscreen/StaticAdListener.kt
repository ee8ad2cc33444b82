package fullscreen

/** What the full-screen HTML ad (ShowFullScreenStatic) tells the ad it shows. */
interface StaticAdListener {
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdDismissed()
    fun onAdViewabilityGenerated()
    fun onError(errorCode: Int, errMsg: String)
}
