/*
 * Keeps a per-user history of ad requests, impressions, clicks, purchases, sessions, puzzles and
 * crashes through a HistoricClientModel, and answers revenue and impression queries from it.
 * initialize must run first: it stores the settings, creates the model, runs a one-time data
 * migration, clears old data, creates the day's DAU record, sets isInitialized, replays any
 * pending full-screen impression, then sends full-screen revenue lists to native code. Until
 * isInitialized is true, most methods return a fallback value (-1, 0, false, null or an empty
 * list) instead of touching the model. Event handlers usually hand work to CoroutineManager
 * coroutines, and the *Blocking variants wrap the suspend queries in runBlocking. Per-session
 * placement impression counts live only in memory, in a map whose writes are guarded by a mutex.
 */
package `in`.mellavo.admon.features.historicClient

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class HistoricClient {
    /**
     * Null until initialize creates it; every access uses !!, so the isInitialized checks are what
     * prevent a NullPointerException.
     */
    private var historicClientModel: HistoricClientModel? = null
    /**
     * Public and mutable. It is set to true only after migration, clearing and DAU creation have
     * all finished without throwing.
     */
    var isInitialized = false
    /**
     * Holds the migration flags and the pending full-screen impression JSON, both read through
     * settings!!.
     */
    private var settings: Settings? = null
    /**
     * Impression count per standardisedNativeId for this process only. It is never persisted, so
     * it starts empty with each new HistoricClient.
     */
    private var placementImpsCurrSession: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Serialises the read-increment-write in onImpressionReceived, because several IO coroutines
     * can record impressions at the same time.
     */
    private val placementImpsMutex = Mutex()
    /**
     * Holds the latest impression whose adSourceType is 1 or 3, overwritten on each such
     * impression.
     */
    private var fullScreenImpressionData: ImpressionData? = null

    // ================ INITIALIZATION METHODS ================
    suspend fun initialize(database: MainAppDatabase, settings: Settings) {
        try {
            Logger.d("mediation log: adsSdk: historicClient: Starting initialization")
            // Must be assigned before checkAndMigrateFlutterData, which reads settings!! and would
            // throw if it were still null.
            this.settings = settings
            // The model is created before migration because every migration step writes through
            // it.
            historicClientModel = HistoricClientModel(database, settings)

            // Check and migrate Flutter data if needed
            checkAndMigrateFlutterData()

            // Clear previous data which is not required now
            historicClientModel!!.clearPreviousData()

            // Create new DAU data
            historicClientModel!!.createNewDauData()


            // If any earlier step throws, the catch below only logs it and this flag stays false,
            // so all gated methods keep returning their fallbacks.
            isInitialized = true

            // Must come after isInitialized is set, because checkAndUpdatePendingImpression
            // returns at once while the flag is false.
            checkAndUpdatePendingImpression()

            // Runs in its own default-dispatcher coroutine, so initialize returns without waiting
            // for the native hand-off.
            sendHistoricalClientDataToNative()

            Logger.d("mediation log: adsSdk: historicClient:initialization complete")

        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so callers cannot tell from the call itself
            // whether initialization succeeded. Only isInitialized shows it.
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Imports stored data once, guarded by two settings flags, and resets historic data before
     * importing. Any exception is logged, not rethrown.
     */
    private suspend fun checkAndMigrateFlutterData() {
        try {
            val migrationKey = "FLUTTER_MIGRATION_STATUS_v2"
            val migrationKeyTemp = "FLUTTER_MIGRATION_STATUS_v2_temp"

            val migrationStatus = settings!!.getStringOrNull(migrationKey)
            val migrationStatusTemp = settings!!.getStringOrNull(migrationKeyTemp)

            // Check if migration already exists
            if (migrationStatus == "1" && (AdmonMediation.getInstance().admonConfig.getGid() != 11 && AdmonMediation.getInstance().admonConfig.getGid() != 31)) {
                return
            }

            // For gid 11 or 31 both flags must be "1" to skip. Example: v2 flag "1", temp flag
            // null, gid 31. The first check fails because gid is 31, this one fails because temp
            // is null, so migration runs again and resets the data.
            if (migrationStatus == "1" && migrationStatusTemp == "1" && (AdmonMediation.getInstance().admonConfig.getGid() == 11 || AdmonMediation.getInstance().admonConfig.getGid() == 31)) {
                return
            }


            // Existing historic data is wiped before import, so a migration never merges with
            // earlier records.
            Logger.d("mediation log: adsSdk: historic client: Starting Migration.")
            // First- clear any historic data
            historicClientModel!!.resetHistoricData()
            
            // Update the flutter migration key
            settings!!.putString(migrationKey, "1")
            // Both flags are written before the import starts, so if a later step throws, the
            // migration is not retried on the next start.
            settings!!.putString(migrationKeyTemp, "1")


            val migration = HistoricClientMigration()

            // readFlutterJson fills the migration object's fields, which the calls below then
            // read.
            migration.readFlutterJson()

            // The Long argument pairs each list with an ad type code: BN with 2, IT with 1, RV
            // with 3, AO with 4, and below audio with 6.
            historicClientModel!!.migrateAggregatedImpressionData(
                migration.timeToCPMnImpsBN,
                2L
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                migration.timeToCPMnImpsIT,
                1L
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                migration.timeToCPMnImpsRV,
                3L
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                migration.timeToCPMnImpsAO,
                4L
            )

            historicClientModel!!.migrateImpsData(
                migration.bannerCPMs,
                2L
            )
            historicClientModel!!.migrateImpsData(
                migration.interstitialCPMs,
                1L
            )
            historicClientModel!!.migrateImpsData(
                migration.rewardedVideoCPMs,
                3L
            )
            historicClientModel!!.migrateImpsData(
                migration.appOpenCPMs,
                4L
            )
            historicClientModel!!.migrateImpsData(
                migration.audioCPMs,
                6L
            )

            // Puzzle aggregates and per-puzzle records are migrated from the whole migration
            // object, not from one field.
            historicClientModel!!.migrateAggregatedPuzzleData(migration)
            historicClientModel!!.migratePuzzleData(migration)
            historicClientModel!!.migrateCrashesData(migration.crashesPerDauData)

            // One save after all the migrate calls persists the imported data.
            historicClientModel!!.saveData()

            Logger.d("mediation log: adsSdk: historic client: Historic Data migration complete")
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    // ================ EVENT HANDLERS ================
    fun onAppPause() {
        if (!isInitialized) {
            return
        }
        try {
            // The try only covers launching the coroutine. An exception thrown inside saveData is
            // not caught here.
            CoroutineManager.launchDefault {
                historicClientModel!!.saveData()
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)

        }
    }

    fun updateUserDataAtSessionStart(
        isFirstAppStart: Boolean,
        isNewCalenderDayForUser: Boolean,
        distFromInstall: Double,
        currentTimestamp: Long,
        currentLevel: Int,
        isOrganic: Boolean,
        isConsentGranted: Boolean,
        installSource: Int
    ) {
        if (!isInitialized) {
            return
        }
        // The session update, the optional weekly tracking and the pending-impression replay run
        // in this order inside one IO coroutine, so tracking sees the updated session.
        CoroutineManager.launchIO {
            historicClientModel!!.updateUserSessionData(
                isFirstAppStart,
                isNewCalenderDayForUser,
                distFromInstall, currentTimestamp,
                currentLevel, isOrganic,
                isConsentGranted, installSource
            )

            if (isNewCalenderDayForUser) {
                // Weekly placement tracking is sent at most once per session start, and only when
                // a new calendar day began.
                sendHistoricClientTracking()
            }

            checkAndUpdatePendingImpression()
        }
    }

    fun updateUserPurchase(price: Double, isSubscription: Boolean, isIap : Boolean) {
        if (!isInitialized) {
            return
        }
        try {
            // Runs synchronously on the caller's thread, unlike the ad event handlers.
            historicClientModel!!.updateUserPurchase(price, isSubscription, isIap)
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    fun updateCrashesData(installAgeDay: Int, crashCount: Int) {
        if (!isInitialized) {
            return
        }
        try {
            historicClientModel!!.updateCrashesData(installAgeDay, crashCount)
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    fun onWalletBalanceUpdate(walletBalance: Long) {
        if (!isInitialized) {
            return
        }
        // Unlike the neighbouring handlers this has no try, so a model exception reaches the
        // caller.
        historicClientModel!!.onWalletBalanceUpdate(walletBalance)
    }

    fun onAdRequest(adUnitName: String) {
        if (!isInitialized) {
            return
        }
        CoroutineManager.launchIO {
            try {
                // The three counts are increments for request, load and failure. A request bumps
                // only the first, as (1, 0, 0); onAdLoaded and onAdLoadFailed bump the second and
                // third.
                historicClientModel!!.upsertAdUnitData(adUnitName, 1, 0, 0)
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    fun onAdLoaded(adUnitName: String) {
        if (!isInitialized) {
            return
        }
        CoroutineManager.launchIO {
            try {
                historicClientModel!!.upsertAdUnitData(adUnitName, 0, 1, 0)
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        if (!isInitialized) {
            return
        }
        CoroutineManager.launchIO {
            try {
                historicClientModel!!.upsertAdUnitData(adUnitName, 0, 0, 1)
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    fun onImpressionReceived(
        adUnitName: String, adSourceType: Int, standardisedNativeId: Int, gameReqId: Int, priceUSD: Double, isRecoveredImp : Double
    ) {
        if (!isInitialized) {
            return
        }

        // Run database operations asynchronously
        CoroutineManager.launchIO {
            try {
                // Count impressions per placement for the current session
                placementImpsMutex.withLock {
                    placementImpsCurrSession[standardisedNativeId] =
                        (placementImpsCurrSession[standardisedNativeId] ?: 0) + 1
                }

                val impressionData = ImpressionData(
                    adSourceType,
                    standardisedNativeId,
                    gameReqId,
                    priceUSD,
                    adUnitName,
                    isRecoveredImp
                )

                // Only source types 1 and 3 are treated as full screen, the same two types
                // getRevenueFullScreenAdTypes reports.
                if (adSourceType == 1 || adSourceType == 3) {
                    fullScreenImpressionData = impressionData
                }

                historicClientModel!!.updateForAdImpression(impressionData)
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    fun onAdClick(
        adSourceType: Int,
        standardisedNativeId: Int,
        gameReqId: Int,
        adUnitName: String
    ) {
        if (!isInitialized) {
            return
        }

        // Run database operations asynchronously
        CoroutineManager.launchIO {
            try {
                // Clicks are recorded with the same identifiers as impressions, which keeps
                // lifetime imps and clicks per ad type comparable.
                historicClientModel!!.upsertAdClickData(
                    adSourceType,
                    standardisedNativeId,
                    gameReqId,
                    adUnitName
                )
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    fun incRequestCount(adUnitName: String, standardisedNativeId: Int) {
        if (!isInitialized) {
            return
        }
        // Synchronous and without a try, so model exceptions propagate to the caller.
        historicClientModel!!.incRequestCount(adUnitName, standardisedNativeId)
    }

    fun incGameRequestCountForPlacement(placementExtId: Int) {
        if (!isInitialized) {
            return
        }
        historicClientModel!!.incGameRequestCountForPlacement(placementExtId)
    }

    // ================ DATA ACCESS METHODS ================
    suspend fun getRevenueLatestNImps(adType: Int, count: Int): List<Double> {
        if (!isInitialized) {
            return ArrayList()
        }
        // Passes -1 for both window arguments and has no try, so exceptions from the model reach
        // the caller.
        return historicClientModel!!.getRevenueLatestNImps(adType, -1, -1, count)
    }

    suspend fun getRevenueLatestNImps(
        adSourceType: Int,
        n: Int,
        timeSinceNImps: Int = -1,
        timeSinceNSec: Int = -1
    ): List<Double> {
        if (!isInitialized) {
            return listOf() // Default value indicating an error
        }

        // The model takes its arguments in a different order from this method: type, impression
        // window, seconds window, then n, with the windows widened to Long.
        return try {
            historicClientModel!!.getRevenueLatestNImps(
                adSourceType,
                timeSinceNImps.toLong(),
                timeSinceNSec.toLong(),
                n
            )
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            listOf() // Default value indicating an error
        }
    }

    /**
     * runBlocking holds the calling thread until the query finishes. Exceptions are logged and
     * turned into an empty list.
     */
    fun getRevenueLatestNImpsBlocking(adType: Int, count: Int): List<Double> {
        if (!isInitialized) {
            return listOf()
        }

        try {
            return runBlocking {
                // Two Int arguments resolve to the two-parameter overload, because Kotlin prefers
                // the candidate that needs no default arguments.
                getRevenueLatestNImps(adType, count)
            }
        } catch (e: Exception) {
            Logger.d("mediation log: adsSdk: Error getting revenue of latest N impressions: ${e.message}")
            return listOf()
        }

    }

    suspend fun getAverageRevenueOfLastNImpressions(
        adSourceType: Int,
        n: Int,
        timeSinceNImps: Int,
        timeSinceNSec: Int
    ): Double? {
        if (!isInitialized) {
            // -1.0 signals "not initialized". Once initialized, the model's nullable result is
            // passed straight through.
            return -1.0 // Default value indicating an error
        }
        return historicClientModel!!.getAverageRevenueNImps(
            adSourceType,
            n,
            timeSinceNImps,
            timeSinceNSec,
        )
    }

    fun getAvgRevenueBlocking(
        adType: Int,
        gamePlacement: Int,
        mediationSource: Int,
        minImps: Int,
        maxImps: Int,
        useMultiplier: Int
    ): Double {
        if (!isInitialized) {
            return -1.0
        }

        return try {
            // A failure gives -1.0 here only if it escapes getAvgRevenue, which already maps model
            // exceptions to 0.0.
            runBlocking {
                getAvgRevenue(adType, gamePlacement, mediationSource, minImps, maxImps, useMultiplier)
            }
        } catch (e: Exception) {
            Logger.d("mediation log: adsSdk: Error getting avg revenue: ${e.message}")
            -1.0
        }
    }

    suspend fun getAvgRevenue(
        adType: Int,
        gamePlacement: Int,
        mediationSource: Int,
        minImps: Int,
        maxImps: Int,
        useMultiplier: Int
    ): Double {
        if (!isInitialized) {
            return -1.0 // Default value indicating an error
        }
        return try {
            historicClientModel!!.getAvgRevenue(
                adType,
                gamePlacement,
                mediationSource,
                minImps,
                maxImps,
                useMultiplier
            )


        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            // A failed query yields 0.0, while an uninitialized client yields -1.0, so the two
            // cases can be told apart.
            0.0
        }
    }

    fun getWalletBalance(): Long {
        if (!isInitialized) {
            return -1
        }
        return historicClientModel!!.getWalletBalance()
    }

    fun onPuzzleClear(puzzleType: String, clearTime: String, levelNumber: Int) {
        if (!isInitialized) {
            return
        }
        CoroutineManager.launchIO {
            // clearTime.toInt() throws NumberFormatException for text that is not an integer, and
            // nothing in this coroutine catches it.
            historicClientModel!!.upsertPuzzleData(
                timeClearedSeconds = clearTime.toInt(),
                puzzleName = puzzleType,
                levelNumber = levelNumber
            )
        }
    }

    fun getUserPayerStatus(): Boolean {
        if (!isInitialized) {
            return false
        }
        return historicClientModel!!.getUserData().isUserPayer
    }

    fun getUserNoAdsPayerStatus(): Boolean {
        if (!isInitialized) {
            return false
        }
        return historicClientModel!!.getUserNoAdsPayerStatus()
    }

    fun getUserSubscriptionStatus(): Boolean {
        if (!isInitialized) {
            return false
        }
        return historicClientModel!!.getUserData().isUserSubscriber
    }

    fun getCalenderDayForUser(): Int {
        if (!isInitialized) {
            return -1
        }
        // The model's value is narrowed to Int here.
        return historicClientModel!!.getCalenderDayForUser().toInt()
    }

    fun getPuzzleNumber(): Int {
        if (!isInitialized) {
            return -1
        }
        return historicClientModel!!.getPuzzleNumber()
    }

    fun getUserCurrDaySessionCount(): Int {
        if (!isInitialized) {
            return -1
        }
        return historicClientModel!!.getUserData().currentDaySessionCount
    }

    fun getGameRequestCountForPlacement(placementExtId: Int): Int {
        if (!isInitialized) {
            return -1
        }
        val data = historicClientModel!!.getGameRequestCountForPlacement(placementExtId)
        // No record for the placement gives -1, the same value as an uninitialized client.
        if (data == null) {
            return -1
        }
        return data.requestCount
    }

    fun getAdTypeDayData(adSourceType: Int): AdInfo? {
        if (!isInitialized) {
            return null
        }
        return historicClientModel!!.getAdTypeDayData(adSourceType)
    }

    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        if (!isInitialized) {
            return null
        }
        return historicClientModel!!.getAdUnitDayData(adUnitName)
    }

    suspend fun getAdRevenueLastNDays(currentTimestamp: Long, n: Long): Double {
        if (!isInitialized) {
            return 0.0
        }
        return try {
            // -1 for ad type, placement and mediation source leaves those filters open. The result
            // map's "revenue_sum" falls back to 0.0 when missing.
            val data = historicClientModel!!.getAggregatedDataLastNDays(-1, -1, -1, currentTimestamp, n)
            data["revenue_sum"]?.toDouble() ?: 0.0
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            0.0
        }
    }

    suspend fun getPlacementImpsLastNDays(gamePlacement: Int, mediationSource: Int, startTimeStamp: Long, endTimeStamp: Long): Pair<Int, Double> {
        if (!isInitialized) {
            return Pair(0, 0.0)
        }
        return try {
            // Arguments are positional: ad type open (-1), then placement, mediation source and
            // the two time bounds. The pair is (imps, revenue_sum), with 0 and 0.0 for missing
            // keys.
            val data = historicClientModel!!.getAggregatedDataLastNDays(-1, gamePlacement.toLong(), mediationSource.toLong(), startTimeStamp, endTimeStamp)
            Pair(data["imps"]?.toInt() ?: 0, data["revenue_sum"]?.toDouble() ?: 0.0)
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            Pair(0, 0.0)
        }
    }

    fun getPlacementImpsLastNDaysBlocking(gamePlacement: Int, mediationSource: Int, startTimeStamp: Long, endTimeStamp: Long): Pair<Int, Double> {
        if (!isInitialized) {
            return Pair(0, 0.0)
        }
        return try {
            runBlocking {
                getPlacementImpsLastNDays(gamePlacement, mediationSource, startTimeStamp, endTimeStamp)
            }
        } catch (e: Exception) {
            Logger.d("mediation log: adsSdk: Error getting wallet balance sum: ${e.message}")
            Pair(0, 0.0)
        }
    }

    suspend fun getTotalRevLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double { 
        if (!isInitialized) {
            return 0.0
        }
        // Ad revenue and IAP revenue are taken over the same two timestamps and simply added.
        val adRevenue = getAdRevenueLastNDays(startTimeStamp, endTimeStamp)
        val iapRevenue = getIapRevLastNDays(startTimeStamp, endTimeStamp)
        return adRevenue + iapRevenue
    }

    fun getIapRevLastNDays(n: Long, currentTimestamp: Long): Double {
        if (!isInitialized) {
            return 0.0
        }  
        // No try here, so model exceptions propagate, also through getTotalRevLastNDays.
        return historicClientModel!!.getIapSumLastNDays(n, currentTimestamp)
    }

    suspend fun getWalletBalanceSumLastNDays(n: Long, currentTimestamp: Long): Long {
        if (!isInitialized) {
            return 0
        }
        return historicClientModel!!.getWalletBalanceSumLastNDays(n, currentTimestamp)
    }
   
    fun getDauDaysLastNDays(n: Long, currentTimestamp: Long): Int {
        if (!isInitialized) {
            return 0
        }
        return historicClientModel!!.getDauDaysLastNDays(n, currentTimestamp)
    }


    fun getImpsCountForPlacement(placementExtId: Int): Int {
        if (!isInitialized) {
            return 0
        }
        // Reads the in-memory session map without the mutex. A placement with no impressions this
        // session gives 0.
        return placementImpsCurrSession[placementExtId] ?: 0
    }

    suspend fun getImpsCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) {
            return 0
        }
        // Only the ad type filter is set; placement and mediation source stay open with -1.
        val data = historicClientModel!!.getAggregatedDataLastNDays(adType.toLong(), -1, -1, startTimeStamp, endTimeStamp)
        return data["imps"]?.toInt() ?: 0
    }

    fun getImpsCountLastNDaysBlocking(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) {
            return 0
        }
        return try {
            runBlocking {
                getImpsCountLastNDays(adType, startTimeStamp, endTimeStamp)
            }
        } catch (e: Exception) {
            Logger.d("mediation log: adsSdk: Error getting wallet balance sum: ${e.message}")
            0
        }
    }

    suspend fun getPuzzleClearCount(levelNumber: String, n: Long, currentTimestamp: Long): Pair<Long, Long> {
        if (!isInitialized) {
            return Pair(0, 0)
        }
        return historicClientModel!!.getPuzzleClearCount(levelNumber, n, currentTimestamp)
    }
    
    suspend fun getPuzzleClearDetailsLastNDays(n: Long, currentTimestamp: Long, levelNumber: String): Pair<Long, Long> {
        if (!isInitialized) {
            return Pair(0, 0)
        }
        return historicClientModel!!.getPuzzleClearDetailsLastNDays(n, currentTimestamp, levelNumber)
    }

    suspend fun getImpsRevenueSumForAdType(adSourceType: Int, n: Int, timeSinceNImps: Int = -1, timeSinceNSec: Int = -1): Pair<Int, Double> {
        if (!isInitialized) {
            return Pair(0, 0.0)
        }
        return try {
            // Returns (count, revenue sum) from the model. Any failure becomes (0, 0.0) after
            // logging.
            historicClientModel!!.getLastNImpsRevenueSum(adSourceType, timeSinceNImps.toLong(), timeSinceNSec.toLong(), n)
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            Pair(0, 0.0)
        }
    }

    suspend fun getRecordCountForAdType(adSourceType: Int): Int {
        if (!isInitialized) {
            return -1 // Default value indicating an error
        }
        // Both window arguments are -1, so every stored record of the type is counted.
        return historicClientModel!!.getImpressionCount(adSourceType, -1, -1)
    }

    suspend fun getImpsSinceTimeStampForAdType(adSourceType: Int, timestamp: Long): Int? {
        if (!isInitialized) {
            return -1 // Default value indicating an error
        }
        // The caller's timestamp is converted with MediationUtil.convertToMilliSeconds before the
        // query.
        return historicClientModel!!.getImpsSinceTimeStamp(
            adSourceType, -1, -1,  // No time-based filtering
            MediationUtil.convertToMilliSeconds(timestamp)
        )
    }

    fun getTotalIapRevForUser(): Double {
        if (!isInitialized) {
            return 0.0
        }
        return historicClientModel!!.getUserData().lifetimeIapRevenueSum
    }

    suspend fun getTotalRevForUser(): Double {
        if (!isInitialized) {
            return 0.0
        }
        // Lifetime IAP revenue comes from user data, ad revenue from the unfiltered lifetime map.
        // A null map or missing key counts as 0.0.
        val totalIapRev = historicClientModel!!.getUserData().lifetimeIapRevenueSum
        val lifetimeData = historicClientModel!!.getLifetimeData(-1, -1, -1)
        val adRevenue = lifetimeData?.get("revenue_sum")?.toDouble() ?: 0.0
        return totalIapRev + adRevenue
    }

    suspend fun getLifetimeImpsClickForAdType(adSourceType: Int): Pair<Int, Int>? {
        if (!isInitialized) {
            return null
        }
        val lifetimeData = historicClientModel!!.getLifetimeData(adSourceType.toLong(), -1, -1)
        if (lifetimeData == null) {
            return null
        }
        // If either "imps" or "clicks" is missing, the whole result is null rather than a partial
        // pair.
        val imps = lifetimeData["imps"]?.toInt() ?: return null
        val clicks = lifetimeData["clicks"]?.toInt() ?: return null
        return Pair(imps, clicks)
    }

    suspend fun getLifetimeImpsCountForPlacement(placementId: Int): Int {
        if (!isInitialized) {
            return 0
        }
        val lifetimeData = historicClientModel!!.getLifetimeData(-1, placementId.toLong(), -1)
        return lifetimeData?.get("imps")?.toInt() ?: 0
    }

    /**
     * Index 0 holds source type 1 revenues and index 1 holds type 3, so consumers depend on this
     * order.
     */
    private suspend fun getRevenueFullScreenAdTypes(count: Int): List<List<Double>> {
        if (!isInitialized) {
            return emptyList()
        }
        val adTypeRevData = mutableListOf<List<Double>>()
        adTypeRevData.add(getRevenueLatestNImps(1, count))
        adTypeRevData.add(getRevenueLatestNImps(3, count))
        return adTypeRevData
    }


    private suspend fun sendHistoricClientTracking() {
        // Only mediation source 1 is reported. The loop lets more sources be added to this list.
        val mediationSources = listOf(1)

        for (mediationSource in mediationSources) {
            var startDayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
            var endDayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
            val prev28DayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(28)

            // The window's later bound starts at the 1-day mark and its earlier bound at the 7-day
            // mark. The earlier bound steps back 7 days per pass while it is not before the 28-day
            // mark, so passes run at 7, 14, 21 and 28, giving four weekly reports.
            var week = 1

            // Report week by week, going back as far as 28 days
            while (endDayTimeStamp >= prev28DayTimeStamp) {
                // Each query receives the earlier bound first and the later bound second.
                val dauDays = getDauDaysLastNDays(endDayTimeStamp, startDayTimeStamp)
                val puzzleClearData = getPuzzleClearDetailsLastNDays(endDayTimeStamp, startDayTimeStamp, "-1")
                // Average clear time is the second value divided by the first. With zero clears,
                // 0/0.0 would give NaN, so "0" is sent instead.
                val avgPuzzleClearTime = if (puzzleClearData.first.toInt() == 0) {
                    "0"
                } else {
                    MediationUtil.toNonScientificString(puzzleClearData.second / puzzleClearData.first.toDouble())
                }
                // Placements 2, 1, 3, 4 and 5 are queried in the same order in which their values
                // are joined below.
                val bnPlacementData = getPlacementImpsLastNDays(2, mediationSource, endDayTimeStamp, startDayTimeStamp)
                val itPlacementData = getPlacementImpsLastNDays(1, mediationSource, endDayTimeStamp, startDayTimeStamp)
                val rvPlacementData = getPlacementImpsLastNDays(3, mediationSource, endDayTimeStamp, startDayTimeStamp)
                val aoPlacementData = getPlacementImpsLastNDays(4, mediationSource, endDayTimeStamp, startDayTimeStamp)
                val placement5Data = getPlacementImpsLastNDays(5, mediationSource, endDayTimeStamp, startDayTimeStamp)

                // Average revenue per impression. For example, 4 imps with revenue 0.02 give
                // 0.005. Zero imps give "0" instead of a NaN division.
                val bnAvg = if (bnPlacementData.first == 0) "0" else MediationUtil.toNonScientificString(bnPlacementData.second / bnPlacementData.first.toDouble())
                val itAvg = if (itPlacementData.first == 0) "0" else MediationUtil.toNonScientificString(itPlacementData.second / itPlacementData.first.toDouble())
                val rvAvg = if (rvPlacementData.first == 0) "0" else MediationUtil.toNonScientificString(rvPlacementData.second / rvPlacementData.first.toDouble())
                val aoAvg = if (aoPlacementData.first == 0) "0" else MediationUtil.toNonScientificString(aoPlacementData.second / aoPlacementData.first.toDouble())
                val placement5Avg = if (placement5Data.first == 0) "0" else MediationUtil.toNonScientificString(placement5Data.second / placement5Data.first.toDouble())
            
                // Impression counts joined with "@", for example "10@3@2@0@1" for placements 2, 1,
                // 3, 4, 5.
                val trackParamTemp = "${bnPlacementData.first}@${itPlacementData.first}@${rvPlacementData.first}@${aoPlacementData.first}@${placement5Data.first}" 
                val trackParamRevTemp = "$bnAvg@$itAvg@$rvAvg@$aoAvg@$placement5Avg"  
                // Week index and DAU days, for example "1@5" for the most recent week with five
                // active days.
                val paramRev = week.toString() + "@" + dauDays.toString()
    
    
                AdmonMediation.getInstance().admonConfig.trackCounter(
                    MediationUtil.getTrackerForMediationSource(mediationSource),
                    "historic_placement_tracking",
                    paramRev, puzzleClearData.first.toString(), avgPuzzleClearTime,
                    trackParamTemp,
                    trackParamRevTemp
                )
    
                // The next window ends one day before this window's earlier bound, so weeks do not
                // overlap.
                startDayTimeStamp = MediationUtil.subtractNDays(endDayTimeStamp, 1)
                endDayTimeStamp = MediationUtil.subtractNDays(endDayTimeStamp, 7)
                week++
            }
        }
    }

    private fun sendHistoricalClientDataToNative() {
        CoroutineManager.launchDefault {
            // Int.MAX_VALUE as the count asks for every stored revenue value of types 1 and 3.
            val data = getRevenueFullScreenAdTypes(Int.MAX_VALUE)
            AdmonMediation.getInstance().admonConfig.sendHistoricalClientDataToNative(data)
        }
    }

    suspend fun checkAndUpdatePendingImpression() {
        if (!isInitialized) {
            return
        }

        try {
            val key = "FULL_SCREEN_IMPRESSION_DATA_STORE"
            // This key holds one ImpressionData as JSON, stored for replay into the model.
            val impressionDataStored = settings!!.getStringOrNull(key)

            if (impressionDataStored != null) {
                // The key is removed before decoding, so a malformed or failing entry is dropped
                // after one attempt and logged, not retried.
                settings!!.remove(key)
                val impressionData = Json.decodeFromString<ImpressionData>(impressionDataStored)
                historicClientModel!!.updateForAdImpression(impressionData)
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Callback variant for Java callers. It returns the launched Job, or null after reporting
     * onError when the client is not initialized.
     */
    fun checkAndUpdatePendingImpressionJava(callback: AdmonMediation.InitializationCallback? = null): Job? {
        if (!isInitialized) {
            Logger.d("mediation log: adsSdk: HistoricClient not initialized, cannot check pending impressions")
            callback?.onError(Exception("HistoricClient not initialized"))
            return null
        }

        return CoroutineManager.launchIO {
            try {
                // checkAndUpdatePendingImpression logs its own exceptions, so a failed replay
                // still ends in onSuccess. onError sees only exceptions thrown outside it.
                checkAndUpdatePendingImpression()
                Logger.d("mediation log: adsSdk: Pending impression check completed")
                callback?.onSuccess()
            } catch (e: Exception) {
                Logger.d("mediation log: adsSdk: Error checking pending impressions: ${e.message}")
                callback?.onError(e)
            }
        }
    }

    suspend fun showAllImpressionData() {
        // There is no isInitialized check here, so calling this before initialize throws
        // NullPointerException from !!.
        historicClientModel!!.showAllImpressionData()
    }
}
