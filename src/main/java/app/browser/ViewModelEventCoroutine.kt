/*
 * Suspends until the activity controller processes the URL; skipped with no activity.
 */
package app.browser

class ViewModelEventCoroutine(
    private val presenter: BrowserPresenter,
    private val url: String
) {
    suspend fun run() {
        presenter.activity?.activityController?.processUrl(url)
    }
}
