package app.browser

import kotlinx.coroutines.CoroutineScope

/**
 * Asks the activity of [presenter] to create a calendar event from [data].
 */
class CreateCalendarEventJob(
    private val presenter: BrowserPresenter,
    private val data: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Skipped when the presenter has no activity attached.
        presenter.activity?.createCalendarEvent(data)
    }
}
