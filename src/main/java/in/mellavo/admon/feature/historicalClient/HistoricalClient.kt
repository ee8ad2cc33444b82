/*
 * Records the user's ad and game events into HistoricClientModel and answers the features' history
 * queries from it. initialize must run first: it builds the model, imports old data once, clears
 * previous data, creates today's DAU data, sets isInitialized and then replays any stored pending
 * impression. Some events run inline, while onAdRequest, onAdLoaded, onAdLoadFailed,
 * onImpressionReceived and onAdClick launch IO coroutines and return at once. Alongside the model,
 * it keeps in-memory per-placement impression counts and revenue caches, and recordImpression
 * updates both.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import com.russhwolf.settings.Settings

/**
 * The ad and game history of the user: records requests, loads, impressions, clicks, puzzle
 * clears, sessions, purchases, wallet and crashes through HistoricClientModel, and answers the
 * queries of the features. Before initialize succeeds every query returns its default.
 * Timestamps are epoch seconds.
 */
class HistoricalClient {
    /**
     * Stays null until initialize builds it. The !! uses below rely on the isInitialized checks,
     * and the flag only turns true after the model exists.
     */
    private var historicClientModel: HistoricClientModel? = null
    var isInitialized = false
        private set
    private var settings: Settings? = null
    /**
     * Impressions per game placement, held only in memory and never saved to the model.
     */
    private val placementImpsCurrSession: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Keys are "adType@gamePlacement@mediationSource@count", and each list is newest first with at
     * most count entries. The map is locked on every access because recordImpression runs on IO
     * coroutines.
     */
    private val revenueCache: MutableMap<String, MutableList<Double>> = mutableMapOf()

    suspend fun initialize(database: MainAppDatabase, settings: Settings) {
        try {
            this.settings = settings
            historicClientModel = HistoricClientModel(database, settings)
            // The import runs before clearPreviousData and createNewDauData, so the imported rows
            // exist when those two run.
            checkAndMigrateFlutterData()
            historicClientModel!!.clearPreviousData()
            historicClientModel!!.createNewDauData()
            // If any step above throws, the flag stays false and every method keeps returning its
            // default. The pending impression is replayed only after the flag is set.
            isInitialized = true
            checkAndUpdatePendingImpression()
            Logger.d("Feature:", "HistoricalClient: initialization complete")
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: initialize", e)
        }
    }

    /**
     * Imports the history the older Flutter client left on the device, once.
     */
    private suspend fun checkAndMigrateFlutterData() {
        val migrationKey = "FLUTTER_MIGRATION_STATUS_v2"
        // The status is written before the import, so an import that throws partway is not tried
        // again on a later start.
        if (settings!!.getStringOrNull(migrationKey) == "1") return
        settings!!.putString(migrationKey, "1")
        val migration = HistoricClientMigration()
        migration.readFlutterJson()
        val model = historicClientModel!!
        // Ad type ids: 1 interstitial, 2 banner, 3 rewarded video, 4 app open, 6 audio.
        model.migrateAggregatedImpressionData(migration.timeToCPMnImpsBN, 2L)
        model.migrateAggregatedImpressionData(migration.timeToCPMnImpsIT, 1L)
        model.migrateAggregatedImpressionData(migration.timeToCPMnImpsRV, 3L)
        model.migrateAggregatedImpressionData(migration.timeToCPMnImpsAO, 4L)
        model.migrateImpsData(migration.bannerCPMs, 2L)
        model.migrateImpsData(migration.interstitialCPMs, 1L)
        model.migrateImpsData(migration.rewardedVideoCPMs, 3L)
        model.migrateImpsData(migration.appOpenCPMs, 4L)
        model.migrateImpsData(migration.audioCPMs, 6L)
        model.migrateAggregatedPuzzleData(migration)
        model.migratePuzzleData(migration)
        model.migrateCrashesData(migration.crashesPerDauData)
        model.saveData()
    }

    /**
     * An impression stored by an older build for a later replay is applied once.
     */
    private suspend fun checkAndUpdatePendingImpression() {
        val key = "FULL_SCREEN_IMPRESSION_DATA_STORE"
        val stored = settings!!.getStringOrNull(key) ?: return
        // The key is removed before decoding, so a stored value that cannot be decoded is dropped
        // rather than retried on every start.
        settings!!.remove(key)
        try {
            historicClientModel!!.updateForAdImpression(Json.decodeFromString(ImpressionData.serializer(), stored))
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: checkAndUpdatePendingImpression", e)
        }
    }

    // ================ EVENTS ================

