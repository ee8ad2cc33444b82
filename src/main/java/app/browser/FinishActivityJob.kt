package app.browser

import kotlinx.coroutines.CoroutineScope

/**
 * Finishes the activity associated with [presenter].
 */
class FinishActivityJob(private val presenter: BrowserPresenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when the presenter currently has no activity.
        presenter.activity?.finish()
    }
}
