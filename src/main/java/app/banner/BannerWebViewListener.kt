package app.banner

/** What a banner web view tells its ad: shown, clicked. */
internal interface BannerWebViewListener {
    fun onAdDisplayed()
    fun onAdClicked()
}
