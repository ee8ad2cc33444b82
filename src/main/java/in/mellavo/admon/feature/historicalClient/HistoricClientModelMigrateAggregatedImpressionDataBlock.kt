package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

/**
 * Each key is a timestamp converted to milliseconds for the day row. Revenue is divided by 1,000,
 * so 2500.0 is stored as 2.5. Clicks are 0, placement is -1, source is 1 and the ad unit is "".
 */
internal suspend fun HistoricClientModel.migrateAggregatedImpressionDataBlock(adMigrationData: MutableMap<Long, Pair<Double, Int>>, adType: Long) {
    for(key in adMigrationData.keys) {
        val timeStamp: Long = key.toLong()
        val revenue: Double? = adMigrationData[timeStamp]?.first
        val count: Long? = adMigrationData[timeStamp]?.second?.toLong()

        // Entries without a revenue or count value are skipped and add nothing to the lifetime
        // totals.
        if(revenue == null || count == null) {
            continue
        }

        database.aggregatedImpressionDataQueries.insert(
            revenue / 1_000,
            count,
            0,
            MediationUtil.convertToMilliSeconds(timeStamp),
            adType,
            -1,
            1,
            ""
        )


        // The lifetime row is read again for every key, so each entry's totals are added once.
        val lifeTimeDataRow = database.aggregatedImpressionDataQueries.getLifetime(adType, -1, 1).executeAsOneOrNull()
        val imps: Long? = lifeTimeDataRow?.countOfImpressions

        // Add to the lifetime row if it exists, otherwise create it
        if(imps != null) {
            database.aggregatedImpressionDataQueries.updateLifetime(
                revenue / 1_000,
                count,
                0,
                adType,
                -1,
                1
            )
        } else{
            database.aggregatedImpressionDataQueries.insertLifetime(
                revenue / 1_000,
                count,
                0,
                adType,
                -1,
                1
            )
        }
    }
}
