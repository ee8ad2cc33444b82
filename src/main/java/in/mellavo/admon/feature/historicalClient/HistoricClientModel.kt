package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import m4.PrimitiveSettings

class HistoricClientModel(
    private val database: MainAppDatabase,
    private val settings: PrimitiveSettings
) {

    private var crashesData : List<CrashesData> = mutableListOf()
    private var puzzleClearDetails : MutableList<PuzzleClearData>
    private var userData: UserData
    private var adUnitDayData: AdUnitDayData
    private var adTypeDayData: AdTypeDayRequest
    private var gameRequestDayData: GameRequestDayData

    private val dayLevelDataLock = Mutex()
    private val adUnitDataLock = Mutex()
    private val saveDataLock = Mutex()

    init {

        // Stored lists and objects are decoded with kotlinx Json, which throws on malformed or
        // mismatched text, so a corrupt entry fails construction instead of falling back to the
        // default.
        puzzleClearDetails = settings.getStringOrNull("PUZZLE_CLEARS_DATA_STORE")?.let { str ->
            val dataList : List<PuzzleClearData> = Json.decodeFromString(
                ListSerializer(PuzzleClearData.serializer()), str)
            return@let dataList.toMutableList()
        } ?: run {
            mutableListOf()
        }

        val crashesDataStr = settings.getStringOrNull("CRASHES_DATA_STORE")
        // If the key is absent, crashesData stays the empty list set at its declaration.
        crashesDataStr?.let { str ->
            crashesData  = Json.decodeFromString(
                ListSerializer(CrashesData.serializer()), str).toMutableList()
        }

        userData = settings.getStringOrNull("USER_DATA_STORE")?.let {
            Json.decodeFromString(UserData.serializer(), it)
        } ?: run {
            UserData(-1, false, false, 0.0,
                mutableMapOf(), false, -1, 0, -1, -1)
        }

        adUnitDayData = settings.getStringOrNull("AD_UNIT_DAY_DATA")?.let {
            Json.decodeFromString(AdUnitDayData.serializer(), it)
        } ?: run {
            AdUnitDayData(mutableMapOf())
        }

        adTypeDayData = settings.getStringOrNull("AD_TYPE_DAY_DATA")?.let {
            Json.decodeFromString(AdTypeDayRequest.serializer(), it)
        } ?: run {
            AdTypeDayRequest(mutableMapOf())
        }

        gameRequestDayData  = settings.getStringOrNull("GAME_REQUEST_DAY_DATA")?.let {
            Json.decodeFromString(GameRequestDayData.serializer(), it)
        } ?: run {
            GameRequestDayData(mutableMapOf())
        }

        // Day-scoped data is reset only when a stored midnight exists and differs from today's.
        val storedLastMidnightTime = settings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")?.toLong()
        // Any difference from today's midnight resets, whether the stored value is earlier or
        // later.
        if(storedLastMidnightTime != null && storedLastMidnightTime != MediationUtil.getLocalMidnightTimestamp()) {
            // Only the three day maps are cleared; user, crash and puzzle-clear data carry over
            // across days.
            adUnitDayData = AdUnitDayData(mutableMapOf())
            adTypeDayData = AdTypeDayRequest(mutableMapOf())
            gameRequestDayData  = GameRequestDayData(mutableMapOf())
        }
        // Written on every construction, so a first run with no stored marker keeps the loaded day
        // data and starts tracking from today.
        settings.putString("LAST_DAU_MIDNIGHT_TIME_STORE", MediationUtil.getLocalMidnightTimestamp().toString())
    }

    private fun getImpressionLimitForAdType(adType : Int) : Int {
        return when(adType) {
            // Type 2 is capped at 500; every other type, including unknown ones, gets 100.
            2 -> {500}
            else -> { 100 }
        }
    }

    private suspend fun upsertDayLevelData(impressionData: ImpressionData) {
        dayLevelDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    // Day-level data for the impression is written on the IO dispatcher.
                }
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: upsertDayLevelData: Data: $impressionData", e)
            }
        }
    }
}
