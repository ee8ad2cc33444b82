package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every lateinit field here must be assigned before a method reads it, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class HistoricClientModel{

    private lateinit var puzzleClearDetails: List<PuzzleClearData>
    private lateinit var crashesData: List<CrashesData>
    private lateinit var database: MainAppDatabase
    private lateinit var userData: UserData

      fun setUserData(
        userPayer: Boolean, lifeTimeRevSum: Double, purchaseTime: Long, isSubscriber: Boolean,
        noAdPurchase: Boolean, authorizedPuzzleNumber: Int
    ) {
        // A subscriber or no-ads buyer counts as a payer even when userPayer is false.
        userData.userPayer = userPayer || isSubscriber || noAdPurchase
        userData.userSubscriber = isSubscriber
        userData.noAdsPackageBuyer = noAdPurchase

        // Only moves forward: if 500 is stored and 300 arrives, 500 stays.
        if (purchaseTime > userData.lastPurchaseTimeStamp) {
            userData.lastPurchaseTimeStamp = purchaseTime
        }

        // Revenue sum only grows, so a smaller or stale total never overwrites a larger one.
        if (lifeTimeRevSum > userData.lifetimeIapRevenueSum) {
            userData.lifetimeIapRevenueSum = lifeTimeRevSum
        }

        // Update puzzle number only if it's a positive value (valid)
        if (authorizedPuzzleNumber > 0) {
            userData.puzzleNumber = authorizedPuzzleNumber
        }

    }

    suspend fun showAllImpressionData() {
        try {
            withContext(Dispatchers.IO) {
                val impressionData = database.impressionLevelDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: impression Historical data: $impressionData")

                val aggregateData = database.aggregatedImpressionDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: aggregate Historical data: $aggregateData")

                val puzzleData = database.aggregatedGameDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: aggregate puzzle data: $puzzleData")

                val adUnitData = database.aggregatedAdUnitDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: aggregate adUnit data: $adUnitData")

                val sessionData = database.sessionLevelDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: session level data: $sessionData")

                Logger.d("Feature:", "HistoricalClient: user data: $userData")

                Logger.d("Feature:", "HistoricalClient: aggregate puzzleClearData: $puzzleClearDetails")
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: showAllImpressionData", e)
        }
    }

    suspend fun updateAggregatedValuesForImpression(
        data: ImpressionData,
        timeElapsed: Double,
        crashesCount: Long,
        payerTimeElapsed: Long
    ) {
        try {
            withContext(Dispatchers.IO) {
                aggregateValues(data, this@HistoricClientModel, timeElapsed, crashesCount, payerTimeElapsed)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateAggregatedValuesForImpression: Data: $data", e)
        }
    }

    fun updateCrashesData(gamePuzzleSession: Int, crashesCount: Int) {
        // With no crash entries, nothing is updated and no event is tracked.
        if (crashesData.isEmpty()) return

        for (crashData in crashesData) {
            // A matching session only updates its count, so the event below fires only for a
            // session not in the list.
            if (crashData.midNightTimeStamp == gamePuzzleSession) {
                crashData.crashesCount = crashesCount
                return
            }
        }
        // For example, 3 crashes in session 17 give "3@17".
        val note = "${crashesCount}@${gamePuzzleSession}"
        val label = crashesData.joinToString("@") { formatCrashes(it) }

        val phaseNumberData = buildString {
            append(AdmonMediation.getInstance().getApplicationData().getCurrentPhase())
            append("@@")
            // The previous phase is appended only for phase logic 2, otherwise the value ends with
            // "@@".
            if (AdmonMediation.getInstance().getApplicationData().getPhaseLogicToRun() == 2) {
                append(AdmonMediation.getInstance().getApplicationData().getPreviousPhase().toString())
            }
        }
        AdmonMediation.getInstance().getMediation().track(
            "ad_crashes_bounce",
            "firebase_validation",
            "selective_de_init", note, label, "", phaseNumberData
        )
    }

     /**
      * Runs in order: impression rows, then day level, then lifetime. Automation work is launched
      * without being awaited.
      */
     suspend fun updateForAdImpression(data: ImpressionData) {
        updateImpressionLevelData(data)
        upsertDayLevelData(data)
        upsertLifetimeData(data)
        if (AdmonMediation.getInstance().isAutomationRunning()) {
            ExecutorUtil.launchDefault {
                updateForAdImpressionAutomation(data)
            }
        }
    }

    suspend fun updateImpressionLevelData(data: ImpressionData) {
        try {
            withContext(Dispatchers.IO) {
                val impressionLimit = getImpressionLimitForAdType(data.adType.toInt())

                val impressionDataList = database.impressionLevelDataQueries.getRecordCount(
                    data.adType,
                    data.gamePlacement,
                    data.mediationSource
                ).executeAsOneOrNull()
                // The limit query runs only when the count is strictly above the limit, and always
                // before the insert.
                if (impressionDataList != null && impressionDataList > impressionLimit) {
                    database.impressionLevelDataQueries.checkImpressionLimit(
                        data.adType, data.gamePlacement, data.mediationSource
                    )
                }
                database.impressionLevelDataQueries.insert(
                    data.adType,
                    data.gamePlacement,
                    data.mediationSource,
                    data.revenue,
                    data.timeStamp,
                    data.multiplier
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateImpressionLevelData: Data: $data", e)
        }
    }
}
