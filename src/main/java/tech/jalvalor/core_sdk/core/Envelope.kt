package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both keys are optional; missing ones decode to an empty label and collection.
 */
@Keep
@Serializable
data class Envelope (
    @SerialName("a")
    val label: String = "",
    @SerialName("b")
    val payload: AdUnitCollection<EnvelopeEntry> = AdUnitCollection()
)
