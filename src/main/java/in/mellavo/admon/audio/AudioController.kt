/*
 * AudioController coordinates the audio ad units listed in AudioAdsCaching. initialize loads JSON
 * ad units and starts a background coroutine. That coroutine initializes each eligible unit in
 * turn through the decision maker's rewarded or skippable model, waiting for enough memory before
 * each later unit and pausing after each success. The query methods rebuild a list of eligible
 * units loaded on the network, ranked by CPM with rewarded units scaled by rewardedMultiplier.
 * They then either check device volume against per-source limits or hand the ranked names to the
 * decision maker. All shared state lives in AudioAdsCaching and the AdmonMediation singleton.
 */
package `in`.mellavo.admon.audio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.audio.audioAdsCaching.AudioAdsCaching
import `in`.mellavo.admon.audio.audioAdsCaching.AudioInfra
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioController {

    /**
     * Set to true right after the initialization coroutine is launched, so true means the launch
     * happened, not that every unit finished initializing.
     */
    var isInitialized = false
    fun initialize() {
        // if initialize already called just return
        if (isInitialized) {
            return
        }
        Logger.d("mediation log: adsSdk: audioads:  audioController: controller initialize")
        val eligibleAdUnits = AudioAdsCaching.eligibleAdUnits
        AudioInfra.loadJsonAdUnits()
        Logger.d("mediation log: adsSdk: audioads:  eligibleAdUnits to init = $eligibleAdUnits")
        // The value 15 is in seconds and serves as both the memory-poll interval and the pause
        // after a successful init, which is 15000 ms.
        initializeAdUnits(eligibleAdUnits, 15)
        isInitialized = true
    }



    fun initializeAdUnits(adUnitsToInitialize:List<String>,timeToInitialize:Int){
        Logger.d("mediation log: adsSdk: audioads:  audioController: initializing adUnits")
        // With no units to initialize, the audio caching feature is switched off and no coroutine
        // is launched.
        if(adUnitsToInitialize.isEmpty()){
            Logger.d("mediation log: adsSdk: audioads:  audioController: adUnitsToInitialize is empty")
            Logger.d("mediation log: adsSdk: audioads: ")
            AudioAdsCaching.disableAudioAdsCachingFeature()
            return
        }
        Logger.d("mediation log: adsSdk: audioads:  audioController: starting adunit initialization")
        // Each call creates a new scope on Dispatchers.Default; the SupervisorJob keeps a failed
        // child from cancelling its siblings in that scope.
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        scope.launch {
            // initialize ad units one after another, waiting between them
            for ((index,adUnitName) in adUnitsToInitialize.withIndex()){
                var initStatus :Boolean
                Logger.d("mediation log: adsSdk: audioads: audioController: Initializing adUnit: $adUnitName")
                // The first unit starts at once; every later unit first waits until the memory
                // threshold for its type is met.
                if(index!=0){
                    Logger.d("mediation log: adsSdk: audioads: audioController: memory check")
                    waitForMinMemoryAvailable(timeToInitialize,adUnitName)
                }
                // go to particular audioAdModel of adUnit
                initStatus = false
                // init rewarded ad unit
                if(adUnitName.contains("RA")){
                    Logger.d("mediation log: adsSdk: audioads: audioController: adUnit contains RA so going for rewarded model to init adunit")
                    initStatus =
                        AdmonMediation.getInstance().decisionMakerInstance!!.audioAdRewardedModel.initAdUnit(
                            adUnitName, timeToInitialize)
                }
                // init skippable ad unit
                if(adUnitName.contains("SK")){
                    // A name containing both RA and SK is initialized by both models, and
                    // initStatus keeps the skippable result. A name with neither leaves initStatus
                    // false, so no pause follows.
                    Logger.d("mediation log: adsSdk: audioads: audioController: adUnit contains SK so going for skippable model to init adunit")
                    initStatus =
                        AdmonMediation.getInstance().decisionMakerInstance!!.audioAdSkippableModel.initAdUnit(
                            adUnitName, timeToInitialize)
                }
                Logger.d("mediation log: adsSdk: audioads: audioController: initStatus = $initStatus")
                // The pause applies only after a successful init. A failed unit lets the next one
                // start without this delay.
                if(initStatus){
                    val waitTime = (timeToInitialize * 1000L)
                    delay(waitTime)
                }
            }
        }
    }
    /**
     * Polls admonConfig.availableMemory every timeToInitialize seconds. RA needs at least 1000 and
     * SK at least 500. RA is tested first, so a name containing both uses 1000.
     */
    suspend fun waitForMinMemoryAvailable(timeToInitialize: Int,adUnitName:String){
        while (true){
            val currMemoryAvailable =
                AdmonMediation.getInstance().admonConfig.availableMemory
            Logger.d("mediation log: adsSdk: audioads: audioController: currMemoryAvailable  = $currMemoryAvailable")
            if(adUnitName.contains("RA")){
                if(currMemoryAvailable>=1000){
                    Logger.d("mediation log: adsSdk: audioads: audioController: waitForMinMemoryAvailable adUnitContains RA and memeory >=1000 so returning")
                    return
                }
            }
            else if(adUnitName.contains("SK")){
                if(currMemoryAvailable>=500){
                    Logger.d("mediation log: adsSdk: audioads: audioController: waitForMinMemoryAvailable adUnitContains SK and memeory >=500 so returning")
                    return
                }
            }
            Logger.d("mediation log: adsSdk: audioads: audioController: currMemoryAvailable  is not sufficient waiting for timeToInitialize = $timeToInitialize")
            val waitTime = (timeToInitialize * 1000L)
            delay(waitTime)
        }
    }

    /**
     * Returns true at the first ranked, network-loaded unit whose sound check passes. It returns
     * false when the list is empty or no decision maker exists.
     */
    fun isAnyAdAvailable(): Boolean {
        val adNames = sortedAdUnitNames
        if (adNames.isEmpty()) {
            return false
        }
        val decisionMakerInstance = AdmonMediation.getInstance().decisionMakerInstance
            ?: return false
        for (adName in adNames) {
            val adUnit = decisionMakerInstance.getAdUnitForAdUnitName(adName)
            if (adUnit != null && isSoundCheckPassed(adUnit)) {
                return true
            }
        }
        return false
    }

    /**
     * Passes the CPM-ranked names and the value 6 to the decision maker, which picks and shows a
     * unit. The result is that call's status.
     */
    fun showAnyAdAvailable(): Boolean {
        val adNames = sortedAdUnitNames
        if (adNames.isEmpty()) {
            Logger.d("mediation log: adsSdk: audioads:  audioController: showAnyAdAvailable: no ad unit is available to show ad")
            return false
        }
        val decisionMakerInstance = AdmonMediation.getInstance().decisionMakerInstance
        val status =
            decisionMakerInstance!!.showAnyAdUnitAvailable(adNames.toTypedArray<String>(), 6)
        return status
    }

    /**
     * Recomputed on every read from a fresh copy of eligibleAdUnits. Units are dropped unless
     * getIsAdUnitLoadedOnNetwork returns true, so a null decision maker empties the list.
     */
    val sortedAdUnitNames: MutableList<String>
        get() {
            val audioAdsCaching = AudioAdsCaching
            val eligibleAdUnitNames = audioAdsCaching.eligibleAdUnits.toMutableList<String>()
            Logger.d("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames eligibleAdUnitNames = $eligibleAdUnitNames")
            eligibleAdUnitNames.removeAll(fun(adUnitName: String): Boolean {
                //todo dev[all] we need to invoke isAdUnitLoadedOnSdk or not?
                return AdmonMediation.getInstance().decisionMakerInstance
                    ?.getIsAdUnitLoadedOnNetwork(adUnitName) != true
            })
            Logger.d("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames eligibleAdUnitNames 2 = $eligibleAdUnitNames")
            Logger.d("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames rewarded Multiplier = ${audioAdsCaching.rewardedMultiplier}")
            // Sorting is skipped for zero or one name, which avoids decision maker lookups there.
            // For example, RA at CPM 2.0 with multiplier 1.5 scores 3.0 and outranks SK at 2.5.
            // Names matching neither score 0.0. Equal scores keep eligible order because the sort
            // is stable. Matching here ignores case, unlike the other methods.
            if (eligibleAdUnitNames.size > 1) {
                eligibleAdUnitNames.sortByDescending { adName ->
                    val decisionMakerInstance = AdmonMediation.getInstance().decisionMakerInstance
                    val adUnit = decisionMakerInstance!!.getAdUnitForAdUnitName(adName)
                    when {
                        adName.contains("RA", ignoreCase = true) -> adUnit!!.getCpm() * AudioAdsCaching.rewardedMultiplier
                        adName.contains("SK", ignoreCase = true) -> adUnit!!.getCpm()
                        else -> 0.0
                    }
                }
            }
            Logger.d("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames eligibleAdUnitNames 3 = $eligibleAdUnitNames")
            return eligibleAdUnitNames
        }

    /**
     * Builds "name:score" strings in descending score order and drops names with no AdUnit. For
     * example, X_RA at CPM 2.0 with multiplier 1.5 becomes "X_RA:3.0".
     */
    fun getSortedAdUnitNamesWithCpm(applyRewardedMultiplier: Boolean): List<String> {
        return AudioAdsCaching.eligibleAdUnits
            .mapNotNull { name ->
                val decisionMakerInstance = AdmonMediation.getInstance().decisionMakerInstance

                val adUnit = decisionMakerInstance?.getAdUnitForAdUnitName(name) ?: return@mapNotNull null
                val score = if (applyRewardedMultiplier) {
                    // The rewarded test reads adUnit.name rather than the list name and is
                    // case-sensitive. Without applyRewardedMultiplier, every unit scores its plain
                    // CPM.
                    if (adUnit.name?.contains("RA") == true) {
                        adUnit.getCpm() * AudioAdsCaching.rewardedMultiplier
                    } else {
                        adUnit.getCpm()
                    }
                } else {
                    adUnit.getCpm()
                }
                name to score
            }
            .sortedByDescending { it.second }
            .map { "${it.first}:${it.second}" }
            .toMutableList()
    }




    /**
     * Volume is truncated to Int before comparing. A source other than 2 or 7, or a name without
     * RA or SK, leaves the limit null and fails the check.
     */
    fun isSoundCheckPassed(adUnit: AdUnit): Boolean {
        val deviceVolumePercentage =
            AdmonMediation.getInstance().admonConfig.getDeviceVolumePercentage().toInt()
        val sourceNetwork = adUnit.getMediationSource()
        val adUnitName = adUnit.name
        var soundLimitForAdType: Int? = null
        Logger.d("mediation log: adsSdk: audioads: source = $sourceNetwork")
        Logger.d("mediation log: adsSdk: audioads: adName$adUnitName")
        // sound limits are indexed by mediation source: source 2 -> index 0, source 7 -> index 1
        if (sourceNetwork == 2) {
            soundLimitForAdType = if (adUnitName!!.contains("RA")) {
                AudioAdsCaching.soundLimitForRewardedAds[0]
            } else if (adUnitName.contains("SK")) {
                AudioAdsCaching.soundLimitForSkippableAds[0]
            } else {
                null
            }
        } else if (sourceNetwork == 7) {
            soundLimitForAdType = if (adUnitName!!.contains("RA")) {
                AudioAdsCaching.soundLimitForRewardedAds[1]
            } else if (adUnitName.contains("SK")) {
                AudioAdsCaching.soundLimitForSkippableAds[1]
            } else {
                null
            }
        }

        Logger.d("mediation log: adsSdk: audioads: device volume = $deviceVolumePercentage")
        Logger.d("mediation log: adsSdk: audioads: soundLimit required = $soundLimitForAdType")
        // The comparison is strict: a volume of 50 against a limit of 50 fails.
        return soundLimitForAdType != null && deviceVolumePercentage > soundLimitForAdType
    }

    /**
     * Delegates closing the current audio ad to the decision maker. The !! means a missing
     * decision maker throws.
     */
    fun forceCloseAd() {
        Logger.d("mediation log: adsSdk: audioads:  AudioController: ForceClosead")
        val decisionMakerInstance = AdmonMediation.getInstance().decisionMakerInstance
        decisionMakerInstance!!.forceCloseAudioAd()
    }

    /**
     * Joins the names with a colon, so ["A","B"] becomes "A:B".
     */
    val eligibleAdUnitNames: String
        get() = AudioAdsCaching.eligibleAdUnits.joinToString(":")

    /**
     * Keeps eligible names containing adType as a case-sensitive substring and preserves their
     * order in a new list.
     */
    fun getEligibleAdUnitNamesOnAdType(adType: String): MutableList<String> {
        val adUnitNames = AudioAdsCaching.eligibleAdUnits
        val adUnitsToReturn: MutableList<String> = ArrayList<String>()
        for (name in adUnitNames) {
            if (name.contains(adType)) {
                adUnitsToReturn.add(name)
            }
        }
        return adUnitsToReturn
    }
}
