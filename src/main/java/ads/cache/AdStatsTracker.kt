/*
 * Collects per-day ad statistics in memory: request, load, failure, impression, revenue and
 * launch-time figures for each ad unit and SSP, plus click and impression counts per in-house bid
 * key. Public track methods check their arguments and hand the work to
 * TaskExecutor.runUserDataTask. The private record methods then walk a tree from a date envelope,
 * keyed by the string from CrackleConfig.getUtcDateString, to an AdUnitStats and then to an
 * SspStats. Only recordRequest, recordLaunchTime and recordSspRequest create missing entries, so
 * loaded, failed, impression and revenue events are dropped unless one of those ran earlier for
 * the same date string and ad unit. Each record method catches any Throwable and passes it to
 * ErrorReporter under its own tag.
 */
package ads.cache

import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitStats
import tech.jalvalor.core_sdk.core.BidState
import tech.jalvalor.core_sdk.core.Envelope
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.InHouseStatsRoot
import tech.jalvalor.core_sdk.core.SspStats
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.core.SdkData
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * A single process-wide object; its state is held in the fields below and read through getData and
 * stats.
 */
internal object AdStatsTracker {
    /**
     * Returns the live tree reference, not a copy, so readers see the same objects the record
     * methods keep changing.
     */
    fun getData() = data

    /**
     * Base for launch times in recordLaunchTime: with a start of 1000 and a launch at 4500, the
     * recorded time is 3500 ms. Nothing in this object sets it, and while it stays 0 the recorded
     * time equals the raw System.currentTimeMillis value.
     */
    internal val startTimeMillis = AtomicLong(0)
    /**
     * Ad unit ids whose launch time has already been sampled. Nothing here clears it, and it is
     * not keyed by date.
     */
    internal val launchedAdUnits = CopyOnWriteArrayList<String>()

    @Volatile
    internal var data = SdkData()

    /**
     * Per-bid click and impression counts for the in-house SSP, kept apart from the dated tree and
     * not keyed by date.
     */
    @Volatile
    internal var inHouseData = InHouseStatsRoot()
    /**
     * Reads inHouseData on every access, so it follows any reassignment of that field.
     */
    internal val stats get() = inHouseData

