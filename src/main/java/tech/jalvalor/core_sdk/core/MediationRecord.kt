package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * Every field has a default, so the JVM class also gets a no-argument constructor.
 */
@Keep
data class MediationRecord(
    val price: Double = 0.0,
    val timestamp: Long = 0L,
    val network: String = "",
    val payload: Any = "",
    val adUnitId: String = "",
    val enabled: Boolean = false,
    val id: String = ""
) {
    val n get() = network
    val sspName get() = network
    val name get() = network
    val p get() = price
    val floorPrice get() = price
    val basePrice get() = price
    val value get() = price
    val o get() = payload
    val adParams get() = payload
    val i get() = id
    val extra get() = timestamp
    val info get() = adUnitId
    val persistable get() = enabled
    val retainable get() = enabled
}
