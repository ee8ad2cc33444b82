package app.browser

import kotlinx.coroutines.CoroutineScope

/**
 * Hands the activity of [presenter] to that activity's controller.
 */
class ActivityAttachJob(private val presenter: BrowserPresenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing is attached when the presenter has no activity.
        presenter.activity?.also { activity ->
            activity.controller.attach(activity)
        }
    }
}
