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
)
