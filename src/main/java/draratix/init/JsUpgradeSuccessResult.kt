/*
 * Successful fetch result holding the core script text, which FetchJsWithTimeoutJob passes to
 * updateCoreJs.
 */
package draratix.init

internal class JsUpgradeSuccessResult(val coreJs: String) : JsUpgradeResult()
