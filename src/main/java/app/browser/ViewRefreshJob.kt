/*
 * Calls close on the presenter when run, and does nothing else.
 */
package app.browser

import kotlinx.coroutines.CoroutineScope

/**
 * Calls [BrowserPresenter.close] on [presenter].
 */
class ViewRefreshJob(private val presenter: BrowserPresenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.close()
    }
}
