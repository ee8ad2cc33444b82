package draratix.init

/** The outcome of fetching or applying a core script update. */
internal sealed class JsUpgradeResult

/** The new script was stored and is running. */
internal object JsUpgradeApplied : JsUpgradeResult()

/** The update was not applied; the running script stays. */
internal object JsUpgradeIgnored : JsUpgradeResult()
