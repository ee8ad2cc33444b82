package draratix.init

/** What the core script answered to initialization. */
internal sealed class InitResult

/** The ad service does not serve this distributor (the script's error carried a 406). */
internal object InitNotSupportedResult : InitResult()
