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
 * Reports per-day ad unit and SSP statistics for every day except the current UTC day. Each entry
 * is marked synced once a request carrying it succeeds, so it is never sent again.
 */
class AdUnitDataSyncer(
    private val appContext: Context,
    private val repository: ConfigStore
) {

    suspend fun run(scope: CoroutineScope) {
        try {

            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - AdStatsTracker.data.lastSyncTime

            // Runs only once more than the sync interval has passed, e.g. with a 3,600,000 ms
            // interval, a sync 3,000,000 ms ago is skipped. The time advances only after a
            // successful batch, so a run with nothing to send lets the next call try again.
            if (elapsedTime <=  SdkConfig.config.syncIntervalMillis) return

            // Today's envelope is excluded because its counts can still grow. It is sent on a
            // later day.
            val currentDate = SdkConfig.getUtcDateString()

            // When ad ID collection is disabled, an empty string is sent as idfa.
            val adId = if (SdkConfig.config.isAdIdEnabled) {
                AdHelper.getAdId(appContext)
            } else {
                ""
            }

            val adUnitPayloads = ArrayList<AdUnitInfoPayload>()
            // Builds one payload per unsynced ad unit in each past day.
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
                                    sentCount = adUnit.stats.sent.toString(),
                                    requestCount = adUnit.stats.requests.toString(),
                                    responseCount = adUnit.stats.responses.toString(),
                                    impressionCount = adUnit.stats.impressions.toString(),
                                    clickCount = adUnit.counts.clicks.toString(),
                                    customClickCount = adUnit.counts.customClicks.toString(),
                                    billableImpressionCount = adUnit.counts.billableImpressions.toString(),
                                    costA = adUnit.revenue.min.toString(),
                                    costB = adUnit.revenue.max.toString(),
                                    costC = adUnit.revenue.total.toString(),
                                    isAppForegrounded = adUnit.flagA.toString(),
                                    isSplashInForeground = adUnit.flagB.toString()
                                )
                            )
                        }
                }

            val inHousePayloads = ArrayList<InHouseInfoPayload>()
            // Walks every unit, synced or not, because SSP entries carry their own synced flag.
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
                                        impressionCount = ssp.stats.impressions.toString(),
                                        clickCount = ssp.stats.clicks.toString(),
                                        sentCount = ssp.stats.sent.toString(),
                                        responseCount = ssp.stats.responses.toString(),
                                        automaticClickCount = ssp.counts.automaticClicks.toString(),
                                        customClickCount = ssp.counts.customClicks.toString(),
                                        automaticImpressionCount = ssp.counts.automaticImpressions.toString(),
                                        customImpressionCount = ssp.counts.customImpressions.toString(),
                                        costA = ssp.revenue.min.toString(),
                                        costB = ssp.revenue.max.toString(),
                                        costC = ssp.revenue.total.toString(),
                                        automaticCostA = ssp.extra.min.toString(),
                                        automaticCostB = ssp.extra.max.toString(),
                                        automaticCostC = ssp.extra.total.toString(),
                                        isAppForegrounded = ssp.flagA.toString(),
                                        isSplashInForeground = ssp.flagB.toString()
                                    )
                                )
                            }
                    }
                }

            if (adUnitPayloads.isNotEmpty()) {
                // Sends at most 10 payloads per request, e.g. 23 payloads give requests of 10, 10
                // and 3. Each chunk succeeds or fails on its own.
                adUnitPayloads.chunked(10).forEach { chunk ->
                    val response = sendBatch(
                        adUnits = chunk,
                        inHouse = emptyList()
                    )
                    // A null data field counts as failure, and those entries stay unsynced for a
                    // later run. Persisting after each chunk keeps earlier progress if a later
                    // chunk throws.
                    if (response.data != null) {
                        AdStatsTracker.data.lastSyncTime = System.currentTimeMillis()
                        markUnitSynced(chunk)
                        repository.persist()
                    }
                }

            }

            // In-house data goes in separate requests, with the ad unit list left empty.
            if (inHousePayloads.isNotEmpty()) {
                inHousePayloads.chunked(10).forEach { chunk ->
                    val response = sendBatch(
                        adUnits = emptyList(),
                        inHouse = chunk
                    )
                    if (response.data != null) {
                        AdStatsTracker.data.lastSyncTime = System.currentTimeMillis()
                        markSspSynced(chunk)
                        repository.persist()
                    }
                }

            }

        } catch (e: Throwable) {
            // Sync errors are swallowed.
        }
    }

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

        // The body is passed as a JSONObject, so the serialized string is parsed back into one.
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
     * Finds the entry by day label and unit name. The first match is marked, and a payload whose
     * day or unit is no longer present is skipped.
     */
    private fun markUnitSynced(units: List<AdUnitInfoPayload>) {
        units.forEach { info ->
            val envelope = AdStatsTracker.data.envelopes.items.firstOrNull { it.label == info.label } ?: return@forEach
            val unitEntry = envelope.payload.items.firstOrNull { it.name == info.unitName } ?: return@forEach
            unitEntry.isSynced = true
        }
    }

    /**
     * Same as for units, with the SSP name as a third key.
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
