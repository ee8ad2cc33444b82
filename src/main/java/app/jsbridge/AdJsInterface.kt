/*
 * Receives calls from page JavaScript through methods marked @JavascriptInterface and relays each
 * one to the WebViewPresenter given at construction. Events without data go through
 * JsMessageSender.send with the event name. Calls that carry data go to the presenter's
 * sharedInterface.invokeJsMethod, using the method's own name and its argument as a string. Apart
 * from the presenter reference, nothing is stored.
 */
package app.jsbridge

import android.webkit.JavascriptInterface
import app.webview.JsMessageSender
import app.webview.WebViewPresenter

class AdJsInterface(onJSMessageHandler: WebViewPresenter) {
	private val messageHandler: WebViewPresenter = onJSMessageHandler

	/**
	 * Android runs these methods on a WebView background thread, so the presenter's handlers start
	 * on that thread.
	 */
	@JavascriptInterface
	fun adDidComplete() {
		JsMessageSender.send(messageHandler, "adDidComplete")
	}

	@JavascriptInterface
	fun payoutComplete() {
		JsMessageSender.send(messageHandler, "payoutComplete")
	}

	@JavascriptInterface
	fun setTrampoline(trampoline: String) {
		messageHandler.sharedInterface.invokeJsMethod("setTrampoline", trampoline)
	}

	@JavascriptInterface
	fun closeAd() {
		JsMessageSender.send(messageHandler, "closeAd")
	}

	@JavascriptInterface
	fun pageReady() {
		JsMessageSender.send(messageHandler, "pageReady")
	}

	@JavascriptInterface
	fun setRecoveryPostParameters(params: String) {
		messageHandler.sharedInterface.invokeJsMethod("setRecoveryPostParameters", params)
	}

	@JavascriptInterface
	fun setClosable(isClosable: Boolean) {
		// The flag is sent as the text "true" or "false", matching the string payloads of the
		// other relays.
		messageHandler.sharedInterface.invokeJsMethod("setClosable", isClosable.toString())
	}

	@JavascriptInterface
	fun abort(context: String) {
		messageHandler.sharedInterface.invokeJsMethod("abort", context)
	}

	@JavascriptInterface
	fun startOMSession(sessionData: String) {
		messageHandler.sharedInterface.invokeJsMethod("startOMSession", sessionData)
	}

	@JavascriptInterface
	fun endOMSession() {
		JsMessageSender.send(messageHandler, "endOMSession")
	}

	@JavascriptInterface
	fun setNativeAdConfiguration(data: String) {
		messageHandler.sharedInterface.invokeJsMethod("setNativeAdConfiguration", data)
	}

	@JavascriptInterface
	fun startWebtraffic(webTrafficJsonString: String) {
		messageHandler.sharedInterface.invokeJsMethod("startWebtraffic", webTrafficJsonString)
	}

	@JavascriptInterface
	fun presentDialog(presentDialogJsonString: String) {
		messageHandler.sharedInterface.invokeJsMethod("presentDialog", presentDialogJsonString)
	}

	@JavascriptInterface
	fun audioEvent(event: String) {
		messageHandler.sharedInterface.invokeJsMethod("audioEvent", event)
	}
}
