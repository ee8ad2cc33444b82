package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal suspend fun HistoricClientModel.migrateImpsDataBlock(impsData: List<Double>, adType: Long) {
    // The timestamps count down from now, one per entry. With now = 1000, the entries get 1000,
    // 999 and 998.
    val now = MediationUtil.getCurrentTimestamp()
    for(i in impsData.indices){

        val revenue: Double = impsData[i]

        database.impressionLevelDataQueries.insert(
            adType,
            -1,
            1,
            revenue / 1_000,
            now - i,
            1.0
        )

    }
}
