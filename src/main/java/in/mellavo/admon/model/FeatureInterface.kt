/*
 * Feature lifecycle: loadRuntime reports parse success; initialize and updateEligibility suspend.
 */
package `in`.mellavo.admon.model

interface FeatureInterface {
    fun loadRuntime(): Boolean

    suspend fun initialize()

    suspend fun updateEligibility()
}
