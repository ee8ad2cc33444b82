package app.browser

import com.draratix.android.sdk.utility.DraraTixLog

class TitleUpdater(
    private val title: String,
    private val presenter: BrowserPresenter
) {
    fun update() {
        DraraTixLog.d("DraraTixBrowserPresenter", "Updating title to ($title)")
        // Clears busy so the next back press is forwarded again.
        presenter.busy = false
        presenter.activity?.let { it.binding!!.header.title.text = title }
    }
}
