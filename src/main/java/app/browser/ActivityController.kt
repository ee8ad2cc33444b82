package app.browser

/** What a presented ad screen may do outside itself: browsers, other apps, share, calendar, pictures. */
interface ActivityController {
    fun storePicture(url: String)
    fun openOutsideApplication(url: String)
    fun showToast(messageResId: Int)
    fun draraTixBrowserClosed()
    suspend fun processUrl(url: String)
    fun createCalendarEvent(data: String)
    fun resetPresented()
    fun openShareSheet(data: String)
    fun showDraraTixBrowser(viewModelIdentifier: String)
    fun showPlatformBrowser(url: String)
}
