package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The house-ad config request: the app, its country, the SDK version and the house-ad counts to report. */
@Keep
@Serializable
data class ServerConfigRequest(
    val packageName: String,
    val country: String,
    val sdkVersion: String,
    val entries: List<CacheBidEntry>,
)
