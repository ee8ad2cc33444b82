/*
 * Asks the presenter's host, when still set, to attach its JavaScript interfaces.
 */
package app.webview

class AttachInterfacesJob(private val binding: WebViewPresenter) {

    fun run() {
        binding.host?.attachJsInterfaces()
    }
}
