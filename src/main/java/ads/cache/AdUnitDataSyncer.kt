/*
 * Uploads per-day ad statistics kept in AdStatsTracker to a backend, at most once per sync
 * interval. run skips the envelope for the current UTC date and turns the other days' unsynced
 * ad-unit entries and unsynced per-SSP entries into two payload lists. Each list is posted in
 * batches of ten through sendBatch. After each accepted batch, run stamps lastSyncTime, flags the
 * matching entries as synced by label and name, and has ConfigStore persist the state. Every
 * exception inside run is swallowed, so a failed batch leaves its entries unsynced for a later
 * run.
 */
package ads.cache

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.AdUnitDataRequest
import tech.jalvalor.core_sdk.core.AdUnitInfoPayload
import tech.jalvalor.core_sdk.core.InHouseInfoPayload
import tech.jalvalor.core_sdk.core.SdkInfo
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.network.DataState

/**
 * Uses the app context for the package name and the ad ID lookup, and uses the ConfigStore, whose
 * updateValues saves the tracker state after each accepted batch.
 */
internal class AdUnitDataSyncer(
    private val appContext: Context,
    private val repository: ConfigStore
) {

    /**
     * Batches are sent one after another, each suspending until its response arrives, and all
     * ad-unit batches go before any SSP batch.
     */
    suspend fun run(scope: CoroutineScope) {
        try {

            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - AdStatsTracker.data.lastSyncTime

            // Returns when no more than the interval has passed: with a 3,600,000 ms interval, a
            // sync 3,000,000 ms ago sends nothing, while one 3,600,001 ms ago proceeds.
            if (elapsedTime <=  SdkConfig.config.syncIntervalMillis) return

            // Envelopes whose label equals this date string are left out of both lists, so this
            // run never uploads the current day.
            val currentDate = SdkConfig.getUtcDateString()

            // When ad ID use is off, every payload carries an empty idfa.
            val adId = if (SdkConfig.config.isAdIdEnabled) {
                AdHelper.getAdId(appContext)
            } else {
                ""
            }

            // Builds one payload per unsynced unit of each earlier day, with every counter sent as
            // a string; metrics, inHouseCounts and launch statistics map onto the request's field
            // names as listed.
            val adUnitPayloads = ArrayList<AdUnitInfoPayload>()
            AdStatsTracker.data.envelopes.items
                .filter { it.label != currentDate }
                .forEach { envelope ->
                    envelope.payload.items
                        .filter { !it.isSynced }
                        .forEach { adUnit ->
                            adUnitPayloads.add(
                                AdUnitInfoPayload(
                                    packageName = appContext.packageName.toString(),
                                    sdkVersion = "1.2.4",
                                    deviceId = AdStatsTracker.data.deviceId,
                                    crmId = SdkConfig.config.region,
                                    coreVersion = SdkInfo.coreVersion,
                                    idfa = adId,
                                    label = envelope.label,
                                    unitName = adUnit.name,
                                    sentCount = adUnit.metrics.requests.toString(),
                                    requestCount = adUnit.inHouseCounts.requests.toString(),
                                    responseCount = adUnit.metrics.loaded.toString(),
                                    impressionCount = adUnit.metrics.impressions.toString(),
                                    clickCount = adUnit.inHouseCounts.loaded.toString(),
                                    customClickCount = adUnit.launch.count.toString(),
                                    billableImpressionCount = adUnit.inHouseCounts.impressions.toString(),
                                    costA = adUnit.launch.min.toString(),
                                    costB = adUnit.launch.max.toString(),
                                    costC = adUnit.launch.total.toString(),
                                    revenue = adUnit.revenue.toString(),
                                    revenueCount = adUnit.revenueCount.toString()
                                )
                            )
                        }
                }

            // This pass walks every unit, synced or not, and takes each unsynced SSP under it, so
            // SSP rows can still be sent for a day whose units were already marked synced.
            val inHousePayloads = ArrayList<InHouseInfoPayload>()
            AdStatsTracker.data.envelopes.items
                .filter { it.label != currentDate }
                .forEach { envelope ->
                    envelope.payload.items.forEach { adUnit ->
                        adUnit.ssps.items
                            .filter { !it.isSynced }
                            .forEach { ssp ->
                                inHousePayloads.add(
                                    InHouseInfoPayload(
                                        packageName = appContext.packageName.toString(),
                                        sdkVersion = "1.2.4",
                                        deviceId = AdStatsTracker.data.deviceId,
                                        crmId = SdkConfig.config.region,
                                        coreVersion = SdkInfo.coreVersion,
                                        idfa = adId,
                                        label = envelope.label,
                                        unitName = adUnit.name,
                                        sspName = ssp.name,
                                        impressionCount = ssp.metrics.impressions.toString(),
                                        clickCount = ssp.inHouseCounts.impressions.toString(),
                                        sentCount = ssp.metrics.requests.toString(),
                                        responseCount = ssp.metrics.loaded.toString(),
                                        automaticClickCount = ssp.inHouseCounts.requests.toString(),
                                        customClickCount = ssp.inHouseCounts.loaded.toString(),
                                        automaticImpressionCount = ssp.loadTime.count.toString(),
                                        customImpressionCount = ssp.failTime.count.toString(),
                                        costA = ssp.loadTime.min.toString(),
                                        costB = ssp.loadTime.max.toString(),
                                        costC = ssp.loadTime.total.toString(),
                                        automaticCostA = ssp.failTime.min.toString(),
                                        automaticCostB = ssp.failTime.max.toString(),
                                        automaticCostC = ssp.failTime.total.toString(),
                                        revenue = ssp.revenue.toString(),
                                        revenueCount = ssp.revenueCount.toString()
                                    )
                                )
                            }
                    }
                }

            if (adUnitPayloads.isNotEmpty()) {
                // chunked(10) splits, for example, 23 payloads into batches of 10, 10 and 3, each
                // sent as its own POST with an empty in-house list.
                adUnitPayloads.chunked(10).forEach { chunk ->
                    val response = sendBatch(
                        adUnits = chunk,
                        inHouse = emptyList()
                    )
                    // Only a non-null data field counts as success; otherwise the chunk stays
                    // unsynced and is rebuilt on a later run.
                    if (response.data != null) {
                        AdStatsTracker.data.lastSyncTime = System.currentTimeMillis()
                        // Marking and persisting after each chunk means that if a later chunk
                        // fails, the chunks already accepted are not sent again.
                        markUnitSynced(chunk)
                        repository.updateValues()
                    }
                }

            }

            if (inHousePayloads.isNotEmpty()) {
                // Same batching as above, carrying only SSP rows with an empty ad-unit list.
                inHousePayloads.chunked(10).forEach { chunk ->
                    val response = sendBatch(
                        adUnits = emptyList(),
                        inHouse = chunk
                    )
                    if (response.data != null) {
                        AdStatsTracker.data.lastSyncTime = System.currentTimeMillis()
                        markSspSynced(chunk)
                        repository.updateValues()
                    }
                }

            }

        } catch (e: Throwable) {
            // Sync errors are swallowed.
        }
    }

    /**
     * Serializes the request with ConfigStore's Json instance, parses the text into a JSONObject
     * for ApiClient, and POSTs it with fixed JSON headers; the DataState is returned unchanged.
     */
    private suspend fun sendBatch(
        adUnits: List<AdUnitInfoPayload>,
        inHouse: List<InHouseInfoPayload>
    ): DataState<String> {

        val requestBody = AdUnitDataRequest(
            listOfSdkAdUnitData = adUnits,
            listOfSdkInHouseData = inHouse
        )

        val url = "https://hb.sdk-backend.example/user-module/v2/saveSDKAdUnitData"

        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Connection" to "close",
            "requestId" to "sdk_request"
        )

        val jsonObject = JSONObject(
            ConfigStore.json.encodeToString(
                AdUnitDataRequest.serializer(),
                requestBody
            )
        )

        return ApiClient.request(
            url = url,
            method = "POST",
            headers = headers,
            body = jsonObject
        )
    }

    /**
     * Looks up the day by label and then the unit by name, and the first match wins, so a
     * duplicate name under one label marks only the first entry; a payload whose day or unit is no
     * longer present is skipped.
     */
    private fun markUnitSynced(units: List<AdUnitInfoPayload>) {
        units.forEach { info ->
            val envelope = AdStatsTracker.data.envelopes.items.firstOrNull { it.label == info.label } ?: return@forEach
            val unitEntry = envelope.payload.items.firstOrNull { it.name == info.unitName } ?: return@forEach
            unitEntry.isSynced = true
        }
    }

    /**
     * Same lookup one level deeper, matching the SSP by name under the found unit.
     */
    private fun markSspSynced(payloads: List<InHouseInfoPayload>) {
        payloads.forEach { payload ->
            val envelope = AdStatsTracker.data.envelopes.items.firstOrNull { it.label == payload.label } ?: return@forEach
            val unit = envelope.payload.items.firstOrNull { it.name == payload.unitName } ?: return@forEach
            val ssp = unit.ssps.items.firstOrNull { it.name == payload.sspName } ?: return@forEach
            ssp.isSynced = true
        }
    }
}
