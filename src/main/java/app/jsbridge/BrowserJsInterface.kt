/*
 * Exposes browser-style page commands to JavaScript and forwards each one to the presenter. close
 * goes through JsMessageSender.send. The others go through sharedInterface.invokeJsMethod with the
 * method name and a string payload.
 */
package app.jsbridge

import android.webkit.JavascriptInterface
import app.webview.JsMessageSender
import app.webview.WebViewPresenter
import org.json.JSONObject

class BrowserJsInterface(onJSMessageHandler: WebViewPresenter) {
	private val messageHandler: WebViewPresenter = onJSMessageHandler

	@JavascriptInterface
	fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
		// Both arguments are packed into one JSON object, and both values are strings. For
		// example, (true, "portrait") gives allowOrientationChange "true" and
		// forceOrientationChange "portrait".
		val jsonString = JSONObject(
			mapOf(
				"allowOrientationChange" to allowOrientationChange.toString(),
				"forceOrientationChange" to forceOrientation
			)
		).toString()

		messageHandler.sharedInterface.invokeJsMethod("setOrientationProperties", jsonString)
	}

	@JavascriptInterface
	fun createCalendarEvent(params: String) {
		messageHandler.sharedInterface.invokeJsMethod("createCalendarEvent", params)
	}

	@JavascriptInterface
	fun playVideo(url: String) {
		messageHandler.sharedInterface.invokeJsMethod("playVideo", url)
	}

	@JavascriptInterface
	fun useCustomClose(shouldUseCustomClose: Boolean) {
		messageHandler.sharedInterface
			.invokeJsMethod("useCustomClose", shouldUseCustomClose.toString())
	}

	@JavascriptInterface
	fun close() {
		JsMessageSender.send(messageHandler, "close")
	}

	@JavascriptInterface
	fun storePicture(uri: String) {
		messageHandler.sharedInterface.invokeJsMethod("storePicture", uri)
	}

	@JavascriptInterface
	fun open(url: String) {
		messageHandler.sharedInterface.invokeJsMethod("open", url)
	}
}
