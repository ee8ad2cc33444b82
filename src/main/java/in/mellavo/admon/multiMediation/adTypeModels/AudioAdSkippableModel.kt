/*
 * Registers skippable audio ad units by name and by ad unit id, and sends each unit's first ad
 * request once its mediation source has initialized. initAdUnit runs under initializationLock. It
 * builds the unit, stores it in two lookup maps, and then either requests at once or starts a
 * timed wait job while asking the decision maker to init the source. The wait ends by timeout or
 * when onSdkInitialized cancels it. In both cases its finally block requests the unit or queues it
 * in pendingLoadAdUnits. onSdkInitialized then drains the queue for that source under pendingLock.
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

class AudioAdSkippableModel {
    /**
     * Maps ad unit id to name; it is filled only by updateNameToAdUnitMap, together with
     * _nameToAdUnitMap.
     */
    private val _adUnitIdToNameMap = HashMap<String, String>()
    private val _nameToAdUnitMap = HashMap<String, AdUnitAudio>()
    /**
     * Sources already handled by checkAndLoadPendingAdUnits; once a source is listed, later calls
     * for it return without draining the queue.
     */
    private val mediationInitReceived = ArrayList<Int>()
    /**
     * Names whose first request was deferred because their source was still uninitialized when the
     * wait ended; guarded by pendingLock.
     */
    private val pendingLoadAdUnits: MutableList<String> = mutableListOf()
    private val pendingLock = Mutex()
    val initializationLock = Mutex()
    /**
     * Together with waitingForMediationInit, this tracks the single current wait and the source it
     * waits for, where -1 means none; both are volatile because onSdkInitialized reads them from
     * another coroutine.
     */
    @Volatile private var initWaitJob: Job? = null
    @Volatile private var waitingForMediationInit: Int = -1



    /**
     * Caller must hold pendingLock. The source is marked handled before the queue is checked, so a
     * source whose queue is empty at that moment is still marked. Example: with queue [A on source
     * 2, B on source 3], a call with 2 requests and removes A, and B stays.
     */
    private suspend fun checkAndLoadPendingAdUnits(mediationSource: Int) {
    try {
        Logger.d("Audio: Caching"," AudioAdSkippableModel: checkAndLoadPendingAdUnits")
        if(mediationInitReceived.contains(mediationSource)) {
            Logger.d("Audio: Caching"," AudioAdSkippableModel: checkAndLoadPendingAdUnits mediationInitReceived.contains(mediationSource)")
            return
        }else{
            mediationInitReceived.add(mediationSource)
        }
        if(pendingLoadAdUnits.isEmpty()) {
            Logger.d("Audio: Caching"," AudioAdSkippableModel: checkAndLoadPendingAdUnits pendingLoadAdUnits.isEmpty()")
            return
        }
        Logger.d("Audio: Caching","AudioAdSkippableModel: checkAndLoadPendingAdUnits pendingLoadAdUnits = "+pendingLoadAdUnits)
        // Iterates a copy because matching names are removed from the real list inside the loop.
        for (adUnitName in pendingLoadAdUnits.toMutableList()) {
            Logger.d("Audio: Caching","AudioAdSkippableModel: checkAndLoadPendingAdUnits adUnitName = "+adUnitName)
            val adUnit = AdmonMediation.instance.mediation.getAdUnitForName(adUnitName)
                ?: continue

            Logger.d("Audio: Caching","AudioAdSkippableModel: checkAndLoadPendingAdUnits adUnit = "+adUnit)
            Logger.d("Audio: Caching","AudioAdSkippableModel: checkAndLoadPendingAdUnits adUnit.getMediationSource() = "+adUnit.mediationSource)
            if (adUnit.mediationSource == mediationSource) {
                val decisionMaker = AdmonMediation.instance.mediation.decisionMaker!!
                decisionMaker.sendRequestForAdUnit(adUnitName, "retry_request")
                pendingLoadAdUnits.remove(adUnitName)
            }
        }
    } catch (e: Exception) {
        AdmonMediation.instance.admonConfig.logException(e)
    }
}
    /**
     * Resolves id to name to unit through the two maps; returns null when either lookup misses or
     * an exception is logged.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitAudio? {
        try {
            val name = getNameForAdUnitId(adUnitId)
            if (name != null) {
                return getAdUnitForName(name)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return null
    }
    fun getAdUnitForName(adUnitName: String?): AdUnitAudio? {
        if (!_nameToAdUnitMap.containsKey(adUnitName)) {
            return null
        }
        return _nameToAdUnitMap[adUnitName]
    }
    fun getNameForAdUnitId(adUnitId: String?): String? {
        if (!_adUnitIdToNameMap.containsKey(adUnitId)) {
            return null
        }
        return _adUnitIdToNameMap[adUnitId]
    }

    /**
     * Returns a new map with the same entries, so callers adding or removing keys leave the
     * model's map unchanged; the AdUnitAudio values are shared.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitAudio> {
        val yourHashMap = HashMap<String, AdUnitAudio>()
        for (key in _nameToAdUnitMap.keys) {
            val value = _nameToAdUnitMap[key]
            if (value != null) {
                yourHashMap[key] = value
            }
        }
        return yourHashMap
    }

    /**
     * Returns true only when a new unit is registered; returns false for a known name, an ad type
     * other than 8, an empty id or source -1. The lock is held through join, so concurrent calls
     * run one at a time.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        Logger.d("Audio: Caching","AudioAdSkippableModel: initializing skippable AdUnit = "+adUnitName)
        return initializationLock.withLock {
            Logger.d("Audio: Caching","AudioAdSkippableModel: initializing skippable AdUnit 1 = "+adUnitName)

            if (_nameToAdUnitMap.containsKey(adUnitName)) {
                Logger.d("Audio: Caching"," AudioAdSkippableModel: nameToAdUnitMap contains adUnitName")
                return@withLock false
            }

            val adType = MediationUtil.getAdTypeForAdUnitName(adUnitName)

            if (adType != 8) {
                Logger.d("Audio: Caching","AudioAdSkippableModel: adunitName does not contains SK")
                return@withLock false
            }

            val adUnitId = AudioInfra.getAdUnitIdForAdUnitName(adUnitName)
            if (adUnitId.isEmpty()) {
                Logger.d("Audio: Caching","AudioAdSkippableModel: adUnitID is empty")
                return@withLock false
            }
            Logger.d("Audio: Caching","AudioAdSkippableModel: adUnitId = "+adUnitId)

            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            Logger.d("Audio: Caching","AudioAdSkippableModel:  mediationSource = "+mediationSource)

            if (mediationSource == -1) {
                return@withLock false
            }

            val adUnitNew = AdUnitAudio(adUnitName, 8, 6, adUnitId, "AudioAd", mediationSource)
            // Stored before any request, so lookups by name or id already work when the request is
            // sent.
            updateNameToAdUnitMap(adUnitName, adUnitNew)

            val decisionMaker = AdmonMediation.instance.mediation.decisionMaker!!
            if (decisionMaker.getInitStatusOfSource(mediationSource)) {
                decisionMaker.sendRequestForAdUnit(adUnitName, "initial_request")
            } else {
                waitingForMediationInit = mediationSource
                // Only one wait is tracked, so a new wait cancels the previous job; that job's
                // finally block still runs and queues or requests its own unit.
                initWaitJob?.cancel()
                val waitJob = ExecutorUtil.launchDefault({
                    try {
                        // timeToInitialize is in seconds; for example, 5 gives a 5000 ms delay.
                        delay(timeToInitialize * 1000L)
                        Logger.d("Audio: Caching", "AudioAdSkippableModel: wait timeout reached")
                    } catch (e: CancellationException) {
                        Logger.d("Audio: Caching", "AudioAdSkippableModel: wait cancelled - SDK initialized early $e")
                    } finally {
                        // Runs even when the wait was cancelled by an early SDK init
                        withContext(NonCancellable) {
                            // NonCancellable lets pendingLock.withLock suspend inside an already
                            // cancelled job. Init status is checked again, so when an early init
                            // caused the cancel, the request is sent directly instead of queued.
                            try {
                                val decisionMakerInner = AdmonMediation.instance.mediation.decisionMaker!!
                                pendingLock.withLock {
                                    if (!decisionMakerInner.getInitStatusOfSource(mediationSource)) {
                                        pendingLoadAdUnits.add(adUnitName)
                                    } else {
                                        decisionMakerInner.sendRequestForAdUnit(adUnitName, "initial_request")
                                    }
                                }
                            } catch (e: Exception) {
                                AdmonMediation.instance.admonConfig.logException(e)
                            }
                        }
                    }
                })
                initWaitJob = waitJob
                // initWaitJob is set before this call, so an onSdkInitialized triggered by it can
                // find and cancel this wait.
                decisionMaker.initMediation(mediationSource)
                // Suspends until the finally block has run, so the unit is already requested or
                // queued when true is returned.
                waitJob.join()
            }
            true
        }
    }

    fun initialize() {
        Logger.d("Audio: Caching","Audio Ad Skippable Model is initialized")
    }
    /**
     * The wait is cancelled only when it targets this source; queued units for the source are
     * drained either way. Example: while waiting on 3, a call with 2 leaves the wait running and
     * drains the queue for 2.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        Logger.d("Audio: Caching","AudioAdSkippableModel: onsdkInitialized mediationSource = $mediationSource")
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        pendingLock.withLock { checkAndLoadPendingAdUnits(mediationSource) }
    }

     /**
      * Overwrites both entries; if the id was mapped from an older name, the id map now points to
      * the new name while the older name's entry stays.
      */
     fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitAudio) {
        Logger.d("Audio: Caching","AudioAdSkippableModel: adunit unit map updated adUnitName = "+adUnitName)
        _nameToAdUnitMap[adUnitName] = adUnit
        _adUnitIdToNameMap[adUnit.adUnitId] = adUnitName
        Logger.d("Audio: Caching","AudioAdSkippableModel: adunit unit map updated _nameToAdUnitMap = "+_nameToAdUnitMap)
    }

}
