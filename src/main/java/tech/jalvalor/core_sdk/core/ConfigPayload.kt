package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names, not property names, are the keys in the encoded form, so renaming a property is
 * safe but changing a letter breaks existing payloads.
 */
@Serializable
@Keep
internal data class ConfigPayload(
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
)
