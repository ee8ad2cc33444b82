/*
 * Stores the user's purchase, subscription and puzzle profile at session start, then records the
 * wallet balance for today's local midnight. On a first session, the balance is also written to
 * the last recorded daily-active midnight if that falls within the past 28 days. A random sample
 * of first sessions also sends tracking.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil
import kotlin.random.Random

internal suspend fun HistoricClient.handleUserDataAtSessionStart(
    lastPurchaseTimeStampUTC: Long,
    isPayer: Boolean,
    totalIapAmount: Double,
    isSubscriber: Boolean,
    allAdsRemovalPackageBuyer: Boolean,
    puzzleNumber: Int,
    isFirstSession: Boolean,
    balance: Int
) {
    try {
        // A purchase time of 0 or less is stored as -1. A positive one passes through both
        // MediationUtil conversions.
        val lastIapTimeStamp: Long =
            if (lastPurchaseTimeStampUTC > 0) {
                MediationUtil.convertToMilliSeconds(
                    MediationUtil.convertUtcToLocalSeconds(
                        lastPurchaseTimeStampUTC
                    )
                )
            } else {
                -1L
            }
        historicClientModel!!.setUserData(
            isPayer,
            totalIapAmount,
            lastIapTimeStamp,
            isSubscriber,
            allAdsRemovalPackageBuyer,
            puzzleNumber
        )
        if (isFirstSession) {
            val latestDauMidNight: Long = historicClientModel!!.getLastDauMidNightTimeStamp()
            // A zero value is skipped, as is one older than the midnight 28 days back.
            if (latestDauMidNight != 0L && latestDauMidNight >= MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(
                    28
                )
            ) {
                historicClientModel!!.upsertUserWalletBalance(balance.toLong(), latestDauMidNight)
            }
        }
        val todayMidNightTimeStampMs: Long = MediationUtil.getTodayMidNightTimeStampLocalMs()
        historicClientModel!!.upsertUserWalletBalance(balance.toLong(), todayMidNightTimeStampMs)
        // nextInt(100) yields 0 to 99, and values 0 through 10 pass.
        if (isFirstSession && Random.nextInt(100) <= 10) { //Tracking is sent for a sample of about 10% of first sessions
            sendHistoricClientTracking()
        }
    } catch (e: Exception) {
        AdmonMediation.getInstance().admonConfig.logException(e)
    }
}
