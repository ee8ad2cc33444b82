package draratix.init

// Upgrading the JavaScript failed with an unsuccessful network response.
internal class JsUpgradeFailedResult : JsUpgradeResult()
