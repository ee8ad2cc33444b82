/*
 * Declares callbacks that hand feature data or display requests, as strings, config ids and
 * durations, to an implementer.
 */
package `in`.mellavo.admon.unity.callbacks

/**
 * Every callback defaults to a no-op.
 */
interface UnityFeatureListeners {
    fun rvAfterRewardData(data: String) {}
    fun rvCoolDownPayersData(data: String) {}
    fun showScreenTransitionAdBreakScreen(configId: Int, loadTime: Int, json: String) {}
    fun showAdOnInactivityToaster(duration: Int, minVisibleDuration: Int) {}
}
