/*
 * Registers rewarded audio ad units and holds back each unit's first load request until its
 * mediation source reports initialization. initAdUnit checks a name, builds an AdUnitAudio and
 * stores it in two maps, keyed by name and by id. It then either requests the unit at once or
 * starts initMediation plus a timed wait job, and suspends until that job ends. onSdkInitialized
 * cancels the wait when the source matches and flushes queued names for that source. The wait
 * job's finally block and the flush both touch the pending list only under pendingLock.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitAudio
import `in`.mellavo.admon.multiMediation.placementController.audioController.AudioInfra
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AudioAdRewardedModel {

    // Map<String, AdUnitAudio> that stores adUnitName and AdUnits
    private val _nameToAdUnitMap: HashMap<String, AdUnitAudio> = HashMap()

    // Map<String, String> that stores adUnitId and adUnitName
    private val _adUnitIdToNameMap: HashMap<String, String> = HashMap()

    // Mutex for thread-safe initialization
    val initializationLock = Mutex()

    // Guards pendingLoadAdUnits and mediationInitReceived
    private val pendingLock = Mutex()

    /**
     * The current wait job, replaced on each deferred initAdUnit; onSdkInitialized cancels it to
     * end the wait early.
     */
    @Volatile
    private var initWaitJob: Job? = null

    /**
     * Source of the most recent deferred initialization, or -1 when nothing is awaited.
     */
    @Volatile
    private var waitingForMediationInit: Int = -1

    /**
     * Writes both directions so an id lookup can resolve through its name; an existing key in
     * either map is overwritten.
     */
    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitAudio) {
        _nameToAdUnitMap[adUnitName] = adUnit
        _adUnitIdToNameMap[adUnit.adUnitId] = adUnitName
    }

    /**
     * Two-step lookup, id to name to unit; any exception is logged and the result is null.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitAudio? {
        try {
            val adUnitName = getNameForAdUnitId(adUnitId)
            if (adUnitName != null) {
                return getAdUnitForName(adUnitName)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return null
    }

    /**
     * A null or unknown name finds no entry and yields null.
     */
    fun getAdUnitForName(adUnitName: String?): AdUnitAudio? {
        if (_nameToAdUnitMap.containsKey(adUnitName)) {
            return _nameToAdUnitMap.get(adUnitName)
        }
        return null
    }

    fun getNameForAdUnitId(adUnitId: String?): String? {
        if (_adUnitIdToNameMap.containsKey(adUnitId)) {
            return _adUnitIdToNameMap.get(adUnitId)
        }
        return null
    }

    /**
     * Builds a new HashMap each call, so callers can change the returned map without affecting
     * this model's maps.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitAudio> {
        val map = HashMap<String, AdUnitAudio>()
        for (adUnitName in _nameToAdUnitMap.keys) {
            val adUnit = _nameToAdUnitMap.get(adUnitName)
            adUnit?.let {
                map.put(adUnitName, it)
            }
        }
        return map
    }

    // Track pending ad units waiting for mediation SDK initialization
    private val pendingLoadAdUnits = mutableListOf<String>()

    /**
     * Sources whose initialization notification has already been handled;
     * checkAndLoadPendingAdUnits acts on each source once.
     */
    private val mediationInitReceived = mutableListOf<Int>()

    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        Logger.d(
            "Audio: Caching",
            "AudioAdRewardedModel: initAdUnit adUnitName = $adUnitName"
        )

        // The lock is held across waitJob.join, so a concurrent initAdUnit call stays suspended
        // until this call's wait has finished.
        return initializationLock.withLock {
            // Returns true only for a newly registered unit; a repeated name or any failed check
            // returns false.
            if (_nameToAdUnitMap.containsKey(adUnitName)) {
                Logger.d(
                    "Audio: Caching",
                    "AudioAdRewardedModel: initAdUnit already initialized returning"
                )
                return@withLock false
            }

            // Only rewarded audio ad units (ad type 7) are handled here
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != 7) {
                Logger.d(
                    "Audio: Caching",
                    "AudioAdRewardedModel: initAdUnit doesn't contains RA returning"
                )
                return@withLock false
            }

            val adUnitId = AudioInfra.getAdUnitIdForAdUnitName(adUnitName)
            Logger.d(
                "Audio: Caching",
                "AudioAdRewardedModel: initAdUnit adUnitId = $adUnitId"
            )
            
            // Skip ad units without an ad unit id
            if (adUnitId.isEmpty()) {
                Logger.d(
                    "Audio: Caching",
                    "AudioAdRewardedModel: initAdUnit adUnitId is Empty so returning"
                )
                return@withLock false
            }

            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            // Unknown source (-1) and source 5 are not used for audio ads
            if (mediationSource == -1 || mediationSource == 5) {
                Logger.d(
                    "Audio: Caching",
                    "AudioAdRewardedModel: initAdUnit mediationSource is -1 so returning"
                )
                return@withLock false
            }

            val adUnitMap = AdUnitAudio(
                adUnitName,
                7,
                6,
                adUnitId,
                "AudioAd",
                mediationSource
            )

            Logger.d(
                "Audio: Caching",
                "AudioAdRewardedModel: initAdUnit adUnitMap updated adUnitName = $adUnitName adUnit = $adUnitMap"
            )
            // Registered before choosing the request path, so the unit stays registered even when
            // its request is deferred.
            updateNameToAdUnitMap(adUnitName, adUnitMap)

            // Check if mediation SDK is initialized
            if (AdmonMediation.instance.mediation.decisionMaker!!.getInitStatusOfSource(mediationSource)) {
                // SDK already initialized, send request immediately
                Logger.d(
                    "Audio: Caching",
                    "AudioAdRewardedModel: initAdUnit mediation Already Init so sending request for adunit"
                )
                AdmonMediation.instance.mediation.decisionMaker!!.sendRequestForAdUnit(adUnitName, "initial_request")
            } else {
                // SDK not initialized yet, trigger initialization
                Logger.d(
                    "Audio: Caching",
                    "AudioAdRewardedModel: initAdUnit mediation not init already"
                )
                // Recorded so onSdkInitialized can recognise the source this call is waiting on.
                waitingForMediationInit = mediationSource
                initWaitJob?.cancel()
                // Waits timeToInitialize seconds, so a value of 5 gives 5000 ms, unless cancelled
                // first; the finally block runs on timeout and on cancellation alike.
                val waitJob = ExecutorUtil.launchDefault {
                    try {
                        delay(timeToInitialize * 1000L)
                        Logger.d(
                            "Audio: Caching",
                            "AudioAdRewardedModel: wait timeout reached"
                        )
                    } catch (e: CancellationException) {
                        Logger.d(
                            "Audio: Caching",
                            "AudioAdRewardedModel: wait cancelled - SDK initialized early"
                        )
                    } finally {
                        // NonCancellable lets the cancelled job still acquire pendingLock and send
                        // its request; without it, withLock would throw on entry in a cancelled
                        // coroutine.
                        withContext(NonCancellable) {
                            try {
                                pendingLock.withLock {
                                    // Re-checks the source after the wait: if it is still
                                    // uninitialized, the name is queued for a later flush;
                                    // otherwise it is requested now.
                                    if (!AdmonMediation.instance.mediation.decisionMaker!!.getInitStatusOfSource(mediationSource)) {
                                        pendingLoadAdUnits.add(adUnitName)
                                    } else {
                                        AdmonMediation.instance.mediation.decisionMaker!!
                                            .sendRequestForAdUnit(adUnitName, "initial_request")
                                    }
                                }
                            } catch (e: Exception) {
                                AdmonMediation.instance.admonConfig.logException(e)
                            }
                        }
                    }
                }
                initWaitJob = waitJob
                // initMediation runs only after the job is launched and stored in initWaitJob, so
                // an initialization callback that arrives early can find and cancel it.
                AdmonMediation.instance.mediation.decisionMaker!!.initMediation(mediationSource)
                // Suspends until the wait job completes, by timeout or cancellation, before
                // returning true.
                waitJob.join()
            }
            return@withLock true
        }
    }

    fun initialize() {
        Logger.d(
            "Audio: Caching",
            "Audio Ad Rewarded Model is initialized"
        )
    }

    /**
     * Called when a mediation SDK is initialized.
     * Cancels waiting if this is what we were waiting for.
     * Tries to load any pending ad units waiting for this mediation source.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        // Only a notification for the awaited source ends the wait; other sources go straight to
        // the flush.
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        // Flushing under pendingLock keeps it from interleaving with a wait job's finally block,
        // which uses the same list.
        pendingLock.withLock { checkAndLoadPendingAdUnits(mediationSource) }
    }

    /**
     * Checks and loads any pending ad units waiting for SDK initialization.
     */
    private suspend fun checkAndLoadPendingAdUnits(mediationSource: Int) {
        try {
            // The first notification for a source records it; later notifications for the same
            // source return here without flushing.
            if (mediationInitReceived.contains(mediationSource)) {
                return
            }
            mediationInitReceived.add(mediationSource)

            if (pendingLoadAdUnits.isEmpty()) {
                return
            }
            
            // Iterate over a copy since matching entries are removed from the list
            val pendingCopy = pendingLoadAdUnits.toMutableList()
            
            // Iterates over the copy and removes matches from the real list; for example, with A
            // on source 2 and B on source 3 pending, a call for 2 requests and removes A and
            // leaves B queued. Names whose lookup returns null also stay queued.
            for (adUnitName in pendingCopy) {
                val adUnit = AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                if (adUnit != null && adUnit.mediationSource == mediationSource) {
                    pendingLoadAdUnits.remove(adUnitName)
                    AdmonMediation.instance.mediation.decisionMaker!!
                        .sendRequestForAdUnit(adUnitName, "initial_request")
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
