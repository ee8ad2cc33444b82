package `in`.mellavo.admon.unity.callbacks

/**
 * Both callbacks default to no-ops, and their data arrives as a plain string.
 */
interface UnityFeatureListeners {
    fun rvAfterRewardData(data: String) {}
    fun rvCoolDownPayersData(data: String) {}
}
