package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "a" key decodes to an empty collection instead of failing.
 */
@Keep
@Serializable
data class Settings2(
    @SerialName("a")
    val payload: AdUnitCollection<Measurement> = AdUnitCollection()
)
