package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HistoricClientModel {

    private val database = DbClient().getDatabase()

    private var userData: UserData = UserData()

    private var puzzleClearDetails: List<PuzzleClearData> = listOf()

    private var crashesData: List<CrashesData> = listOf()

    // map of ad unit name to the number of requests made for that ad unit
    private var adUnitDayData: AdUnitDayData = AdUnitDayData(mutableMapOf())

    // map of ad type to the number of requests made for that ad type
    private var adTypeDayData: AdTypeDayRequest = AdTypeDayRequest(mutableMapOf())

    // map of placement to the number of requests made for that placement
    private var gameRequestDayData: GameRequestDayData = GameRequestDayData(mutableMapOf())

    fun getTotalCrashesForDauDays(numOfDays: Int , logicToRun : String): Int{
        var totalCrashes =0
        // The "revert_logic" and "phase_logic" modes skip the entry at index 0 and count the next
        // numOfDays entries instead.
        val startIndex = if (logicToRun == "revert_logic" || logicToRun == "phase_logic") {
            1 // Start from the second element
        } else {
            0 // Start from the first element
        }
        // Clamped to the list size, so asking for more days than exist sums only what is stored.
        // With numOfDays 3, startIndex 1 and 3 entries, only indices 1 and 2 are summed.
        val endIndex = minOf(numOfDays + startIndex, crashesData.size)
        for (i in startIndex until endIndex) {
            totalCrashes += crashesData[i].crashesCount.toInt()
        }
        return totalCrashes    }

    fun getTotalCrashesEntries(): Int{
        return crashesData.size
    }

    // Puzzle
     fun getPuzzleNumber(): Int{
        return userData.puzzleNumber
    }

    // User
    fun getUserPayerStatus(): Boolean {
        return userData.isUserPayer
    }

    fun getUserSubscriptionStatus(): Boolean {
        return userData.isUserSubscriber
    }

    fun getUserNoAdsStatus(): Boolean {
        return userData.isNoAdsPackageBuyer
    }

    fun getTotalIapRev() : Double{
        return userData.lifetimeIapRevenueSum
    }
    fun getWalletBalance() : Long{
        return userData.walletBalance
    }

    // Returns (total puzzle count, total puzzle clear time) for the given range and puzzle type
    suspend fun getPuzzleClearDetailsLastNDays(
        startTimeStamp: Long,
        endTimeStamp: Long,
        puzzleType: String
    ): Pair<Long, Long> {
        try {
            // The query runs on the IO dispatcher, not the caller's thread. A failure gives (0,
            // 0), the same as a range with no rows.
            return withContext(Dispatchers.IO) {
                var puzzleClearTime = 0L
                var puzzleCount = 0L
                val aggregatedGameData =
                    database.getAggregatedGameDataQueries().getLatestNDaysData(
                        startTimeStamp,
                        endTimeStamp,
                        puzzleType
                    ).executeAsList()
                for (data in aggregatedGameData) {
                    puzzleClearTime += data.puzzleClearTime
                    puzzleCount += data.puzzleCount
                }
                // Count comes first, then total clear time.
                Pair(puzzleCount, puzzleClearTime)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getPuzzleClearDetailsLastNDays", e)
        }
        return Pair(0L,0L)
    }


    fun getNumPuzzlesClearedTillLastIT(puzzleType: List<String>) : Int{
        try {
            var numPuzzlesClearedTillLastIT = 0

            // List order matters: counting stops at the first matching entry whose interstitial
            // was shown.
            for (puzzleClearData in puzzleClearDetails) {
                if (puzzleType.contains(puzzleClearData.puzzleClearType) ) {
                    if (!puzzleClearData.isInterstitialShown) {
                        numPuzzlesClearedTillLastIT++
                    } else {
                        return numPuzzlesClearedTillLastIT
                    }
                }
            }
            // -1 means no matching entry showed an interstitial, which includes an empty list. 0
            // is returned only when an exception is caught.
            return -1
        }catch (e : Exception){
            Logger.e("Feature:", "HistoricalClient: getNumPuzzlesClearedTillLastIT", e)
        }
        return 0
    }

    suspend fun getRevenueLatestNImps(adType: Long, gamePlacement: Long , mediationSource : Long, count: Long): MutableList<Double> {
        try {
            return withContext(Dispatchers.IO)
            {
                 database.getImpressionLevelDataQueries().getNImpressionsOfType(adType,gamePlacement,mediationSource,count).executeAsList().map { it.revenue }.toMutableList()
         }}
        catch (e : Exception){
            // A failed query returns an empty list, the same as having no impressions.
            Logger.e("Feature:", "HistoricalClient: getRevenueLatestNImps", e)
        }
        return mutableListOf()
    }

    suspend fun getMaxSessionDurationPerDay(dayCount :Long, fromTimestamp:Long, toTimestamp:Long) : List<Long>{
        try{
            return withContext(Dispatchers.IO){
                // Rows with a null maxDuration are dropped, so the list can have fewer entries
                // than days.
                database.getSessionLevelDataQueries().getMaxSessionDurationPerDay( fromTimestamp,toTimestamp, dayCount).executeAsList().mapNotNull { it.maxDuration }
                        }
                    }catch (e:Exception){
            Logger.e("Feature:", "HistoricalClient: getMaxSessionDurationPerDay", e)
        }
        return emptyList()
    }


    fun incRequestCount(adUnitName: String, adType: Int){
        //For ad unit name
        if(adUnitDayData.dayDataMap.containsKey(adUnitName)){
            // The count is raised in place on the stored AdInfo. A name seen for the first time
            // starts at 1.
            adUnitDayData.dayDataMap[adUnitName]!!.requestCount++
        }else{
            adUnitDayData.dayDataMap.put(adUnitName, AdInfo(1))
        }

        //For ad type
        if(adTypeDayData.dayDataMap.containsKey(adType)){
            adTypeDayData.dayDataMap[adType]!!.requestCount++
        }else{
            adTypeDayData.dayDataMap.put(adType, AdInfo(1))
        }
    }

    fun incGameRequestCountForPlacement(placement: Int){
          if(gameRequestDayData.dayDataMap.containsKey(placement)){
              gameRequestDayData.dayDataMap[placement]!!.requestCount++
          }
        else{
            gameRequestDayData.dayDataMap.put(placement, AdInfo(1))
          }
    }
}
