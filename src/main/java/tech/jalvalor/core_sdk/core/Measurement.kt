package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded keys are the letters a–f, so properties can be renamed without changing the format.
 */
@Serializable
@Keep
data class Measurement(
    @SerialName("a")
    val source: String,
    @SerialName("b")
    val medium: String,
    @SerialName("c")
    val campaign: String,
    @SerialName("d")
    val value: Double,
    @SerialName("e")
    val timestamp: Long,
    @SerialName("f")
    val content: String
)
