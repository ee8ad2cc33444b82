package app.browser

import app.utility.PermissionChecker
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the banner of the presenter's adapter listener when the check on [permission] succeeds in the presenter's context.
 */
class BannerRefreshJob(
    private val presenter: BrowserPresenter,
    private val permission: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = presenter.context
        // No refresh without a context or with a failed check; a null listener, holder or view
        // also skips it.
        if (context != null && PermissionChecker.hasPermission(context, permission)) {
            presenter.adapterListener?.overlayAdapter?.bannerListener?.bannerView?.refresh()
        }
    }
}
