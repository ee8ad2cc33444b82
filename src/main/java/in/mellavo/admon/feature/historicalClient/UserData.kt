/*
 * Holds a serializable snapshot of a user's purchase, subscription, session and wallet state; only
 * the first five values must be supplied, since the rest have defaults.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

/**
 * All properties are var, so a decoded instance can be updated in place.
 */
@Serializable
data class UserData(
    var lastPurchaseTimeStamp: Long,
    var isUserPayer: Boolean,
    var isUserSubscriber: Boolean,
    var lifetimeIapRevenueSum: Double,
    var dayLevelIapSum: MutableMap<Long, Double>,
    var isNoAdsPackageBuyer: Boolean = false,
    var puzzleNumber: Int = 0,
    var currentDaySessionCount: Int = 0,
    var walletBalance: Long = -1L,
    var gameInstallTimeStamp: Long = -1L
)
