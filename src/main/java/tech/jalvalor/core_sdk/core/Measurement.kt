/*
 * Describes one recorded value with its source, medium, campaign, content text and a Long
 * timestamp, serialized by MeasurementSerializer under the one-letter names a to f. No field has a
 * default, so every field is required.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.MeasurementSerializer
import ads.cache.writeElements
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = MeasurementSerializer::class)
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
) {
    companion object {
        /**
         * Passes all six fields to writeElements in declared order a through f, so each value
         * pairs with its matching child serializer.
         */
        @JvmStatic
        fun writeSelf(self: Measurement, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, MeasurementSerializer.childSerializers(), self.source, self.medium, self.campaign, self.value, self.timestamp, self.content)
    }
}
