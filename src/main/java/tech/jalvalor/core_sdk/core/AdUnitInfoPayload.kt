package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The daily stats of one ad unit as sent to the backend. */
@Keep
@Serializable
data class AdUnitInfoPayload(
    val packageName: String,
    val sdkVersion: String,
    val deviceId: String,
    val crmId: String,
    val coreVersion: String,
    val idfa: String,
    val label: String,
    val unitName: String,
    val sentCount: String,
    val requestCount: String,
    val responseCount: String,
    val impressionCount: String,
    val clickCount: String,
    val customClickCount: String,
    val billableImpressionCount: String,
    val costA: String,
    val costB: String,
    val costC: String,
    val revenue: String,
    val revenueCount: String,
)