    /**
     * Finds or creates the date and ad unit entries and adds a launch-time sample only the first
     * time the id is seen. It also counts an in-house request on every call, whether or not a
     * sample is added.
     */
    fun recordLaunchTime(adUnitId: String) {
        try {
            val utcDate = CrackleConfig.getUtcDateString()
            val currentTime = System.currentTimeMillis()
            val calculatedTime = currentTime - startTimeMillis.get()

            var dateSlot = data.payload.items.find { it.label == utcDate }
            if (dateSlot == null) {
                dateSlot = Envelope(utcDate)
                data.payload.items.add(dateSlot)
            }

            var adUnitSlot = dateSlot.payload.items.find { it.adUnitId == adUnitId }
            if (adUnitSlot == null) {
                adUnitSlot = AdUnitStats(adUnitId)
                dateSlot.payload.items.add(adUnitSlot)
            }

            // The check uses launchedAdUnits rather than the date entry, so a launch on a later
            // date adds no sample even though it creates a fresh AdUnitStats.
            if (!launchedAdUnits.contains(adUnitId)) {
                launchedAdUnits.add(adUnitId)
                adUnitSlot.launch.total += calculatedTime
                adUnitSlot.launch.count += 1
                // The extremes are kept alongside total and count, so a mean can be derived:
                // samples of 300 and 500 give a total of 800 over a count of 2.
                adUnitSlot.launch.max = max(adUnitSlot.launch.max, calculatedTime)
                adUnitSlot.launch.min = min(adUnitSlot.launch.min, calculatedTime)
            }

            adUnitSlot.inHouseCounts.requests += 1L
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_LAUNCH_TIME_DATA_EXCEPTION"
            )
        }
    }

    /**
     * Empty ids are dropped here, before any task is submitted to TaskExecutor.runUserDataTask.
     */
    fun trackLaunchTime(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        TaskExecutor.runUserDataTask {
            recordLaunchTime(adUnitId)
        }
    }

    /**
     * Both the id and the SSP name must be non-empty, since recordSspRequest keys an SspStats
     * entry by that name.
     */
    fun trackSspRequest(adUnitId: String, sspName: String, isInHouse: Boolean) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        TaskExecutor.runUserDataTask {
            recordSspRequest(adUnitId, sspName, isInHouse)
        }
    }

    /**
     * startTime is the caller's timestamp; recordSspLoaded subtracts it from the current time when
     * the task runs.
     */
    fun trackSspLoaded(startTime: Long, isInHouse: Boolean, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        TaskExecutor.runUserDataTask {
            recordSspLoaded(startTime, isInHouse, adUnitId, sspName)
        }
    }

    /**
     * Only the ad unit id is checked here; an empty sspName still reaches recordSspFailedToLoad,
     * where it matches only an SspStats created with that name.
     */
    fun trackSspFailedToLoad(startTime: Long, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        TaskExecutor.runUserDataTask {
            recordSspFailedToLoad(startTime, adUnitId, sspName)
        }
    }

    /**
     * There is no argument check here; recordImpression itself decides which parts apply, from
     * sspName and from whether runtimeInHouseData is null.
     */
    fun trackImpression(
        adUnitId: String,
        runtimeInHouseData: InHouseInfo?,
        context: Context,
        sspName: String
    ) {
        TaskExecutor.runUserDataTask {
            recordImpression(sspName, runtimeInHouseData, context, adUnitId)
        }
    }

    /**
     * Schedules a click only for the in-house SSP with non-null bid data; any other click is not
     * recorded.
     */
    fun trackInHouseClick(
        context: Context,
        sspName: String,
        runtimeInHouseData: InHouseInfo?
    ) {
        var inputHouseData = runtimeInHouseData
        // "13" is the in-house SSP
        if (sspName == "13") {
            inputHouseData?.let {
                TaskExecutor.runUserDataTask {
                    recordClick(it, context)
                }
            }
        }
    }

    private fun recordClick(
        runtimeInHouseData: InHouseInfo,
        context: Context
    ) {
        try {
            // Every click is counted. A sync is started only when the last sync is more than an
            // hour old. For example, a sync at 10:00 allows the next one from just after 11:00.
            // One BidState per bidKey, shared with recordImpression, so clicks and impressions
            // for a bid sit in the same entry.
            var bidSlot = inHouseData.bidStates.items.find { it.key == runtimeInHouseData.bidKey }
            if (bidSlot == null) {
                bidSlot = BidState(runtimeInHouseData.bidKey)
                inHouseData.bidStates.items.add(bidSlot)
            }

            bidSlot.clicks += 1

            // Uses the same one-hour rule as recordImpression. lastSyncTime is read from
            // CrackleConfig.expiryConfig and is not updated here.
            if (CrackleConfig.expiryConfig.lastSyncTime < System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)) {
                // The new monitor is not kept in any field of this object.
                NetworkConnectivityMonitor(context, ConnectivityListener(context, false, true))
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_CLICK_DATA_EXCEPTION"
            )
        }
    }

    /**
     * Counts a request for the SSP, creating the date, ad unit and SSP entries as needed. The ad
     * unit's own metrics.requests is left to recordRequest.
     */
    private fun recordSspRequest(adUnitId: String, sspName: String, isInHouse: Boolean) {
        try {
            val utcDate = CrackleConfig.getUtcDateString()

            var dateSlot = data.payload.items.find { it.label == utcDate }
            if (dateSlot == null) {
                dateSlot = Envelope(utcDate)
                data.payload.items.add(dateSlot)
            }

            var adUnitSlot = dateSlot.payload.items.find { it.adUnitId == adUnitId }
            if (adUnitSlot == null) {
                adUnitSlot = AdUnitStats(adUnitId)
                dateSlot.payload.items.add(adUnitSlot)
            }

            var sspSlot = adUnitSlot.ssps.items.find { it.sspName == sspName }
            if (sspSlot == null) {
                sspSlot = SspStats(sspName)
                adUnitSlot.ssps.items.add(sspSlot)
            }

            sspSlot.metrics.requests += 1L

            // In-house requests are also counted in metrics.requests above, so
            // inHouseCounts.requests never exceeds it for an SSP.
            if (isInHouse) {
                sspSlot.inHouseCounts.requests += 1L
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_SSP_REQUEST_DATA_EXCEPTION"
            )
        }
    }

    /**
     * The ad-unit loaded counts are kept even when the SSP entry is missing; the early returns
     * only stop the later steps.
     */
    private fun recordSspLoaded(startTime: Long, isInHouse: Boolean, adUnitId: String, sspName: String) {
        try {
            val endTime = System.currentTimeMillis()
            val calculatedTime = endTime - startTime
            val utcDate = CrackleConfig.getUtcDateString()

            // No entry is created here. A load on a date string with no request or launch entry is
            // dropped, for example one that lands just after the date string changes.
            val dateSlot = data.payload.items.find { it.label == utcDate } ?: return
            val adUnitSlot = dateSlot.payload.items.find { it.adUnitId == adUnitId } ?: return

            adUnitSlot.metrics.loaded += 1L
            if (isInHouse) adUnitSlot.inHouseCounts.loaded += 1L

            val sspSlot = adUnitSlot.ssps.items.find { it.sspName == sspName } ?: return

            sspSlot.metrics.loaded += 1L
            if (isInHouse) sspSlot.inHouseCounts.loaded += 1L

            // Load time is the span from startTime to now: a start at 2000 ms and a finish at 2750
            // ms adds 750.
            sspSlot.loadTime.total += calculatedTime
            sspSlot.loadTime.count += 1
            sspSlot.loadTime.max = max(sspSlot.loadTime.max, calculatedTime)
            sspSlot.loadTime.min = min(sspSlot.loadTime.min, calculatedTime)
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_LOADED_DATA_EXCEPTION"
            )
        }
    }

    /**
     * Only timing is recorded, and no separate failure counter exists here, so failTime.count
     * serves as the SSP's failure count.
     */
    private fun recordSspFailedToLoad(startTime: Long, adUnitId: String, sspName: String) {
        try {
            val endTime = System.currentTimeMillis()
            val calculatedTime = endTime - startTime
            val utcDate = CrackleConfig.getUtcDateString()

            val dateSlot = data.payload.items.find { it.label == utcDate } ?: return
            val adUnitSlot = dateSlot.payload.items.find { it.adUnitId == adUnitId } ?: return
            val sspSlot = adUnitSlot.ssps.items.find { it.sspName == sspName } ?: return

            sspSlot.failTime.total += calculatedTime
            sspSlot.failTime.count += 1
            sspSlot.failTime.max = max(sspSlot.failTime.max, calculatedTime)
            sspSlot.failTime.min = min(sspSlot.failTime.min, calculatedTime)
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_FAILED_TO_LOAD_DATA_EXCEPTION"
            )
        }
    }

    /**
     * Runs two independent steps, each in its own try block, so an exception in the in-house step
     * does not stop the standard counts.
     */
    private fun recordImpression(
        sspName: String,
        runtimeInHouseData: InHouseInfo?,
        context: Context,
        adUnitId: String
    ) {
        // 1. Handle In-House Stats
        val isInHouse = sspName == "13"

        if (isInHouse && runtimeInHouseData != null) {
            try {
                val currentImpressions = inHouseData.bidStates.items

                // Find or create the entry in the list
                var bidSlot = currentImpressions.find { it.key == runtimeInHouseData.bidKey }
                if (bidSlot == null) {
                    val newEntry =
                        BidState(runtimeInHouseData.bidKey)
                    currentImpressions.add(newEntry)
                    bidSlot = newEntry
                }

                bidSlot.impressions += 1

                // The frequency cap is fed after the bid count, using the bid's frequency value
                // and its key.
                FrequencyCapper.recordImpression(
                    runtimeInHouseData.frequency, runtimeInHouseData.bidKey
                )
                if (CrackleConfig.expiryConfig.lastSyncTime < System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)) {
                    NetworkConnectivityMonitor(context, ConnectivityListener(context, false, true))
                }
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    e.stackTraceToString(),
                    errorTag = "SET_IN_HOUSE_STATS_EXCEPTION"
                )
            }
        }

        // 2. Update standard Ad Unit & SSP stats
        try {
            val utcDate = CrackleConfig.getUtcDateString()
            // A return here ends the whole method, which is the last step, so the in-house counts
            // above are already kept.
            val dateSlot = data.payload.items.find { it.label == utcDate } ?: return

            val adUnitSlot = dateSlot.payload.items.find { it.adUnitId == adUnitId } ?: return

            adUnitSlot.metrics.impressions += 1L
            if (isInHouse) adUnitSlot.inHouseCounts.impressions += 1L

            val sspSlot = adUnitSlot.ssps.items.find { it.sspName == sspName } ?: return

            sspSlot.metrics.impressions += 1L
            if (isInHouse) sspSlot.inHouseCounts.impressions += 1L
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_IMPRESSION_DATA_EXCEPTION"
            )
        }
    }

    /**
     * Unlike trackSspLoaded, an empty sspName is allowed. Only the ad-unit revenue is then added,
     * unless an SSP entry with an empty name exists.
     */
    fun trackRevenue(revenue: Double, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        TaskExecutor.runUserDataTask {
            recordRevenue(revenue, adUnitId, sspName)
        }
    }

    private fun recordRevenue(revenue: Double, adUnitId: String, sspName: String) {
        try {
            val utcDate = CrackleConfig.getUtcDateString()
            val dateSlot = data.payload.items.find { it.label == utcDate } ?: return
            val adUnitSlot = dateSlot.payload.items.find { it.adUnitId == adUnitId } ?: return

            // revenue and revenueCount grow together so that an average per event can be taken:
            // 0.02 and 0.04 give 0.06 over 2.
            adUnitSlot.revenue += revenue
            adUnitSlot.revenueCount += 1L

            val sspSlot = adUnitSlot.ssps.items.find { it.sspName == sspName } ?: return
            sspSlot.revenue += revenue
            sspSlot.revenueCount += 1L
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_REVENUE_DATA_EXCEPTION"
            )
        }
    }

    fun trackRequest(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        TaskExecutor.runUserDataTask {
            recordRequest(adUnitId)
        }
    }

    /**
     * Creates the date and ad unit entries if they are missing, which later loaded, impression and
     * revenue events need in order to be counted.
     */
    private fun recordRequest(adUnitId: String) {
        try {
            val utcDate = CrackleConfig.getUtcDateString()

            var dateSlot = data.payload.items.find { it.label == utcDate }
            if (dateSlot == null) {
                dateSlot = Envelope(utcDate)
                data.payload.items.add(dateSlot)
            }

            var adUnitSlot = dateSlot.payload.items.find { it.adUnitId == adUnitId }
            if (adUnitSlot == null) {
                adUnitSlot = AdUnitStats(adUnitId)
                dateSlot.payload.items.add(adUnitSlot)
            }

            adUnitSlot.metrics.requests += 1L
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                errorTag = "SET_REQUEST_DATA_EXCEPTION"
            )
        }
    }
}

/** The stats tracker under the name its readers use. */
internal typealias StatsStore = AdStatsTracker
