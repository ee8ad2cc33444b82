package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import storage.PrimitiveSettings

class HistoricClientModel(
    private val database: MainAppDatabase,
    private val settings: PrimitiveSettings
) {

    private var puzzleClearDetails: MutableList<PuzzleClearData> = mutableListOf()
    private var crashesData: MutableList<CrashesData> = mutableListOf()
    private var userData: UserData = UserData()
    private var adUnitDayData: AdUnitDayData = AdUnitDayData()
    private var adTypeDayData: AdTypeDayRequest = AdTypeDayRequest()
    private var gameRequestDayData: GameRequestDayData = GameRequestDayData()

    private val saveDataLock = Mutex()

    suspend fun insertSessionData(sessionData: SessionData) {
        try {
            // Runs the blocking query off the caller's dispatcher.
            withContext(Dispatchers.IO) {
                database.sessionLevelDataQueries.insert(
                    sessionData.appStartTime,
                    sessionData.appPauseTime,
                    sessionData.timeSpentOnAds,
                    if (sessionData.softLaunch) 1L else 0L
                )
                Logger.d("Feature:", "HistoricalClient: insertSessionData: $sessionData")
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: insertSessionData: $sessionData", e)
        }
    }

    suspend fun migrateAggregatedImpressionData(lastOneHourImpsData: Map<Long, Pair<Number, Number>>, snapshotTime: Long) {
        try {
            withContext(Dispatchers.IO) {
                // The model itself is passed in so the block can update this instance.
                migrateAggregatedImpressionDataBlock(lastOneHourImpsData, this@HistoricClientModel, snapshotTime)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateAggregatedImpressionData", e)
        }
    }

    suspend fun migrateAggregatedPuzzleData(migration: HistoricClientMigration) {
        try {
            withContext(Dispatchers.IO) {
                migrateAggregatedPuzzleDataBlock(migration, this@HistoricClientModel)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateAggregatedPuzzleData", e)
        }
    }

    fun migrateCrashesData(historicCrashesData: List<Pair<Number, Number>>) {
        // (session time in seconds -> crash number)
        try {
            historicCrashesData.forEach {
                val crash = CrashesData(
                    MediationUtil.convertToMilliSeconds(it.first.toInt()),
                    it.second.toInt()
                )
                crashesData.add(crash)
                // The new entry is dropped once the list reaches 100, so at most 99 crash entries
                // are kept. Entries are appended to any already held, with no clearing first.
                if (crashesData.size >= 100) {
                    crashesData.removeLastOrNull()
                    return
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateCrashesData", e)
        }
    }

    suspend fun migrateImpsData(last100ImpressionCpm: List<Double>, snapshotTime: Long) {
        try {
            withContext(Dispatchers.IO) {
                migrateImpsDataBlock(last100ImpressionCpm, this@HistoricClientModel, snapshotTime)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateImpsData", e)
        }
    }

    fun migratePuzzleData(migrationData: HistoricClientMigration) {
        try {
            migrationData.last100PuzzleType.forEachIndexed { currentIndex, _ ->
                if (currentIndex < migrationData.last100PuzzleType.size &&
                    currentIndex < migrationData.last100PuzzleClearTime.size &&
                    currentIndex < migrationData.last100PuzzleClearInterstitialRelation.size
                ) {
                    val clearTimeData = PuzzleClearData(
                        migrationData.last100PuzzleType[currentIndex],
                        migrationData.last100PuzzleClearTime[currentIndex].toInt(),
                        migrationData.last100PuzzleClearInterstitialRelation[currentIndex].toInt() == 1
                    )
                    puzzleClearDetails.add(clearTimeData)

                    // Same cap as for crashes: the hundredth entry is removed and the loop stops,
                    // so at most 99 puzzle clears are kept.
                    if (puzzleClearDetails.size >= 100) {
                        puzzleClearDetails.removeLastOrNull()
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migratePuzzleData", e)
        }
    }

    fun onWalletBalanceUpdate(totalBalance: Long) {
        userData.walletBalance = totalBalance
    }

    fun resetCrashesDataForUser() {
        crashesData.clear()
    }

    suspend fun resetHistoricData() {
        // The database is truncated first, then the cleared lists are saved. The user data and day
        // data are saved unchanged.
        DataBaseHelper.truncateDatabase()
        puzzleClearDetails.clear()
        crashesData.clear()
        saveData()
    }

    suspend fun saveData() {
        try {
            // The lock keeps concurrent saves from interleaving their writes. Only this method
            // takes it, so the mutators below do not wait on it.
            saveDataLock.withLock {
                settings.putString(
                    "PUZZLE_CLEARS_DATA_STORE",
                    Json.encodeToString(ListSerializer(PuzzleClearData.serializer()), puzzleClearDetails)
                )
                settings.putString("USER_DATA_STORE", Json.encodeToString(UserData.serializer(), userData))
                settings.putString(
                    "CRASHES_DATA_STORE",
                    Json.encodeToString(ListSerializer(CrashesData.serializer()), crashesData)
                )
                settings.putString("AD_UNIT_DAY_DATA", Json.encodeToString(AdUnitDayData.serializer(), adUnitDayData))
                settings.putString("AD_TYPE_DAY_DATA", Json.encodeToString(AdTypeDayRequest.serializer(), adTypeDayData))
                settings.putString(
                    "GAME_REQUEST_DAY_DATA",
                    Json.encodeToString(GameRequestDayData.serializer(), gameRequestDayData)
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: saveData getting null in crashes: $crashesData", e)
        }
    }

    fun setPuzzleNumber(puzzleNumber: Int) {
        userData.puzzleNumber = puzzleNumber
    }
}
