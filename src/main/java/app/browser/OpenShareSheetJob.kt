package app.browser

import kotlinx.coroutines.CoroutineScope

/**
 * Asks the activity of [presenter] to open a share sheet for [shareData] and clears the presenter's busy flag.
 */
class OpenShareSheetJob(
    private val presenter: BrowserPresenter,
    private val shareData: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.activity?.openShareSheet(shareData)
        // Busy is cleared even without an activity, so back presses are accepted again.
        presenter.busy = false
    }
}
