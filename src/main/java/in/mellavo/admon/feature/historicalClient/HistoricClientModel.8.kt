package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HistoricClientModel {

    private val database = MainAppDatabase
    private lateinit var userData: UserData
    private lateinit var puzzleClearDetails: MutableList<PuzzleClearData>

    private val adUnitDataLock = Mutex()
    private val saveDataLock = Mutex()

    fun updateUserPurchase(amount: Double, purchaseSubscription: Boolean, noAdsPackageBuyer: Boolean) {
        userData.lastPurchaseTimeStamp = MediationUtil.currentTimestamp
        userData.userPayer = true
        userData.lifetimeIapRevenueSum += amount
        userData.noAdsPackageBuyer = noAdsPackageBuyer
        val midNightTimeStamp = MediationUtil.localMidnightTimestamp
        // One bucket per local midnight; a first purchase starts from 0.0, so 1.99 then 0.99 give
        // 2.98.
        userData.dayLevelIapSum[midNightTimeStamp] = (userData.dayLevelIapSum[midNightTimeStamp] ?:0.0) + amount
        // The subscriber flag is only ever set here, never cleared.
        if(purchaseSubscription)  userData.userSubscriber = true
    }

    suspend fun upsertPuzzleClearData(clearData: PuzzleClearData) {
        saveDataLock.withLock {
            // Newest clear goes to index 0, so trimming from the end drops the oldest.
            puzzleClearDetails.add(0, clearData)

            //maintain max 100 records only
            if (puzzleClearDetails.size >= 100) {
                puzzleClearDetails.removeLastOrNull()
            }
        }

        val midNightTimeStamp = MediationUtil.localMidnightTimestamp

        // Database failures are logged and swallowed; the in-memory list is already updated.
        try {
            withContext(Dispatchers.IO) {
                updatePuzzleClearRecord(midNightTimeStamp, clearData)
            }
        } catch (err: Exception) {
            Logger.e(
                "Feature:", "HistoricalClient: upsertPuzzleClearData: $clearData", err
            )
        }
    }

    suspend fun updateInterstitialSeenOnPuzzleClear() {
        saveDataLock.withLock {
            //update the in memory object
            if (puzzleClearDetails.size >= 1) {
                // Index 0 is the latest clear; an empty list leaves nothing to flag.
                puzzleClearDetails[0].interstitialShown = true
            }
        }
    }

    suspend fun upsertAdUnitData(
        adUnitName: String, requestCount: Long,
        loadCount: Long, loadFailCount: Long
    ) {
        // Holding the lock across the write keeps ad unit upserts from interleaving.
        adUnitDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertAdUnitRecord(
                        adUnitName,
                        requestCount,
                        loadCount,
                        loadFailCount
                    )
                }
            } catch (e: Exception) {
                Logger.e(
                    "Feature:", "HistoricalClient: upsertAdUnitData: " +
                            "$adUnitName:$requestCount:$loadCount:$loadFailCount", e
                )
            }
        }
    }

    suspend fun upsertUserWalletBalance(walletBalance: Long, midNightTimeStamp: Long) {
        try {
            withContext(Dispatchers.IO) {

                val result = database.aggregatedGameDataQueries.getData(
                    midNightTimeStamp, "main").executeAsOneOrNull()

                if(result == null) {

                    database.aggregatedGameDataQueries.insert(midNightTimeStamp,
                        "main",0,0, walletBalance)

                } else {

                    // Passing the difference makes the stored balance equal walletBalance, e.g.
                    // stored 500 and new 420 give -80, while the other two fields get 0.
                    database.aggregatedGameDataQueries.incrementData(0 ,0,
                        walletBalance - result.walletBalance, midNightTimeStamp, "main" )
                }

                // Set only after the database write succeeds; a failure skips it.
                userData.walletBalance = walletBalance
            }
        } catch (e: Exception) {
            Logger.e(
                "Feature:", "HistoricalClient: upsertUserWalletBalance: " +
                        "$walletBalance", e
            )
        }
    }
}