    /**
     * Stores the session that is ending and saves the in-memory data.
     */
    suspend fun onAppPause(sessionData: SessionData) {
        if (!isInitialized) return
        // An appStartTime of 0 or less stores no session, but the in-memory data is still saved.
        if (sessionData.appStartTime > 0) historicClientModel!!.insertSessionData(sessionData)
        historicClientModel!!.saveData()
    }

    fun onAdRequest(adUnitName: String) {
        if (!isInitialized) return
        // The three counts are requests, loads and failures.
        CoroutineManager.launchIO { historicClientModel!!.upsertAdUnitData(adUnitName, 1, 0, 0) }
    }

    fun onAdLoaded(adUnitName: String) {
        if (!isInitialized) return
        CoroutineManager.launchIO { historicClientModel!!.upsertAdUnitData(adUnitName, 0, 1, 0) }
    }

    fun onAdLoadFailed(adUnitName: String) {
        if (!isInitialized) return
        CoroutineManager.launchIO { historicClientModel!!.upsertAdUnitData(adUnitName, 0, 0, 1) }
    }

    /**
     * Records one impression of the given revenue (USD) now, in the impression, day and lifetime
     * rows; audio impressions (type 6) only in the impression rows.
     */
    suspend fun recordImpression(
        adUnitName: String, adType: Int, gamePlacement: Int, mediationSource: Int, revenue: Double, multiplier: Double
    ) {
        if (!isInitialized) return
        // The placement counter is incremented before the model updates run.
        placementImpsCurrSession[gamePlacement] = (placementImpsCurrSession[gamePlacement] ?: 0) + 1
        val impressionData = ImpressionData(
            adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), revenue,
            MediationUtil.getCurrentTimestamp(), 0L, adUnitName, multiplier
        )
        if (adType == 6) {
            historicClientModel!!.updateImpressionLevelData(impressionData)
        } else {
            historicClientModel!!.updateForAdImpression(impressionData)
        }
        // Game placement 1 also updates the model's interstitial-seen-on-puzzle-clear record.
        if (gamePlacement == 1) historicClientModel!!.updateInterstitialSeenOnPuzzleClear()
        // In each cached filter, -1 matches any value. A matching revenue goes to the front, and
        // the oldest is trimmed once the size exceeds the count. Example: key "1@-1@-1@3" holding
        // [0.5, 0.4, 0.3] becomes [0.6, 0.5, 0.4] after an interstitial earning 0.6.
        synchronized(revenueCache) {
            for ((key, list) in revenueCache) {
                val (cAdType, cPlacement, cSource, cCount) = key.split("@").map { it.toInt() }
                if ((cAdType == -1 || cAdType == adType) && (cPlacement == -1 || cPlacement == gamePlacement) &&
                    (cSource == -1 || cSource == mediationSource)) {
                    list.add(0, revenue)
                    if (list.size > cCount) list.removeAt(list.size - 1)
                }
            }
        }
    }

    fun onImpressionReceived(
        adUnitName: String, adType: Int, gamePlacement: Int, mediationSource: Int, revenue: Double, multiplier: Double
    ) {
        if (!isInitialized) return
        // The caller returns before the impression is recorded, so a query made right after may
        // not see it yet.
        CoroutineManager.launchIO {
            recordImpression(adUnitName, adType, gamePlacement, mediationSource, revenue, multiplier)
        }
    }

    fun onAdClick(adType: Int, gamePlacement: Int, mediationSource: Int, adUnitName: String) {
        if (!isInitialized) return
        CoroutineManager.launchIO {
            // The click is added to today's row of the ad unit, which its impression created.
            val impressionData = ImpressionData(
                adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), 0.0,
                MediationUtil.getCurrentTimestamp(), 0L, adUnitName
            )
            historicClientModel!!.updateAggregatedValuesForImpression(impressionData, 0.0, 0L, 1L)
        }
    }

    /**
     * Unlike onAdRequest, this runs on the calling thread.
     */
    fun incRequestCount(adUnitName: String, gamePlacement: Int) {
        if (!isInitialized) return
        historicClientModel!!.incRequestCount(adUnitName, gamePlacement)
    }

    fun incGameRequestCountForPlacement(gamePlacement: Int) {
        if (!isInitialized) return
        historicClientModel!!.incGameRequestCountForPlacement(gamePlacement)
    }

    /**
     * clearTime is the seconds the puzzle took; puzzleNumber 0 or less leaves the stored one.
     */
    suspend fun onPuzzleClear(puzzleType: String, clearTime: Long, puzzleNumber: Int) {
        if (!isInitialized) return
        historicClientModel!!.upsertPuzzleClearData(PuzzleClearData(puzzleType, clearTime, false))
        if (puzzleNumber > 0) historicClientModel!!.setPuzzleNumber(puzzleNumber)
    }

    fun updateUserPurchase(price: Double, isSubscription: Boolean, isNoAds: Boolean) {
        if (!isInitialized) return
        historicClientModel!!.updateUserPurchase(price, isSubscription, isNoAds)
    }

    suspend fun onWalletBalanceUpdate(walletBalance: Long) {
        if (!isInitialized) return
        // The balance is stored together with today's local midnight timestamp.
        historicClientModel!!.upsertUserWalletBalance(walletBalance, MediationUtil.localMidnightTimestamp)
    }

    fun updateCrashesData(installAgeDay: Int, crashCount: Int) {
        if (!isInitialized) return
        historicClientModel!!.updateCrashesData(installAgeDay, crashCount)
    }

    fun resetCrashesDataForUser() {
        if (!isInitialized) return
        historicClientModel!!.resetCrashesDataForUser()
    }

    suspend fun clearHistoricalData() {
        if (!isInitialized) return
        historicClientModel!!.clearHistoricDataForAutomation()
    }

    // ================ QUERIES ================

    val userPayerStatus: Boolean
        get() = isInitialized && historicClientModel!!.getUserPayerStatus()

    val userNoAdsStatus: Boolean
        get() = isInitialized && historicClientModel!!.getUserNoAdsStatus()

    val userSubscriptionStatus: Boolean
        get() = isInitialized && historicClientModel!!.getUserSubscriptionStatus()

    /**
     * -1 means not initialized.
     */
    val puzzleNumber: Int
        get() = if (isInitialized) historicClientModel!!.getPuzzleNumber() else -1

    val walletBalance: Long
        get() = if (isInitialized) historicClientModel!!.getWalletBalance() else -1

    fun getGameRequestCountForPlacement(gamePlacement: Int): Int {
        if (!isInitialized) return -1
        // -1 is also returned when the placement has no stored row.
        return historicClientModel!!.getGameRequestCountForPlacement(gamePlacement)?.requestCount ?: -1
    }

    fun getAdTypeDayData(adType: Int): AdInfo? =
        if (isInitialized) historicClientModel!!.getAdTypeDayData(adType) else null

    fun getAdUnitDayData(adUnitName: String): AdInfo? =
        if (isInitialized) historicClientModel!!.getAdUnitDayData(adUnitName) else null

    /**
     * Days with a game row between the two midnights, older first, both included.
     */
    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) return 0
        return try {
            historicClientModel!!.getDauDaysLastNDays(startTimeStamp, endTimeStamp)
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getDauDaysLastNDays", e)
            0
        }
    }

    /**
     * Impressions of an ad type (-1 all) on a game placement (-1 all) in the day rows between two
     * midnights.
     */
    suspend fun getImpsCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long, gamePlacement: Int = -1): Int {
        if (!isInitialized) return 0
        // A mediation source of -1 takes every source, and a result without an "imps" entry counts
        // as 0.
        val data = historicClientModel!!.getAggregatedDataLastNDays(adType.toLong(), gamePlacement.toLong(), -1, startTimeStamp, endTimeStamp)
        return data["imps"]?.toInt() ?: 0
    }

    /**
     * Passing -1 as the ad type counts impressions of every ad type on the placement.
     */
    suspend fun getPlacementImpsCountLastNDays(gamePlacement: Int, startTimeStamp: Long, endTimeStamp: Long): Int =
        getImpsCountLastNDays(-1, startTimeStamp, endTimeStamp, gamePlacement)

    suspend fun getClickCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) return 0
        val data = historicClientModel!!.getAggregatedDataLastNDays(adType.toLong(), -1, -1, startTimeStamp, endTimeStamp)
        return data["clicks"]?.toInt() ?: 0
    }

    suspend fun getPuzzleClearDetailsLastNDays(startTimeStamp: Long, endTimeStamp: Long, puzzleType: String): Pair<Long, Long> {
        // Before initialization the pair is (0, 0).
        if (!isInitialized) return Pair(0, 0)
        return historicClientModel!!.getPuzzleClearDetailsLastNDays(startTimeStamp, endTimeStamp, puzzleType)
    }

    fun getNumPuzzlesClearedTillLastIT(puzzleTypes: List<String>): Int {
        if (!isInitialized) return -1
        return historicClientModel!!.getNumPuzzlesClearedTillLastIT(puzzleTypes)
    }

    /**
     * (count, revenue sum) of the latest count impressions.
     */
    suspend fun getImpsRevenueSumForAdType(adType: Int, count: Int, gamePlacement: Int = -1, mediationSource: Int = -1): Pair<Int, Double> {
        if (!isInitialized) return Pair(0, 0.0)
        return historicClientModel!!.getLastNImpsRevenueSum(adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), count)
    }

    suspend fun getRevenueLatestNImps(adType: Int, count: Int, gamePlacement: Int = -1, mediationSource: Int = -1): List<Double> {
        if (!isInitialized) return listOf()
        return historicClientModel!!.getRevenueLatestNImps(adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), count.toLong())
    }

    /**
     * Loads the latest count revenues of a filter into memory; impressions recorded later are added.
     */
    suspend fun initializeRevenueCache(adType: Int, count: Int, gamePlacement: Int, mediationSource: Int) {
        if (!isInitialized) return
        val revenues = getRevenueLatestNImps(adType, count, gamePlacement, mediationSource).toMutableList()
        // The revenues are fetched outside the lock, and then any cache with the same key is
        // replaced. The count is part of the key, so the same filter with another count is a
        // separate cache.
        synchronized(revenueCache) { revenueCache["$adType@$gamePlacement@$mediationSource@$count"] = revenues }
    }

    /**
     * Has no isInitialized check and returns an empty list for an unknown key. The copy returned
     * cannot change when recordImpression later edits the cached list.
     */
    fun getRevenueCache(adType: Int, gamePlacement: Int, mediationSource: Int, count: Int): List<Double> =
        synchronized(revenueCache) { revenueCache["$adType@$gamePlacement@$mediationSource@$count"]?.toList() ?: listOf() }

    suspend fun getAverageRevenueOfLastNImpressions(adType: Int, count: Int): Double {
        if (!isInitialized) return -1.0
        // Placement and mediation source are fixed to -1, so every impression of the ad type is
        // averaged. -1.0 means not initialized.
        return historicClientModel!!.getAverageRevenueNImps(adType.toLong(), -1, -1, count.toLong())
    }

    suspend fun getAvgRevenue(adType: Int, gamePlacement: Int, mediationSource: Int, minImps: Int, maxImps: Int, useMultiplier: Int): Double {
        if (!isInitialized) return -1.0
        return historicClientModel!!.getAvgRevenue(
            adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), minImps.toLong(), maxImps.toLong(), useMultiplier.toLong()
        )
    }

    suspend fun getRecordCountForAdType(adType: Int): Int {
        if (!isInitialized) return -1
        // -1 means not initialized, unlike the 0 the count queries above return.
        return historicClientModel!!.getImpressionCount(adType.toLong(), -1, -1)
    }

    suspend fun getImpsSinceTimeStampForAdType(adType: Int, timeStamp: Long): Int {
        if (!isInitialized) return -1
        return historicClientModel!!.getImpsSinceTimeStamp(adType.toLong(), -1, -1, timeStamp)
    }

    suspend fun getAvgWalletBalanceLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if (!isInitialized) return 0.0
        return historicClientModel!!.getAvgWalletBalanceLastNDays(startTimeStamp, endTimeStamp)
    }

    suspend fun getSessionDataDayCount(fromTimestamp: Long, toTimestamp: Long): Int {
        if (!isInitialized) return 0
        return historicClientModel!!.getDistinctSessionDayCount(fromTimestamp, toTimestamp)
    }

    /**
     * Mean over the latest dayCount days of each day's longest session, in minutes; 0 without
     * sessions.
     */
    suspend fun getAvgMaxSessionDuration(dayCount: Int, fromTimestamp: Long, toTimestamp: Long): Double {
        if (!isInitialized) return 0.0
        val durations = historicClientModel!!.getMaxSessionDurationPerDay(dayCount.toLong(), fromTimestamp, toTimestamp)
        // Example: daily longest durations of 600 and 1200 average to 900, which gives 15.0
        // minutes.
        return if (durations.isEmpty()) 0.0 else durations.average() / 60.0
    }

    fun getTotalCrashesForDauDays(dauDays: Int, logicToRun: String = "default_logic"): Int {
        if (!isInitialized) return 0
        return historicClientModel!!.getTotalCrashesForDauDays(dauDays, logicToRun)
    }

    /**
     * Days with at least one crash in the same window as getTotalCrashesForDauDays.
     */
    fun getTotalCrashDaysForDauDays(dauDays: Int, logicToRun: String): Int {
        if (!isInitialized) return 0
        // Counts the returned days with a crash count above zero, so days with zero crashes are
        // left out.
        return historicClientModel!!.getCrashesForDauDays(dauDays, logicToRun).count { it.crashesCount > 0 }
    }

    fun getTotalCrashesEntries(): Int {
        if (!isInitialized) return 0
        return historicClientModel!!.getTotalCrashesEntries()
    }
}
