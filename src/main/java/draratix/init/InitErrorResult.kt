/*
 * Init outcome carrying the JavaScript error text when it does not contain 406.
 */
package draratix.init

internal class InitErrorResult(val error: String) : InitResult()
