/*
 * Serializable trigger parameters; both fields default to empty strings when absent.
 */
package `in`.mellavo.admon.feature.video

import kotlinx.serialization.Serializable

@Serializable
data class RvShowParams(var source: String = "",var cooldownFeatureUsed:String = "")
