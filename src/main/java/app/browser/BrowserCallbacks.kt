/*
 * Declares what the in-app browser's view model drives on its screen: navigation button state,
 * header, errors and load notices, closing, and hand-offs to sharing, calendar, pictures,
 * permissions and outside apps.
 */
package app.browser

/** What the in-app browser's view model asks of the browser screen. */
interface BrowserCallbacks {
    fun captureImage()
    fun closeBrowser()
    fun createCalendarEvent(data: String)
    fun displayError(message: String)
    fun openOutsideApplication(url: String)
    fun openShareSheet(data: String)
    fun permissionRequest(permissions: String, requestCode: Int)
    fun setBackButtonEnabled(enabled: Boolean)
    fun setForwardButtonEnabled(enabled: Boolean)
    fun setHeader(header: String)
    fun showToast(messageId: Int)
    fun storePicture(url: String)
    fun webViewLoadStarted(url: String)
}
