package tech.jalvalor.core_sdk.core

import ads.cache.ConfigPayloadSerializer
import ads.cache.writeElements
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names, not property names, are the keys in the encoded form, so renaming a property is
 * safe but changing a letter breaks existing payloads.
 */
@Serializable(with = ConfigPayloadSerializer::class)
@Keep
data class ConfigPayload(
    @SerialName("a") val endpoint: String,
    @SerialName("b") val apiKey: String,
    @SerialName("c") val clientId: String,
    @SerialName("d") val secret: String,
    @SerialName("e") val region: String,
    @SerialName("f") val locale: String,
    @SerialName("g") val userAgent: String,
    @SerialName("h") val sessionToken: String,
    @SerialName("i") val deviceId: String,
    @SerialName("j") val appVersion: String,
    @SerialName("k") val packageName: String,
    @SerialName("l") val buildNumber: String,
    @SerialName("m") val signature: String
) {
    /** Called by ConfigPayloadSerializer, which requires all thirteen values. */
    constructor(seen0: Int, endpoint: String?, apiKey: String?, clientId: String?, secret: String?, region: String?, locale: String?, userAgent: String?, sessionToken: String?, deviceId: String?, appVersion: String?, packageName: String?, buildNumber: String?, signature: String?, marker: Any?) : this(endpoint!!, apiKey!!, clientId!!, secret!!, region!!, locale!!, userAgent!!, sessionToken!!, deviceId!!, appVersion!!, packageName!!, buildNumber!!, signature!!)

    companion object {
        @JvmStatic
        fun `write$Self`(self: ConfigPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, ConfigPayloadSerializer.childSerializers(), self.endpoint, self.apiKey, self.clientId, self.secret, self.region, self.locale, self.userAgent, self.sessionToken, self.deviceId, self.appVersion, self.packageName, self.buildNumber, self.signature)
    }
}
