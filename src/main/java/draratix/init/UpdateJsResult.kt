/*
 * Init outcome requesting a core JavaScript update, with the URL and timestamp given to
 * updateJavascript.
 */
package draratix.init

internal class UpdateJsResult(val coreJsUrl: String, val timestamp: Int) : InitResult()
